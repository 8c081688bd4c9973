package com.soldenor.secretsmanagement.api;

import java.util.Map;

/**
 * SecretsConsumer is responsible for consuming the encoded keys and secrets and convert them into a suitable output.
 */
public interface SecretsConsumer {

    /**
     * Consume the key secrets
     * @param secretsToKeyValue keys with encoded secrets
     * @return The output of the consumption process, the format of this depends on the implementation
     */
    Map<String, String> consume(Map<String, String> secretsToKeyValue);


    /**
     * Default returns null, not an empty map, so callers must check for null.
     */
    default Map<String, String> create(Map<String, String> secrets) {
        return null;
    }
}
