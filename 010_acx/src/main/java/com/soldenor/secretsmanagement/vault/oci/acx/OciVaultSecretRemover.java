/*
 * Drives deletion of secret versions through the OCI vault client under one path fixed at
 * construction. Each method joins that path with the secret key given on the call through
 * getSecretNameFromPath. It passes the name straight to the client and returns the client's answer
 * unchanged. Two methods look up a deprecated version number, newest or oldest, and one schedules
 * a given version for deletion.
 */
package com.soldenor.secretsmanagement.vault.oci.acx;

import static com.soldenor.secretsmanagement.vault.oci.acx.SoldenorSecretsPathUtil.getSecretNameFromPath;

import com.soldenor.secretsmanagement.api.SecretRemover;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OciVaultSecretRemover implements SecretRemover {

    private static final Logger LOGGER = LoggerFactory.getLogger(OciVaultSecretRemover.class);

    private final String secretPath;
    private final OciVaultSecretClient client;

    /**
     * Instantiates a new secret Remover
     * @param client            The resource path oci vault secret client
     * @param secretPath        The resource path of the secret
     */
    public OciVaultSecretRemover(OciVaultSecretClient client, String secretPath) {
        LOGGER.info("Initialising {}", OciVaultSecretRemover.class);
        this.secretPath = secretPath;
        // Only the client is required non-null, so a missing client fails with
        // NullPointerException here rather than on first use. secretPath gets no empty check,
        // unlike in the provider.
        this.client = Objects.requireNonNull(client, "Client must not be null");
    }

    /**
     * {@inheritDoc}
     */
    public String deleteSecretVersion(String secretKey, Long versionNumber) {
        // versionNumber is a boxed Long and is not checked, so null reaches the client unchanged.
        LOGGER.debug("Attempting to delete Secret version using path {}, key {}, versionNumber {}", secretPath, secretKey, versionNumber);
        String ociSecretKey = getSecretNameFromPath(secretPath, secretKey);
        return client.scheduleDeleteSecretVersion(ociSecretKey, versionNumber);
    }

    /**
     * {@inheritDoc}
     */
    public Long getRecentDeprecatedSecretVersion(String secretKey) {
        LOGGER.debug("Attempting to find recent deprecated Secret version using path {}, key {} ", secretPath, secretKey);
        String ociSecretKey = getSecretNameFromPath(secretPath, secretKey);
        // Whatever Long the client returns, null included, goes back to the caller as is.
        return client.getNextSecretVersionSeqForDeletion(ociSecretKey);
    }

    /**
     * {@inheritDoc}
     */
    public Long getOldestDeprecatedSecretVersion(String secretKey) {
        LOGGER.debug("Attempting to find oldest deprecated Secret version using path {}, key {} ", secretPath, secretKey);
        String ociSecretKey = getSecretNameFromPath(secretPath, secretKey);
        // This is the oldest-version counterpart of the lookup above; it uses the same name
        // derivation.
        return client.getOldestSecretVersionSeqForDeletion(ociSecretKey);
    }
}
