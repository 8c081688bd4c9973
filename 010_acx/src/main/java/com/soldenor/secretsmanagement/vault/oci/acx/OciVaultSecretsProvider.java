package com.soldenor.secretsmanagement.vault.oci.acx;

import static com.soldenor.secretsmanagement.vault.oci.acx.SoldenorSecretsPathUtil.getSecretKeyName;
import static com.soldenor.secretsmanagement.vault.oci.acx.SoldenorSecretsPathUtil.getSecretNameFromPath;

import com.soldenor.secretsmanagement.api.SecretsProvider;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OciVaultSecretsProvider implements SecretsProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(OciVaultSecretsProvider.class);

    private final String secretPath;
    private final OciVaultSecretClient client;

    /**
     * Instantiates a new Secrets provider.
     * @param client       the resource path oci vault secret client
     * @param secretPath   the resource path to the secrets set
     */
    public OciVaultSecretsProvider(OciVaultSecretClient client, String secretPath) {
        LOGGER.info("Initialising {}", OciVaultSecretsProvider.class);
        this.secretPath = secretPath;
        this.client = client;
    }
    /**
     * {@inheritDoc}
     */
    public Map<String, String> getSecrets() {
        // A new map is built on each call, so callers get short key names and never the client's
        // own map.
        Map<String, String> secretsMap = new HashMap<>();

        LOGGER.debug("Attempting to retrieve set for secretPath {}", secretPath);
        String secretKeyOCIPrefix = getSecretNameFromPath(secretPath);
        // An empty result from the client yields an empty map.
        Map<String, String> ociSecretsMap  = client.getSecrets(secretKeyOCIPrefix);
        for (Map.Entry<String, String> entry : ociSecretsMap.entrySet()) {
            // we need to return a map of secretKeys (removing whole path)
            String secretKeyName = getSecretKeyName(entry.getKey());
            // If two full names reduce to the same short name, the later one in HashMap iteration
            // order overwrites the earlier.
            secretsMap.put(secretKeyName, entry.getValue());
        }
        return secretsMap;
    }
}
