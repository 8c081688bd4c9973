/*
 * Builds the LDAP authentication provider, which exists only when
 * AuthenticationProviderModeCondition matches. The context source opens the connection,
 * BindAuthenticator checks the password by binding as the user, and
 * DefaultLdapAuthoritiesPopulator collects the user's groups. The overridden success step turns
 * those groups into a UserDto with roles and authorizations through the
 * LocalDBAuthenticationProvider helpers. The Spring authorities it grants are the authorizations,
 * not the group names.
 */
package com.soldenor.lcpa.ap.rest.security;

import com.soldenor.lcpa.ap.backend.dto.UserDto;
import com.soldenor.lcpa.ap.backend.dto.enums.Authorization;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator;
import org.springframework.util.StringUtils;

/**
 * LAP LDAP mode (profile lapProd, LDAP not disabled): binds the user against the directory and
 * maps the user's groups to roles and authorizations, as LocalDBAuthenticationProvider does.
 * Settings: ldap.url (with the base DN), ldap.userDnPattern or ldap.userSearchFilter (under
 * ldap.userSearchBase), ldap.groupSearchBase, ldap.groupSearchFilter, and optionally
 * ldap.managerDn / ldap.managerPassword for searches.
 */
@Configuration(proxyBeanMethods = false)
@Conditional(AuthenticationProviderModeCondition.class)
public class LdapAuthenticationConfig {

    @Bean(name = "ldapAuthenticationProvider")
    public AuthenticationProvider ldapAuthenticationProvider(Environment environment) {
        DefaultSpringSecurityContextSource contextSource = new DefaultSpringSecurityContextSource(environment.getRequiredProperty("ldap.url"));
        // Manager credentials are set only when ldap.managerDn has text; otherwise the context
        // source keeps its default anonymous access for the user and group searches.
        if (StringUtils.hasText(environment.getProperty("ldap.managerDn"))) {
            contextSource.setUserDn(environment.getProperty("ldap.managerDn"));
            contextSource.setPassword(environment.getProperty("ldap.managerPassword", ""));
        }
        // Required because the context source is created here rather than as its own bean, so
        // Spring would not initialize it.
        contextSource.afterPropertiesSet();

        BindAuthenticator authenticator = new BindAuthenticator(contextSource);
        String userSearchFilter = environment.getProperty("ldap.userSearchFilter");
        // A user search filter takes precedence; the DN pattern (default uid={0},ou=people,
        // relative to the base DN in ldap.url) is used only when no filter is set.
        if (StringUtils.hasText(userSearchFilter)) {
            authenticator.setUserSearch(new FilterBasedLdapUserSearch(environment.getProperty("ldap.userSearchBase", ""), userSearchFilter, contextSource));
        } else {
            authenticator.setUserDnPatterns(new String[] { environment.getProperty("ldap.userDnPattern", "uid={0},ou=people") });
        }

        // group names come back as they are (no ROLE_ prefix, no upper case), to be found as Roles
        DefaultLdapAuthoritiesPopulator populator = new DefaultLdapAuthoritiesPopulator(contextSource,
                environment.getProperty("ldap.groupSearchBase", "ou=groups"));
        // In the default filter, {0} is replaced by the user's full DN, so it finds groups that
        // list the user as a member.
        populator.setGroupSearchFilter(environment.getProperty("ldap.groupSearchFilter", "(member={0})"));
        populator.setRolePrefix("");
        populator.setConvertToUpperCase(false);

        // Overrides the success step so the result is a UserAuthentication that carries the
        // UserDto, instead of the provider's default token.
        return new LdapAuthenticationProvider(authenticator, populator) {
            @Override
            protected Authentication createSuccessfulAuthentication(UsernamePasswordAuthenticationToken authentication, UserDetails user) {
                UserDto userDto = new UserDto();
                userDto.setName(user.getUsername());
                // These authorities are the raw group names produced by the populator set up
                // above, so they can be matched against role names.
                for (GrantedAuthority group : user.getAuthorities()) {
                    userDto.getUserGroups().add(group.getAuthority());
                }
                LocalDBAuthenticationProvider.fillAdminRoles(userDto);
                userDto.getAuthorizations().addAll(LocalDBAuthenticationProvider.getAllAuthorizations(userDto));
                List<GrantedAuthority> grantedAuths = new ArrayList<>();
                for (Authorization authorization : userDto.getAuthorizations()) {
                    // Each authorization's attribute becomes one granted authority; group names
                    // that map to no authorization grant nothing.
                    grantedAuths.add(new SimpleGrantedAuthority(authorization.getAttribute()));
                }
                // Keeps the credentials from the incoming token in the returned authentication.
                return new UserAuthentication(user.getUsername(), authentication.getCredentials(), grantedAuths, userDto);
            }
        };
    }
}
