package com.soldenor.secretsmanagement.vault.common;

import com.soldenor.secretsmanagement.api.CredentialProvider;
import com.soldenor.secretsmanagement.model.Credential;

/**
 * {@link DynamicCredentialProviderDelegate} delegates to the dynamic {@link CredentialProvider} built by the given
 * {@link SecretsFactory}.
 */
public class DynamicCredentialProviderDelegate implements CredentialProvider {

    private final CredentialProvider provider;

    /**
     * Builds the provider once, passing true for the factory flag; every call is then forwarded to
     * it.
     */
    public DynamicCredentialProviderDelegate(final SecretsFactory builder, final String path) {
        this.provider = builder.buildCredentialProvider(path, true);
    }

    @Override
    public Credential getCredential() {
        return this.provider.getCredential();
    }

}
