package com.soldenor.secretsmanagement.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Obtains the secret from the secrets management solution. This is for non-dynamic credentials
 */
public interface SecretProvider {

    /**
     * Returns the secret for the given secrets management client
     * @return secret
     */
    String getSecret();

    /**
     * @return b64 encoded secret
     */
    public default String getEncodedB64Secret() {
        // Not every provider supports this, so callers must expect this exception.
        throw new UnsupportedOperationException("getEncodedB64Secret() not implemented");
    };
    
    /*
     * An optional method to get all secret versions
     * implement this if you need this feature
     */
    public default Map<String, String> getSecretVersions() {
        // Default gives a new empty, mutable map on every call, never null.
        return new HashMap<>();
    }


}
