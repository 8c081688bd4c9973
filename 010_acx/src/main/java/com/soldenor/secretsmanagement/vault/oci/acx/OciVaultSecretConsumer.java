package com.soldenor.secretsmanagement.vault.oci.acx;

import com.soldenor.secretsmanagement.api.SecretConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements functionalities required for storing secrets into OCI.
 */
public class OciVaultSecretConsumer implements SecretConsumer {

    private static final Logger LOGGER = LoggerFactory.getLogger(OciVaultSecretConsumer.class);
    private final String secretPath;
    private final OciVaultSecretClient client;

    /**
     * Neither argument is checked. A null client only fails on the first call.
     */
    public OciVaultSecretConsumer(OciVaultSecretClient client, String secretPath){
        LOGGER.info("Initialising {}", OciVaultSecretConsumer.class);
        this.secretPath = secretPath;
        this.client = client;
    }

    /**
     * This method stores a secret to OCI
     *
     * @param secretKey   Resource name of the secret.
     * @param secretValue The value of the secret to be stored
     * @return String to confirm operation.
     */
    @Override
    public String consume(String secretKey, String secretValue) {
        LOGGER.debug("Attempting to consume Secret using path {}, key {}", secretPath, secretKey);
        // The key is resolved against the path fixed at construction. The factory has already
        // applied the environment prefix to that path.
        String ociSecretKey = SoldenorSecretsPathUtil.getSecretNameFromPath(this.secretPath, secretKey);
        return client.putSecret(ociSecretKey, secretValue);
    }

    public String consumeWithScheduleDeleteVersion(String secretKey, String secretValue, boolean recentDeprecateVersion) {
        LOGGER.debug("Attempting to consume Secret using path {}, key {} and schedule version delete ", secretPath, secretKey);
        String ociSecretKey = SoldenorSecretsPathUtil.getSecretNameFromPath(this.secretPath, secretKey);
        // Resolves the key the same way as consume, so both write to the same OCI secret name for
        // a given key.
        return client.putSecretWithScheduleDelete(ociSecretKey, secretValue, recentDeprecateVersion);
    }


    public String create(String secretKey, String secretValue) {
        LOGGER.debug("Attempting to create a Secret using path {}, key {}", secretPath, secretKey);
        String ociSecretKey = SoldenorSecretsPathUtil.getSecretNameFromPath(this.secretPath, secretKey);
        // Same name resolution as consume, but calls createSecret instead of putSecret.
        return client.createSecret(ociSecretKey, secretValue);
    }
}
