/*
 * Builds its CredentialProvider once in the constructor through the factory's one-argument form,
 * so forceRefresh is false. Every getCredential call then goes to that same instance.
 */
package com.soldenor.secretsmanagement.vault.common;

import com.soldenor.secretsmanagement.api.CredentialProvider;
import com.soldenor.secretsmanagement.model.Credential;

public class StaticCredentialProviderDelegate implements CredentialProvider {

    private final CredentialProvider provider;

    public StaticCredentialProviderDelegate(SecretsFactory factory, String path) {
        this.provider = factory.buildCredentialProvider(path);
    }

    @Override
    public Credential getCredential() {
        return provider.getCredential();
    }
}
