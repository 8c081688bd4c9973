package com.soldenor.secretsmanagement.api;

/**
 * SecretCreator is responsible for creating or update key secret
 */
public interface SecretCreator {
    /**
     * Create or update key secret
     * @param key key
     * @param secret secret
     * @return the creation result
     */
    String createSecret(String key, String secret);
}
