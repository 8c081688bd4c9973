/*
 * Supplies the bean named runtimeAuthenticationProvider. When that bean is created, it picks a
 * local-DB provider, the existing ldapAuthenticationProvider bean, or a provider that rejects
 * every username/password login. The choice applies AuthenticationProviderModeCondition's rules to
 * the injected Environment, with local DB checked first. The local-DB provider is loaded by class
 * name through reflection and built from two credential properties.
 */
package com.soldenor.lcpa.ap.rest.security;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.StringUtils;

@Configuration(proxyBeanMethods = false)
public class RuntimeAuthenticationConfig {

    private static final String LDAP_AUTHENTICATION_PROVIDER = "ldapAuthenticationProvider";
    private static final String LOCAL_DB_AUTHENTICATION_PROVIDER_CLASS =
            "com.soldenor.lcpa.ap.rest.security.LocalDBAuthenticationProvider";
    private static final String LOCAL_AUTHENTICATION_USERNAME = "local.authentication.username";
    private static final String LOCAL_AUTHENTICATION_PASSWORD = "local.authentication.password";

    private final ApplicationContext applicationContext;
    private final Environment environment;

    @Autowired
    public RuntimeAuthenticationConfig(ApplicationContext applicationContext,
                                        Environment environment) {
        this.applicationContext = applicationContext;
        this.environment = environment;
    }

    @Bean(name = "runtimeAuthenticationProvider")
    public AuthenticationProvider runtimeAuthenticationProvider() {
        if (shouldUseLocalDbAuthentication()) {
            if (hasLocalAuthenticationCredentials()) {
                return localDbAuthenticationProvider();
            }
            // Local-DB mode without both credentials still gets a provider, so startup continues
            // but every login fails with this message.
            return new DisabledAuthenticationProvider("LAP local DB authentication is enabled, but local credentials are not configured");
        }

        if (!shouldUseLdapAuthentication()) {
            // Reached when LDAP is disabled outside a local runtime, or when the lapProd profile
            // is not active.
            return new DisabledAuthenticationProvider("Username/password authentication is not available for this runtime");
        }

        // The LDAP bean is looked up by name only when this bean is built. If it is missing,
        // creation fails with IllegalStateException rather than quietly disabling login.
        try {
            return applicationContext.getBean(LDAP_AUTHENTICATION_PROVIDER, AuthenticationProvider.class);
        } catch (NoSuchBeanDefinitionException e) {
            throw new IllegalStateException("LDAP authentication is enabled, but ldapAuthenticationProvider is not available.", e);
        }
    }

    private boolean shouldUseLdapAuthentication() {
        return AuthenticationProviderModeCondition.shouldUseLdapAuthentication(environment, isLdapDisabled());
    }

    private boolean shouldUseLocalDbAuthentication() {
        return AuthenticationProviderModeCondition.shouldUseLocalDbAuthentication(environment, isLdapDisabled());
    }

    private boolean isLdapDisabled() {
        return AuthenticationProviderModeCondition.isLdapDisabled(environment);
    }

    private AuthenticationProvider localDbAuthenticationProvider() {
        try {
            // Loading by name means this class compiles without the provider present. The class
            // must have an accessible constructor taking username and password strings, in that
            // order.
            Class<?> providerClass = Class.forName(LOCAL_DB_AUTHENTICATION_PROVIDER_CLASS);
            return (AuthenticationProvider) providerClass
                    .getDeclaredConstructor(String.class, String.class)
                    .newInstance(
                            environment.getProperty(LOCAL_AUTHENTICATION_USERNAME),
                            environment.getProperty(LOCAL_AUTHENTICATION_PASSWORD));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LAP local DB authentication provider is not available.", e);
        }
    }

    /**
     * hasText treats null, empty and whitespace-only values alike, so a password of only spaces
     * counts as not configured.
     */
    private boolean hasLocalAuthenticationCredentials() {
        return StringUtils.hasText(environment.getProperty(LOCAL_AUTHENTICATION_USERNAME))
                && StringUtils.hasText(environment.getProperty(LOCAL_AUTHENTICATION_PASSWORD));
    }

    /**
     * Used whenever no real mode applies: it claims username/password tokens and then always fails
     * them with its stored message.
     */
    private static class DisabledAuthenticationProvider implements AuthenticationProvider {

        private final String message;

        private DisabledAuthenticationProvider(String message) {
            this.message = message;
        }

        @Override
        public Authentication authenticate(Authentication authentication) throws AuthenticationException {
            throw new BadCredentialsException(message);
        }

        @Override
        public boolean supports(Class<?> authentication) {
            // Accepts UsernamePasswordAuthenticationToken and its subclasses, so those logins
            // reach authenticate and receive the configured message.
            return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
        }
    }
}
