/*
 * Forwards consume and create of whole secret maps to a SecretsConsumer that SecretsFactory builds
 * for one path, and returns its result maps.
 */
package com.soldenor.secretsmanagement.vault.common;

import com.soldenor.secretsmanagement.api.SecretsConsumer;

import java.util.Map;

public class SecretsConsumerDelegate implements SecretsConsumer {

    private final SecretsConsumer consumer;

    public SecretsConsumerDelegate(final SecretsFactory factory, String path) {
        // The consumer is built once here and reused for every call.
        this.consumer = factory.buildSecretsConsumer(path);
    }

    @Override
    public Map<String, String> consume(final Map<String, String> secrets) {
        return this.consumer.consume(secrets);
    }

    @Override
    public Map<String, String> create(final Map<String, String> secrets) {
        return this.consumer.create(secrets);
    }

}
