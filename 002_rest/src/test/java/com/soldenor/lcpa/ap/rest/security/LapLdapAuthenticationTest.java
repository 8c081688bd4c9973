/*
 * Builds an in-memory LDAP directory with two users and three groups and points the program at it
 * under the lapProd profile. It checks three things: that HTTP basic login binds each user against
 * the directory; that the runtime authentication provider maps group names to roles and
 * authorizations; and that a method guarded by @Authorizations admits or denies a caller by those
 * authorizations. The finally block clears the thread's security context and shuts the directory
 * down.
 */
package com.soldenor.lcpa.ap.rest.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.soldenor.lcpa.ap.backend.dto.UserDto;
import com.soldenor.lcpa.ap.backend.dto.enums.Authorization;
import com.soldenor.lcpa.ap.backend.dto.enums.Role;
import com.soldenor.lcpa.ap.rest.ProgramContext;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/** LAP in LDAP mode (lapProd) binds directory users and maps their groups to roles and authorizations. */
class LapLdapAuthenticationTest {

    @TempDir
    Path destFolder;

    /** A method guarded as a controller method would be. */
    public static class UserManagement {
        /**
         * The guard takes effect only on an instance the context has initialized, as done in the
         * test below; a plain new object is not checked.
         */
        @Authorizations(Authorization.PERMISSION_USER_MANAGEMENT)
        public String manageUsers() {
            return "managed";
        }
    }

    @Test
    void directoryUserGetsInWithTheAuthorizationsOfHisGroups() throws Exception {
        // Every entry added below sits under this base DN.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the operating system pick a free port, which is read back once the listener
        // is running.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        directory.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A", "userPassword: alicepw");
        directory.add("dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob", "sn: B", "userPassword: bobpw");
        // The group's cn equals a Role name, and only the first user is a member.
        directory.add("dn: cn=LCPA_USER_ADMIN,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: LCPA_USER_ADMIN",
                "member: uid=alice,ou=people,dc=example,dc=com");
        // The second user belongs to a group named after a different role.
        directory.add("dn: cn=LCPA_SALES_ANALYST,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: LCPA_SALES_ANALYST",
                "member: uid=bob,ou=people,dc=example,dc=com");
        // This group's name matches no role checked here, so it appears among the user's groups
        // but not among the roles.
        directory.add("dn: cn=staff,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: staff",
                "member: uid=alice,ou=people,dc=example,dc=com", "member: uid=bob,ou=people,dc=example,dc=com");
        // The directory must be listening before the program starts, because the URL needs the
        // chosen port.
        directory.startListening();

        System.setProperty("app.product", "Local Archive Plus");
        System.setProperty("spring.profiles.active", "lapProd");
        // The base DN travels as the path of the LDAP URL.
        System.setProperty("ldap.url", "ldap://localhost:" + directory.getListenPort() + "/dc=example,dc=com");
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            program.mvc.perform(get("/rest/launch/state")).andExpect(status().isUnauthorized());
            // One user's name with the other's password is refused, so the bind checks the
            // password against that user's own entry.
            program.mvc.perform(get("/rest/launch/state").with(httpBasic("alice", "bobpw"))).andExpect(status().isUnauthorized());
            program.mvc.perform(get("/rest/launch/state").with(httpBasic("alice", "alicepw"))).andExpect(status().isOk());

            // The provider is fetched by bean name.
            AuthenticationProvider provider = program.context.getBean("runtimeAuthenticationProvider", AuthenticationProvider.class);
            Authentication alice = provider.authenticate(new UsernamePasswordAuthenticationToken("alice", "alicepw"));
            // The authentication's details carry the mapped user as a UserDto.
            UserDto aliceDto = ((UserAuthentication) alice).getDetails();
            assertEquals("alice", aliceDto.getName());
            assertTrue(aliceDto.getUserGroups().contains("staff"));
            // Only the group named after a role becomes a role; "staff" is kept as a group only.
            assertEquals(java.util.Set.of(Role.LCPA_USER_ADMIN), aliceDto.getUserRoles());
            // The authorizations are exactly the role's set, with nothing added from the other
            // groups.
            assertEquals(Role.LCPA_USER_ADMIN.getAuthorizations(), aliceDto.getAuthorizations());
            // The second user is authenticated so that it can act as the caller who lacks the
            // user-management authorization.
            Authentication bob = provider.authenticate(new UsernamePasswordAuthenticationToken("bob", "bobpw"));

            // initializeBean applies the context's bean post-processors, which is where a security
            // guard can wrap the object.
            UserManagement guarded = (UserManagement) program.context.getAutowireCapableBeanFactory()
                    .initializeBean(new UserManagement(), "userManagement");
            SecurityContextHolder.getContext().setAuthentication(alice);
            // The first user's role grants the authorization, so the call goes through; the second
            // user's role does not, so the same call throws AccessDeniedException.
            assertEquals("managed", guarded.manageUsers());
            SecurityContextHolder.getContext().setAuthentication(bob);
            assertThrows(AccessDeniedException.class, guarded::manageUsers);
        } finally {
            // The security context is held per thread, so clearing it keeps the authentications
            // set here from leaking into later tests on the same thread.
            SecurityContextHolder.clearContext();
            directory.shutDown(true);
        }
    }
}
