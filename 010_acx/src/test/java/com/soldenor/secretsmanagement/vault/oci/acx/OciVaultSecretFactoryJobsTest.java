/*
 * Drives OciVaultSecretFactory, built over MockOciVaultSecretClientImpl loaded from
 * secrets-mock.properties with the prefix "dev", through the library's provider, consumer, remover
 * and credential delegates. Each write is checked by reading the value back through the same
 * factory. JUnit Jupiter makes a new test instance for each test method by default, so every test
 * starts from its own factory and a client freshly loaded from the file. The version counts in the
 * remover test depend on that start, where password holds just the one value s3cret.
 */
package com.soldenor.secretsmanagement.vault.oci.acx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soldenor.secretsmanagement.api.SecretConsumer;
import com.soldenor.secretsmanagement.api.SecretProvider;
import com.soldenor.secretsmanagement.api.SecretRemover;
import com.soldenor.secretsmanagement.exceptions.SecretsManagementException;
import com.soldenor.secretsmanagement.model.Credential;
import com.soldenor.secretsmanagement.vault.common.DynamicCredentialProviderDelegate;
import com.soldenor.secretsmanagement.vault.common.SecretConsumerDelegate;
import com.soldenor.secretsmanagement.vault.common.SecretProviderDelegate;
import com.soldenor.secretsmanagement.vault.common.SecretsConsumerDelegate;
import com.soldenor.secretsmanagement.vault.common.SecretsFactory;
import com.soldenor.secretsmanagement.vault.common.SecretsProviderDelegate;
import com.soldenor.secretsmanagement.vault.common.StaticCredentialProviderDelegate;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Reading, writing, removing and credential secrets through OciVaultSecretFactory over the library's mock vault client. */
class OciVaultSecretFactoryJobsTest {

    /**
     * Slash form of the path. The bulk writes below spell the same secrets out as
     * dev.com.soldenor.db.OCI.<key>.
     */
    private static final String PATH = "com/soldenor/db";
    private final SecretsFactory factory =
            new OciVaultSecretFactory(new MockOciVaultSecretClientImpl("secrets-mock.properties", true), "dev");

    /**
     * Builds a new provider for every read, so each check sees what the client holds after the
     * write just before it.
     */
    private String read(String key) {
        return factory.buildSecretProvider(PATH, key).getSecret();
    }

    @Test
    void readsOneSecretVersionsAllUnderAPathAndABarePath() {
        SecretProvider provider = new SecretProviderDelegate(factory, PATH, "password");
        assertEquals("s3cret", provider.getSecret());
        assertEquals("s3cret", provider.getEncodedB64Secret());
        // With a single stored version, the map holds only the key.current entry.
        assertEquals(Map.of("key.current", "s3cret"), provider.getSecretVersions());

        Map<String, String> all = new SecretsProviderDelegate(factory, PATH).getSecrets();
        assertEquals("s3cret", all.get("password"));
        assertEquals("k-123", all.get("apikey"));
        assertEquals(Set.of("password", "apikey", "credential"), all.keySet()); // not the sibling com/soldenor/db2

        // With no key given, the provider reads the secret stored under the bare path name itself.
        assertEquals("bare-path-value", factory.buildSecretProvider("com/soldenor/token").getSecret());

        // names holding "OCI" beside other letters, in the path and in a key
        assertEquals(Map.of("token", "reg-1", "tenancyOCID", "ocid1.tenancy.oc1..example"),
                new SecretsProviderDelegate(factory, "com/soldenor/OCIRegistry").getSecrets());
    }

    @Test
    void updatesCreatesAndBulkWritesSecrets() {
        SecretConsumerDelegate consumer = new SecretConsumerDelegate(factory, PATH);
        consumer.consume("password", "s4");
        assertEquals("s4", read("password"));

        // Only the new value becoming current is checked here; what the true flag does to the
        // replaced version is not asserted.
        consumer.consumeWithScheduleDeleteVersion("password", "s5", true);
        assertEquals("s5", read("password"));

        consumer.create("newkey", "fresh");
        assertEquals("fresh", read("newkey"));

        SecretsConsumerDelegate bulk = new SecretsConsumerDelegate(factory, PATH);
        // Bulk calls take full OCI secret names rather than bare keys. Reading them back by key
        // under PATH shows that both spellings reach the same secret.
        bulk.consume(Map.of("dev.com.soldenor.db.OCI.apikey", "k-456"));
        bulk.create(Map.of("dev.com.soldenor.db.OCI.other", "o1"));
        assertEquals("k-456", read("apikey"));
        assertEquals("o1", read("other"));
    }

    @Test
    void removerFindsAndDeletesDeprecatedVersionsOfARotatedSecret() {
        SecretConsumer consumer = factory.buildSecretConsumer(PATH);
        SecretRemover remover = factory.buildSecretRemover(PATH);
        // With s3cret as version 1, these three writes leave version 4 (v4) current, and versions
        // 3, 2 and 1 deprecated.
        for (int v = 2; v <= 4; v++) {
            consumer.consume("password", "v" + v);
        }
        // version 4 is current, 3, 2 and 1 are deprecated
        assertEquals(3L, remover.getRecentDeprecatedSecretVersion("password"));
        assertEquals(0L, remover.getOldestDeprecatedSecretVersion("password"));
        // Deletes the version that getRecentDeprecatedSecretVersion just reported. After that,
        // only v4, v2 and s3cret remain in the version map.
        remover.deleteSecretVersion("password", 3L);
        assertEquals(Map.of("key.current", "v4", "key.prev.24", "v2", "key.prev.23", "s3cret"),
                factory.buildSecretProvider(PATH, "password").getSecretVersions());

        for (int v = 5; v <= 27; v++) { // 26 versions kept (3 is gone) once 27 is written
            // Checked before each write. The kept count climbs from 3 to 25 before the write of
            // 27, and the oldest deprecated version reads 0 throughout. The write of 27 makes 26
            // kept, and the check after the loop then expects 1.
            assertEquals(0L, remover.getOldestDeprecatedSecretVersion("password"));
            consumer.consume("password", "v" + v);
        }
        assertEquals(1L, remover.getOldestDeprecatedSecretVersion("password"));
    }

    @Test
    void staticAndDynamicCredentialsAndAMissingOne() {
        Credential expected = new Credential("app", "pw1");
        // Compares with Credential.equals. The static and dynamic delegates must both yield user
        // app with password pw1 from PATH.
        assertEquals(expected, new StaticCredentialProviderDelegate(factory, PATH).getCredential());
        assertEquals(expected, new DynamicCredentialProviderDelegate(factory, PATH).getCredential());
        assertEquals("pw1", new VaultCredentialProviderFactoryBean(factory.buildCredentialProvider(PATH))
                .getObject().getCredential().getPassword());

        // The build and the read both sit inside the lambda, so the test passes whichever of the
        // two throws.
        assertThrows(SecretsManagementException.class,
                () -> factory.buildCredentialProvider("com/soldenor/none").getCredential());
    }
}
