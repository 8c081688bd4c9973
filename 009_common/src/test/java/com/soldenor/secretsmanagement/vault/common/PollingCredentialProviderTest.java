package com.soldenor.secretsmanagement.vault.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soldenor.secretsmanagement.model.Credential;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The rotation callback fires for the first fetch and for a change only, not for an equal re-fetch;
 * a failed scheduled fetch does not stop the later ones.
 */
class PollingCredentialProviderTest {

    @Test
    void callbackDoesNotFireWhenTheSameCredentialIsFetchedAgain() throws Exception {
        AtomicInteger callbacks = new AtomicInteger();
        PollingCredentialProvider polling = new PollingCredentialProvider(
                () -> new Credential("app", "pw1"), 300L, TimeUnit.MILLISECONDS, c -> callbacks.incrementAndGet());

        polling.getCredential();
        Thread.sleep(800); // two re-fetches of an equal credential
        assertEquals(1, callbacks.get());
    }

    @Test
    void aFailedScheduledFetchDoesNotStopLaterRefreshes() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        LinkedBlockingQueue<Credential> seen = new LinkedBlockingQueue<>();
        PollingCredentialProvider polling = new PollingCredentialProvider(() -> {
            int n = fetches.incrementAndGet();
            if (n == 2) {
                throw new IllegalStateException("vault unavailable");
            }
            return new Credential("app", n == 1 ? "pw1" : "pw2");
        }, 200L, TimeUnit.MILLISECONDS, seen::add);

        assertEquals(new Credential("app", "pw1"), polling.getCredential());
        assertEquals(new Credential("app", "pw1"), seen.poll(1, TimeUnit.SECONDS));
        // the first scheduled fetch fails, the next one brings the rotated credential
        assertEquals(new Credential("app", "pw2"), seen.poll(2, TimeUnit.SECONDS));
    }
}
