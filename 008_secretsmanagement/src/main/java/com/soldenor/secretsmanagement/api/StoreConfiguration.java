package com.soldenor.secretsmanagement.api;

/**
 * Provides the keystore and truststore paths and the passwords used to secure them.
 */
public interface StoreConfiguration {
    /**
     * Each path pairs with the password of that same store.
     */
    String getKeystorePath();

    String getTrustStorePath();

    String getKeystorePassword();

    String getTrustStorePassword();
}
