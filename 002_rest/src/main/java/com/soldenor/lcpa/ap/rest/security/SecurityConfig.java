/*
 * Builds the program's single HTTP filter chain. Requests use HTTP Basic against a ProviderManager
 * holding the runtime provider, and CSRF tokens are stored in the session. Path rules are tried in
 * the order they are declared. The access expressions for the two restricted groups come from
 * ProductBasedPermitOrDeny and ProductBasedPermitOrIsAuth. Each one's getAccess() string is read
 * once, while the chain is built, which is why the chain bean waits for initProperties.
 */
package com.soldenor.lcpa.ap.rest.security;

import static org.springframework.security.web.util.matcher.AntPathRequestMatcher.antMatcher;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository;

/**
 * HTTP security. The access rules come from the product: desktop products permit everything,
 * LAP denies the desktop-only parts and wants an authenticated user for the rest of the REST API.
 * The rules are built after InitProperties has set the product.
 */
@Configuration
@EnableWebSecurity
public class SecurityConfig {

    /**
     * A bean rather than an inline object, so the filter chain and any other component that
     * injects it share one session-backed repository.
     */
    @Bean
    public CsrfTokenRepository csrfTokenRepository() {
        return new HttpSessionCsrfTokenRepository();
    }

    /**
     * Because getAccess() is read only while this method runs, the rules are fixed at start-up,
     * and a product set after this bean exists would not change them.
     */
    @Bean
    @DependsOn("initProperties")
    public SecurityFilterChain securityFilterChain(HttpSecurity http,
            RestAuthenticationEntryPoint restAuthenticationEntryPoint,
            @Qualifier("runtimeAuthenticationProvider") AuthenticationProvider runtimeAuthenticationProvider,
            ProductBasedPermitOrDeny productBasedPermitOrDeny,
            ProductBasedPermitOrIsAuth productBasedPermitOrIsAuth,
            CsrfTokenRepository csrfTokenRepository) throws Exception {
        http.authenticationManager(new ProviderManager(runtimeAuthenticationProvider))
                .httpBasic().authenticationEntryPoint(restAuthenticationEntryPoint)
                .and()
                .exceptionHandling().authenticationEntryPoint(restAuthenticationEntryPoint)
                .and()
                // the lobby answers with a form post from outside, which carries no token
                .csrf().csrfTokenRepository(csrfTokenRepository)
                .ignoringRequestMatchers(antMatcher(OAuthCallbackAccess.LOBBY_CALLBACK_PATH))
                .and()
                .authorizeRequests()
                .requestMatchers(antMatcher("/rest/authentication/csrf")).permitAll()
                .requestMatchers(antMatcher("/rest/sa/**"), antMatcher("/sa/rest/**"), antMatcher("/interval"),
                        antMatcher("/dumpstack"), antMatcher("/rest/config/saveurl"), antMatcher("/rest/config/closeapp"),
                        antMatcher("/rest/settings/**")).access(productBasedPermitOrDeny.getAccess())
                .requestMatchers(antMatcher("/rest/**")).access(productBasedPermitOrIsAuth.getAccess())
                .anyRequest().permitAll();
        return http.build();
    }
}
