package com.soldenor.secretsmanagement.vault.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soldenor.secretsmanagement.model.Credential;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The rotation callback fires for the first fetch and for a change only, not for an equal re-fetch. */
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
}
