package com.soldenor.secretsmanagement.vault.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soldenor.secretsmanagement.model.Credential;
import com.soldenor.secretsmanagement.vault.oci.acx.MockOciVaultSecretClientImpl;
import com.soldenor.secretsmanagement.vault.oci.acx.OciVaultSecretFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** A polling credential provider over the vault reports a rotated credential. */
class PollingCredentialRotationJobTest {

    @Test
    void pollingProviderCallsBackWithTheRotatedCredential() throws Exception {
        SecretsFactory factory =
                new OciVaultSecretFactory(new MockOciVaultSecretClientImpl("secrets-mock.properties", true), "dev");
        LinkedBlockingQueue<Credential> seen = new LinkedBlockingQueue<>();
        PollingCredentialProvider polling = new PollingCredentialProvider(
                new StaticCredentialProviderDelegate(factory, "com/soldenor/db"), 200L, TimeUnit.MILLISECONDS, seen::add);

        assertEquals(new Credential("app", "pw1"), polling.getCredential());
        assertEquals(new Credential("app", "pw1"), seen.poll(1, TimeUnit.SECONDS));

        factory.buildSecretConsumer("com/soldenor/db").consume("credential", "{\"username\":\"app\",\"password\":\"pw2\"}");
        assertEquals(new Credential("app", "pw2"), seen.poll(2, TimeUnit.SECONDS));
        assertEquals("pw2", polling.getCredential().getPassword());
    }
}
