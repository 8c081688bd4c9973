/*
 * Caches a credential from a delegate CredentialProvider, re-fetches it on a fixed schedule, and
 * runs a callback whenever the fetched value differs from the cached one. The first getCredential
 * fetches directly if nothing is cached yet; later calls return the cached value, which the
 * scheduled task refreshes. Each instance owns a single-thread scheduler for the refresh, and
 * changes are detected with equals.
 */
package com.soldenor.secretsmanagement.vault.common;

import com.soldenor.secretsmanagement.api.CredentialProvider;
import com.soldenor.secretsmanagement.model.Credential;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollingCredentialProvider implements CredentialProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(PollingCredentialProvider.class);

    private final AtomicReference<Credential> currentCredential = new AtomicReference<>();

    /**
     * A per-instance counter for the thread name supplier, so each provider numbers its names from
     * 1.
     */
    private final AtomicInteger threadCount = new AtomicInteger(1);

    private final CredentialProvider delegate;

    private final CredentialChangedCallback callback;

    public PollingCredentialProvider(final CredentialProvider delegate, final Long frequencyInMinutes) {
        // The default callback does nothing.
        this(delegate, frequencyInMinutes, TimeUnit.MINUTES, credential -> {
        });
    }

    public PollingCredentialProvider(final CredentialProvider delegate,
                                     final Long frequencyInMinutes,
                                     final CredentialChangedCallback callback) {
        this(delegate, frequencyInMinutes, TimeUnit.MINUTES, callback);
    }

    PollingCredentialProvider(final CredentialProvider delegate,
                              final Long frequency,
                              final TimeUnit timeUnit,
                              final CredentialChangedCallback callback) {
        this.delegate = delegate;
        this.callback = callback;

        final ThreadFactory threadFactory = SecretsManagementThreadFactory.create(() -> "polling-credential-listener-%d".formatted(threadCount.getAndIncrement()));

        final ScheduledExecutorService rotationScheduler = Executors.newSingleThreadScheduledExecutor(threadFactory);
        // The first run comes one period after construction, then one every period: with 5
        // minutes, at 5, 10, 15 and so on. A frequency of zero or less makes scheduleAtFixedRate
        // throw IllegalArgumentException.
        rotationScheduler.scheduleAtFixedRate(() -> {
            try {
                this.refreshCredentials();
            } catch (final RuntimeException e) {
                LOGGER.warn("Scheduled re-fetch of credential failed; will retry at next interval.", e);
            }
        }, frequency, frequency, timeUnit);

        LOGGER.info("{} initialized and scheduled re-fetch of credential for every {} {}.",
                this.getClass().getSimpleName(), frequency, timeUnit);
    }

    @Override
    public Credential getCredential() {
        // When nothing is cached yet, the caller's thread fetches the credential, fills the cache
        // and runs the callback.
        return this.currentCredential.get() == null ? this.refreshCredentials() : this.currentCredential.get();
    }

    private Credential refreshCredentials() {

        final Credential newCredentials = delegate.getCredential();

        // An equal credential keeps the cached instance and skips the callback; a first fetch or a
        // different value replaces it.
        return this.currentCredential.updateAndGet(existing -> hasChanged(existing, newCredentials) ? newCredentials : existing);
    }

    private boolean hasChanged(final Credential existing, final Credential newCredentials) {

        final boolean hasChanged = existing == null || !existing.equals(newCredentials);

        if (hasChanged) {
            LOGGER.info("Refreshing credential for {} and running callback", newCredentials.getUsername());
            // The callback runs inside updateAndGet, on whichever thread triggered the refresh.
            callback.run(newCredentials);
        }

        return hasChanged;
    }

    @FunctionalInterface
    public interface CredentialChangedCallback {
        void run(Credential credential);
    }
}
