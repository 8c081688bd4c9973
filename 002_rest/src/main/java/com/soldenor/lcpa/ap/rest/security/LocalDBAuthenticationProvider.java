/*
 * Authentication provider for username/password tokens that builds a UserAuthentication whose
 * authorities come from a UserDto. With a configured username it requires an exact name match and
 * an equal UTF-8 password; with the no-argument constructor both fields are null, so no check runs
 * and the user is named testuser. Either way the user receives the authorizations of the three
 * admin roles plus the LCPA_BIZNES_ADMIN role. The static helpers map a user's groups to roles and
 * authorizations.
 */
package com.soldenor.lcpa.ap.rest.security;

import com.soldenor.lcpa.ap.backend.dto.UserDto;
import com.soldenor.lcpa.ap.backend.dto.enums.Authorization;
import com.soldenor.lcpa.ap.backend.dto.enums.Role;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

/**
 * This provider for integration tests is used to provide fake users. Built with a username and
 * password (LAP local DB mode), it authenticates that one user only.
 */
@Component
public class LocalDBAuthenticationProvider implements AuthenticationProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalDBAuthenticationProvider.class);
    /**
     * fillAdminRoles treats only these group names as admin roles, matched exactly and
     * case-sensitively.
     */
    private static final List<String> ADMIN_ROLES = Arrays.asList(new String[] { "LCPA_BIZNES_ADMIN", "LCPA_SYSTEM_ADMIN", "LCPA_USER_ADMIN" });

    private final String localUsername;
    private final String localPassword;

    /**
     * Both credentials stay null, which turns off the credential check in authenticate.
     */
    public LocalDBAuthenticationProvider() {
        this(null, null);
    }

    public LocalDBAuthenticationProvider(String localUsername, String localPassword) {
        this.localUsername = localUsername;
        this.localPassword = localPassword;
    }

    @Override
    public Authentication authenticate(Authentication authentication) {

        LOGGER.info("Authenticating user {}", authentication.getName());

        String username = authentication.getName();
        // The credentials must be non-null here, because toString is called on them.
        String password = authentication.getCredentials().toString();

        UserDto userDto = new UserDto();
        userDto.setName("testuser");
        if (localUsername != null) {
            // This check runs only when a username was configured, and localPassword must then be
            // set too. MessageDigest.isEqual compares the two byte arrays without stopping at the
            // first difference.
            if (!localUsername.equals(username) || !MessageDigest.isEqual(localPassword.getBytes(StandardCharsets.UTF_8),
                    password.getBytes(StandardCharsets.UTF_8))) {
                throw new BadCredentialsException("Bad credentials");
            }
            userDto.setName(username);
        }


        List<GrantedAuthority> grantedAuths = new ArrayList<>();
        // The UserDto's role and authorization collections are filled in place; fillAdminRoles
        // returns the same instance.
        userDto = fillAdminRoles(userDto);
        userDto.getAuthorizations().addAll(getAllAuthorizations(userDto));
        userDto.getAuthorizations().addAll(Role.LCPA_SYSTEM_ADMIN.getAuthorizations());
        userDto.getAuthorizations().addAll(Role.LCPA_BIZNES_ADMIN.getAuthorizations());
        userDto.getAuthorizations().addAll(Role.LCPA_USER_ADMIN.getAuthorizations());

        userDto.getUserRoles().add(Role.LCPA_BIZNES_ADMIN);

        // Each authorization becomes a SimpleGrantedAuthority with the same getAttribute() string
        // that EnumAnnotationMetadataExtractor places in SecurityConfig.
        for (Authorization authorization : userDto.getAuthorizations()) {
            LOGGER.debug("authorization: {}", authorization.getAttribute());
            grantedAuths.add(new SimpleGrantedAuthority(authorization.getAttribute()));
        }

        // The principal is the username and the credentials are the raw password; the UserDto
        // becomes the details.
        return new UserAuthentication(username, password, grantedAuths, userDto);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Only UsernamePasswordAuthenticationToken and its subclasses, such as UserAuthentication,
        // are handled.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }

    /**
     * Also used by the LDAP provider, whose users' groups come from the directory.
     */
    static UserDto fillAdminRoles(UserDto userDto) {
        // Example: groups [LCPA_USER_ADMIN, readers] add only Role.findByName("LCPA_USER_ADMIN")
        // to the user's roles.
        for (String ldapGroup : userDto.getUserGroups()) {
            if (ADMIN_ROLES.contains(ldapGroup)) {
                userDto.getUserRoles().add(Role.findByName(ldapGroup));
            }
        }
        return userDto;
    }

    /**
     * The authorizations of the groups that name a Role; other groups give none.
     */
    static Set<Authorization> getAllAuthorizations(UserDto userDto) {
        Set<Authorization> result = new HashSet<>();
        for (String ldapGroup : userDto.getUserGroups()) {
            Role role = Role.findByName(ldapGroup);
            if (role != null) {
                result.addAll(role.getAuthorizations());
            }
        }
        return result;
    }
}
