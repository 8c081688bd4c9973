/*
 * Decides which username/password authentication mode applies, using environment properties and
 * active profiles. As a Spring Condition it matches only when LDAP should be used.
 * RuntimeAuthenticationConfig calls the static helpers to apply the same rules at bean creation.
 * The LDAP and local-DB modes exclude each other, since one needs LDAP enabled and the other needs
 * it disabled. Both can be false, for example when LDAP is disabled while lapProd is active.
 */
package com.soldenor.lcpa.ap.rest.security;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class AuthenticationProviderModeCondition implements Condition {

    private static final String APP_DISABLE_LDAP = "app.disable_ldap";
    private static final String DISABLE_LDAP = "disable_ldap";
    private static final String LOCAL_ARCHIVE_PLUS = "Local Archive Plus";

    private static final Profiles LDAP_AUTHENTICATION_PROFILES = Profiles.of("lapProd");
    private static final Profiles LAP_LOCAL_AUTHENTICATION_PROFILES = Profiles.of("lapLocal-with-vault");

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Environment environment = context.getEnvironment();
        boolean disableLdap = isLdapDisabled(environment);
        return shouldUseLdapAuthentication(environment, disableLdap);
    }

    /**
     * app.disable_ldap wins whenever it is set, even to false: app.disable_ldap=false with
     * disable_ldap=true gives false. With neither property set, LDAP stays enabled.
     */
    static boolean isLdapDisabled(Environment environment) {
        Boolean appDisableLdap = environment.getProperty(APP_DISABLE_LDAP, Boolean.class);
        if (appDisableLdap != null) {
            return appDisableLdap;
        }
        return environment.getProperty(DISABLE_LDAP, Boolean.class, false);
    }

    static boolean shouldUseLdapAuthentication(Environment environment, boolean disableLdap) {
        return !disableLdap && environment.acceptsProfiles(LDAP_AUTHENTICATION_PROFILES);
    }

    static boolean shouldUseLocalDbAuthentication(Environment environment, boolean disableLdap) {
        return disableLdap
                && !environment.acceptsProfiles(LDAP_AUTHENTICATION_PROFILES)
                && isLapLocalRuntime(environment);
    }

    /**
     * One marker is enough: the lapLocal-with-vault profile, or force_product_name or app.product
     * equal to Local Archive Plus ignoring case. A missing property compares as false.
     */
    private static boolean isLapLocalRuntime(Environment environment) {
        return environment.acceptsProfiles(LAP_LOCAL_AUTHENTICATION_PROFILES)
                || LOCAL_ARCHIVE_PLUS.equalsIgnoreCase(environment.getProperty("force_product_name"))
                || LOCAL_ARCHIVE_PLUS.equalsIgnoreCase(environment.getProperty("app.product"));
    }
}
