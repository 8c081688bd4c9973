/*
 * Caches the Base64 wallet text from a delegate SecretProvider and re-fetches it on a fixed
 * schedule. When the text changes, it first re-extracts the wallet through the AdbWalletProvider
 * and then runs the callback. getSecret serves the cached text and fetches it on first use;
 * getEncodedB64Secret and getSecretVersions go straight to the delegate with no caching. Refreshes
 * are synchronized on the instance, so a scheduled refresh and a first getSecret never run their
 * downloads at the same time.
 */
package com.soldenor.secretsmanagement.vault.common;

import com.soldenor.secretsmanagement.api.SecretProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollingWalletSecretProvider implements SecretProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(PollingWalletSecretProvider.class);

    private final AtomicReference<String> currentSecret = new AtomicReference<>();

    private final AtomicInteger threadCount = new AtomicInteger(1);

    private final WalletChangedCallback callback;

    private final SecretProvider secretProvider;

    private final AdbWalletProvider adbWalletConfigProvider;

    public PollingWalletSecretProvider(final SecretProvider secretProvider,
                                       final Long frequencyInMinutes,
                                       final AdbWalletProvider adbWalletConfigProvider) {
        this(secretProvider, frequencyInMinutes, TimeUnit.MINUTES, secret -> {
        }, adbWalletConfigProvider);
    }

    public PollingWalletSecretProvider(final SecretProvider secretProvider,
                                       final Long frequencyInMinutes,
                                       final WalletChangedCallback callback,
                                       final AdbWalletProvider adbWalletConfigProvider) {
        this(secretProvider, frequencyInMinutes, TimeUnit.MINUTES, callback, adbWalletConfigProvider);
    }

    public PollingWalletSecretProvider(final SecretProvider secretProvider,
                                       final Long frequency,
                                       final TimeUnit timeUnit,
                                       final WalletChangedCallback callback,
                                       final AdbWalletProvider adbWalletConfigProvider) {
        this.secretProvider = secretProvider;
        this.callback = callback;
        this.adbWalletConfigProvider = adbWalletConfigProvider;

        // Each name combines a per-instance counter, starting at 1, with the time the name is
        // made.
        final Supplier<String> threadNameSupplier = () -> "polling-wallet-listener-%d-%s".formatted(
                threadCount.getAndIncrement(), Instant.now().toString());
        final ThreadFactory threadFactory = SecretsManagementThreadFactory.create(threadNameSupplier);

        // The period must be positive, and the first refresh comes one period after construction.
        final ScheduledExecutorService rotationScheduler = Executors.newSingleThreadScheduledExecutor(threadFactory);
        // An exception thrown by a scheduled run would suppress all later runs of that schedule,
        // so it is caught and logged here.
        rotationScheduler.scheduleAtFixedRate(() -> {
            try {
                this.refreshSecrets();
            } catch (RuntimeException e) {
                LOGGER.error("Scheduled refresh of wallet secret failed", e);
            }
        }, frequency, frequency, timeUnit);

        LOGGER.info("{} initialized and scheduled re-fetch of wallet secret for every {} {}.",
                this.getClass().getSimpleName(), frequency, timeUnit);
    }

    @Override
    public String getSecret() {
        // Returns the encoded wallet text, not the delegate's getSecret. While the delegate yields
        // null, every call fetches again and returns null.
        return this.currentSecret.get() == null ? this.refreshSecrets() : this.currentSecret.get();
    }

    @Override
    public String getEncodedB64Secret() {
        // Not cached: each call reaches the delegate, and refreshSecrets uses this call for every
        // poll.
        return this.secretProvider.getEncodedB64Secret();
    }

    @Override
    public Map<String, String> getSecretVersions() {
        return this.secretProvider.getSecretVersions();
    }

    public synchronized String refreshSecrets() {
        LOGGER.debug("Invoking Refresh Secrets in PollingWalletSecretProvider");
        final String newSecrets = this.getEncodedB64Secret();
        return this.currentSecret.updateAndGet(existing -> {
            try {
                return hasChanged(existing, newSecrets) ? newSecrets : existing;
            } catch (IOException e) {
                // The checked exception cannot leave the lambda, so it is wrapped. The cache keeps
                // the old text, so the next run sees the change again and retries the download.
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * Public but with side effects: a true result means the wallet has already been downloaded and
     * the callback has run.
     */
    public synchronized boolean hasChanged(final String existing, final String newSecrets) throws IOException {

        // For example, with "A" cached, fetching "A" is no change and fetching "B" is a change. A
        // fetched null is never a change, so the cache keeps "A".
        final boolean hasChanged = newSecrets != null && (existing == null || !existing.equals(newSecrets));

        if (hasChanged) {
            LOGGER.info("Wallet is rotated. Refreshing wallet secret and running callback");
            // The download comes before the callback, so the callback sees the new files. If the
            // download throws, the callback is skipped and the new text is not cached.
            adbWalletConfigProvider.downloadRefreshedWallet(newSecrets);
            callback.run(newSecrets);
        }

        return hasChanged;
    }

    @FunctionalInterface
    public interface WalletChangedCallback {
        void run(String secret);
    }
}
