package com.soldenor.secretsmanagement.api;

import java.util.Map;

/**
 * Returned values are encoded. Callers decode them before use.
 */
public interface SecretsProvider {

    /**
     *
     * @return A Map of key value pairs, with the values encoded.
     */
    Map<String, String> getSecrets();
}
