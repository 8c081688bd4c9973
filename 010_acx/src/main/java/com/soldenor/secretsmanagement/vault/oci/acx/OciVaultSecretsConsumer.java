/*
 * Writes every entry of a map to the OCI vault client, one client call per key-value pair. consume
 * sends each pair through putSecret, and create sends each through createSecret. Keys are passed
 * as given, without joining any path. Both methods return the very map they received.
 */
package com.soldenor.secretsmanagement.vault.oci.acx;

import com.soldenor.secretsmanagement.api.SecretsConsumer;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OciVaultSecretsConsumer implements SecretsConsumer {
    private static final Logger LOGGER = LoggerFactory.getLogger(OciVaultSecretsConsumer.class);
    private final OciVaultSecretClient client;

    /**
     * Instantiates a new Secrets consumer
     * @param client the secrets manager client
     */
    public OciVaultSecretsConsumer(OciVaultSecretClient client) {
        LOGGER.info("Initialising {}", OciVaultSecretsConsumer.class);
        this.client = client;
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, String> consume(Map<String, String> secrets) {
        // A null map throws NullPointerException here, before any client call.
        LOGGER.debug("Attempting to consume Secret key {}", secrets.keySet());
        if (!secrets.isEmpty()) {
            // Entries go out one by one in the map's iteration order, so if a client call throws,
            // earlier entries have already been sent.
            for (Map.Entry<String, String> entry : secrets.entrySet()) {
                client.putSecret(entry.getKey(), entry.getValue());
            }
        }
        return secrets;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> create(Map<String, String> secrets) {
        LOGGER.debug("Attempting to create a Secret key {}", secrets.keySet());
        // An empty map makes no client calls and is returned unchanged.
        if (!secrets.isEmpty()) {
            for (Map.Entry<String, String> entry : secrets.entrySet()) {
                client.createSecret(entry.getKey(), entry.getValue());
            }
        }
        return secrets;
    }
}
