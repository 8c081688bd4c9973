/*
 * Forwards getSecret, getEncodedB64Secret and getSecretVersions to a SecretProvider that
 * SecretsFactory builds from a path and a key.
 */
package com.soldenor.secretsmanagement.vault.common;

import com.soldenor.secretsmanagement.api.SecretProvider;

import java.util.Map;

public class SecretProviderDelegate implements SecretProvider {

    private SecretProvider provider;

    /**
     * Leaves provider null, and nothing in this class assigns it afterwards; the forwarding
     * methods expect it to be set.
     */
    public SecretProviderDelegate() {
    }

    public SecretProviderDelegate(final SecretsFactory builder, final String path, final String key) {
        this.provider = builder.buildSecretProvider(path, key);
    }

    @Override
    public String getSecret() {
        return this.provider.getSecret();
    }

    @Override
    public String getEncodedB64Secret() {
        return this.provider.getEncodedB64Secret();
    }

    @Override
    public Map<String, String> getSecretVersions() {
        return this.provider.getSecretVersions();
    }

}
