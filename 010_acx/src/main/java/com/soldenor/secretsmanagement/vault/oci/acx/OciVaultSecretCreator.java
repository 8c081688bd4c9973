package com.soldenor.secretsmanagement.vault.oci.acx;

import com.soldenor.secretsmanagement.api.SecretCreator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OciVaultSecretCreator implements SecretCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(OciVaultSecretCreator.class);
    private final OciVaultSecretClient client;

    /**
     * The client is stored without a null check.
     */
    public OciVaultSecretCreator(OciVaultSecretClient client){
        LOGGER.info("Initializing {}", OciVaultSecretClient.class);
        this.client = client;
    }

    /**
     * This method create a secret in OCI
     *
     * @param key   Resource name of the secret.
     * @param value The value of the secret to be stored
     * @return String to confirm operation.
     */
    public String createSecret(String key, String value){
        // The key goes to the client unchanged. Unlike the consumer, no path or environment prefix
        // is applied here.
        return this.client.createSecret(key, value);
    }
}
