package com.soldenor.secretsmanagement.api;

/**
 * SecretConsumer is responsible for consuming an encoded key and secret value.
 */
public interface SecretConsumer {
    String consume(String key, String secret);

    /**
     * By default the flag is ignored, and this behaves exactly like consume.
     */
    default String consumeWithScheduleDeleteVersion(String secretKey, String secretValue, boolean recentDeprecateVersion) {
        return consume(secretKey, secretValue);
    }

    default String create(String secretKey, String secretValue) {
        // Default returns null, so callers must handle a null result.
        return null;
    }
}
