/*
 * Turns on Spring method security with class-based proxies and plugs in two things through the
 * GlobalMethodSecurityConfiguration hooks. One is a secured-annotation metadata source built on
 * EnumAnnotationMetadataExtractor. The other is the same runtime authentication provider that the
 * HTTP chain uses. The base class calls both overrides while it builds the method interceptor, so
 * neither needs calling here.
 */
package com.soldenor.lcpa.ap.rest.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.annotation.SecuredAnnotationSecurityMetadataSource;
import org.springframework.security.access.method.MethodSecurityMetadataSource;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.method.configuration.GlobalMethodSecurityConfiguration;

/**
 * Method security for @Authorizations: each Authorization becomes its "ROLE_" attribute.
 * Class proxies, so the controllers keep their handler methods when proxied.
 */
@Configuration
@EnableGlobalMethodSecurity(proxyTargetClass = true)
public class MethodSecurityConfig extends GlobalMethodSecurityConfiguration {

    /**
     * This is the bean SecurityConfig also injects under this qualifier, so HTTP requests and
     * secured method calls authenticate through one provider.
     */
    @Autowired
    @Qualifier("runtimeAuthenticationProvider")
    private AuthenticationProvider runtimeAuthenticationProvider;

    @Override
    protected MethodSecurityMetadataSource customMethodSecurityMetadataSource() {
        // The base class consults this custom source when it looks for a method's security
        // attributes, so the extractor decides which attributes a secured method gets.
        return new SecuredAnnotationSecurityMetadataSource(new EnumAnnotationMetadataExtractor());
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) {
        // The runtime provider is the only provider this builder receives for the method-security
        // authentication manager.
        auth.authenticationProvider(runtimeAuthenticationProvider);
    }
}
