/*
 * Wraps one SecretsProvider, built once in the constructor from the factory and path, and forwards
 * every getSecrets call to it.
 */
package com.soldenor.secretsmanagement.vault.common;

import com.soldenor.secretsmanagement.api.SecretsProvider;

import java.util.Map;

public class SecretsProviderDelegate implements SecretsProvider {

    private final SecretsProvider provider;

    public SecretsProviderDelegate(SecretsFactory factory, String path) {
        this.provider = factory.buildSecretsProvider(path);
    }

    @Override
    public Map<String, String> getSecrets() {
        return provider.getSecrets();
    }
}
