/*
 * Wraps a SecretConsumer that SecretsFactory builds for one key, and passes each consume and
 * create call to it, returning whatever that consumer returns.
 */
package com.soldenor.secretsmanagement.vault.common;

import com.soldenor.secretsmanagement.api.SecretConsumer;

public class SecretConsumerDelegate implements SecretConsumer {

    private final SecretConsumer consumer;

    /**
     * The consumer is built once for the given key; every method forwards to it.
     */
    public SecretConsumerDelegate(final SecretsFactory builder, final String key) {
        // A factory failure surfaces here, at construction, not on first use.
        this.consumer = builder.buildSecretConsumer(key);
    }

    @Override
    public String consume(final String secretKey, final String secretValue) {
        return consumer.consume(secretKey, secretValue);
    }

    @Override
    public String consumeWithScheduleDeleteVersion(final String secretKey,
                                                   final String secretValue,
                                                   final boolean recentDeprecateVersion) {

        // The flag is passed on as given; its meaning is left to the built consumer.
        return this.consumer.consumeWithScheduleDeleteVersion(secretKey, secretValue, recentDeprecateVersion);
    }

    @Override
    public String create(final String secretKey, final String secretValue) {
        return this.consumer.create(secretKey, secretValue);
    }

}
