/*
 * Declares one factory contract that builds providers, consumers and a remover for secrets and
 * credentials from a config or path string. Default methods let callers omit optional arguments by
 * passing a fixed value to the full-argument builders.
 */
package com.soldenor.secretsmanagement.vault.common;

import com.soldenor.secretsmanagement.api.CredentialProvider;
import com.soldenor.secretsmanagement.api.SecretConsumer;
import com.soldenor.secretsmanagement.api.SecretProvider;
import com.soldenor.secretsmanagement.api.SecretRemover;
import com.soldenor.secretsmanagement.api.SecretsConsumer;
import com.soldenor.secretsmanagement.api.SecretsProvider;

public interface SecretsFactory {

    SecretsProvider buildSecretsProvider(String config);

    /**
     * Delegates with the path and a null key, so the secret is read under the path alone.
     */
    default SecretProvider buildSecretProvider(String path) {
        return buildSecretProvider(path, null);
    }

    SecretProvider buildSecretProvider(String config, String path);

    CredentialProvider buildCredentialProvider(String config, boolean forceRefresh);

    /**
     * Calls the two-argument form with forceRefresh false, so the credential is built without
     * forcing a refresh.
     */
    default CredentialProvider buildCredentialProvider(String config) {
        return buildCredentialProvider(config, false);
    }

    SecretsConsumer buildSecretsConsumer(String path);

    SecretConsumer buildSecretConsumer(String path);

    /**
     * Returns null unless an implementation overrides it, so a caller receiving null has no
     * remover available.
     */
    default SecretRemover buildSecretRemover(String path) {
        return null;
    }
}
