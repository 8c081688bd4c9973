/*
 * Holds the eight credential strings that AuthenticationDetailsProviderFactory reads from a
 * mounted directory, one file per value. The builder gathers them one setter at a time and build
 * copies them into a new instance. Neither the builder nor the class checks for missing values, so
 * any field never set stays null until a getter hands it out.
 */
package com.soldenor.secretsmanagement.vault.oci.acx;

public class AuthenticationDetails {
    private String fingerprint;
    private String user;
    private String username;
    private String regionCode;
    private String regionId;
    private String tenant;
    private String tenantName;
    private String key;

    /**
     * Every argument is a String, so the order here must match the order build passes them in;
     * swapping two compiles silently and mixes up the fields.
     */
    AuthenticationDetails(String fingerprint, String user, String username, String regionCode,
                          String regionId, String tenant, String tenantName, String key) {
        this.fingerprint = fingerprint;
        this.user = user;
        this.username = username;
        this.regionCode = regionCode;
        this.regionId = regionId;
        this.tenant = tenant;
        this.tenantName = tenantName;
        this.key = key;
    }

    /**
     * Each call returns a new builder with every field null, so builders are never shared between
     * callers.
     */
    public static AuthenticationDetailsBuilder builder() {
        return new AuthenticationDetailsBuilder();
    }

    public String getFingerprint() {
        return this.fingerprint;
    }

    public String getUser() {
        return this.user;
    }

    public String getUsername() {
        return this.username;
    }

    public String getRegionCode() {
        return this.regionCode;
    }

    public String getRegionId() {
        return this.regionId;
    }

    public String getTenant() {
        return this.tenant;
    }

    public String getTenantName() {
        return this.tenantName;
    }

    /**
     * The factory turns this text into bytes and feeds them to the SDK as the private key stream.
     */
    public String getKey() {
        return this.key;
    }

    /**
     * Setters return the builder for chaining; calling a setter twice keeps the last value.
     */
    public static class AuthenticationDetailsBuilder {
        private String fingerprint;
        private String user;
        private String username;
        private String regionCode;
        private String regionId;
        private String tenant;
        private String tenantName;
        private String key;

        AuthenticationDetailsBuilder() {
        }

        public AuthenticationDetailsBuilder fingerprint(String fingerprint) {
            this.fingerprint = fingerprint;
            return this;
        }

        public AuthenticationDetailsBuilder user(String user) {
            this.user = user;
            return this;
        }

        public AuthenticationDetailsBuilder username(String username) {
            this.username = username;
            return this;
        }

        public AuthenticationDetailsBuilder regionCode(String regionCode) {
            this.regionCode = regionCode;
            return this;
        }

        public AuthenticationDetailsBuilder regionId(String regionId) {
            this.regionId = regionId;
            return this;
        }

        public AuthenticationDetailsBuilder tenant(String tenant) {
            this.tenant = tenant;
            return this;
        }

        public AuthenticationDetailsBuilder tenantName(String tenantName) {
            this.tenantName = tenantName;
            return this;
        }

        public AuthenticationDetailsBuilder key(String key) {
            this.key = key;
            return this;
        }

        /**
         * Can be called any number of times; each call makes a new instance from the values set so
         * far, with null for any not set.
         */
        public AuthenticationDetails build() {
            return new AuthenticationDetails(fingerprint, user, username, regionCode, regionId, tenant, tenantName, key);
        }

        @Override
        public String toString() {
            return "AuthenticationDetails.AuthenticationDetailsBuilder(fingerprint=" + fingerprint + ", user=" + user + ", username=" + username + ", regionCode=" + regionCode + ", regionId=" + regionId + ", tenant=" + tenant + ", tenantName=" + tenantName + ", key=" + key + ")";
        }
    }
}
