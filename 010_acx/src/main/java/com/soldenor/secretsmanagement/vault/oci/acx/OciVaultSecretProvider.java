/*
 * Reads one secret through the OCI vault client for a path and key fixed at construction. Each of
 * the three read methods follows the same steps. It rejects an empty path, logs, and joins path
 * and key into one secret name with getSecretNameFromPath. It then passes that name to the client
 * to get the plain value, the Base64-encoded value or a map of versions. No field changes after
 * construction, so the methods can be called in any order.
 */
package com.soldenor.secretsmanagement.vault.oci.acx;

import static com.soldenor.secretsmanagement.vault.oci.acx.SoldenorSecretsPathUtil.getSecretNameFromPath;

import com.soldenor.secretsmanagement.api.SecretProvider;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OciVaultSecretProvider implements SecretProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(OciVaultSecretProvider.class);
    public static final String EMPTY_SECRET_PATH_MSG = "Secret path cannot be empty";

    /**
     * All three fields are set once and never checked in the constructor, so a bad path only fails
     * when a read method runs.
     */
    private final String secretPath;
    private final String secretKey;
    private final OciVaultSecretClient client;

    /**
     * Instantiates a new Secret provider.
     * @param client the resource path oci vault secret client
     * @param secretPath the resource path of the secret
     * @param secretKey the resource key of the secret
     */
    public OciVaultSecretProvider(OciVaultSecretClient client, String secretPath, String secretKey) {
        LOGGER.info("Initialising {}", OciVaultSecretProvider.class);
        this.secretKey = secretKey;
        this.client = client;
        this.secretPath = secretPath;
    }

    /**
     * {@inheritDoc}
     */
    public String getSecret() {
        // StringUtils.isEmpty treats both null and "" as empty, but a blank path such as " "
        // passes and goes on to getSecretNameFromPath. The message is logged before the unchecked
        // exception is thrown.
        if (StringUtils.isEmpty(secretPath)) {
            LOGGER.error(EMPTY_SECRET_PATH_MSG);
            throw new RuntimeException(EMPTY_SECRET_PATH_MSG);
        }
        LOGGER.debug("Attempting to retrieve Secret using path {}, key {}", secretPath, secretKey);
        // secretKey is never checked, so a null key is handed to getSecretNameFromPath as it is.
        String fullyQualifiedSecretKey = getSecretNameFromPath(secretPath, secretKey);
        return client.getSecret(fullyQualifiedSecretKey);
    }

    /**
     * {@inheritDoc}
     */
    public String getEncodedB64Secret() {
        // This is the same guard as in getSecret and getSecretVersions; keep the three in step if
        // one changes.
        if (StringUtils.isEmpty(secretPath)) {
            LOGGER.error(EMPTY_SECRET_PATH_MSG);
            throw new RuntimeException(EMPTY_SECRET_PATH_MSG);
        }
        LOGGER.debug("Attempting to retrieve Secret using path {}, key {}", secretPath, secretKey);
        String fullyQualifiedSecretKey = getSecretNameFromPath(secretPath, secretKey);
        return client.getEncodedB64Secret(fullyQualifiedSecretKey);
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, String> getSecretVersions() {
        if (StringUtils.isEmpty(secretPath)) {
            LOGGER.error(EMPTY_SECRET_PATH_MSG);
            throw new RuntimeException(EMPTY_SECRET_PATH_MSG);
        }
        LOGGER.debug("Attempting to retrieve Secret versions using path {}, key {}", secretPath, secretKey);
        // Versions are looked up under the same name getSecret reads.
        String secretOCIKey = getSecretNameFromPath(secretPath, secretKey);
        // The client's map is returned directly, with no copy made here.
        return client.getSharedSecretVersions(secretOCIKey);
    }
}
