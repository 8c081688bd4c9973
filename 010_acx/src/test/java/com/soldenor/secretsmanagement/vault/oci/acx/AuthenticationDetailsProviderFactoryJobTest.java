package com.soldenor.secretsmanagement.vault.oci.acx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.bmc.Region;
import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.auth.SimpleAuthenticationDetailsProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The MSP mode builds an OCI authentication provider from a directory of credential files. */
class AuthenticationDetailsProviderFactoryJobTest {

    @Test
    void mspModeReadsTheCredentialFilesWithoutTrailingNewlines(@TempDir Path dir) throws Exception {
        String key = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----";
        Map<String, String> files = Map.of("fingerprint", "aa:bb", "key", key, "region-code", "phx",
                "region-id", "us-phoenix-1", "tenant-name", "acme", "tenant", "ocid1.tenancy.t",
                "user", "ocid1.user.u", "username", "svc");
        for (Map.Entry<String, String> file : files.entrySet()) {
            Files.writeString(dir.resolve(file.getKey()), file.getValue() + "\n\n");
        }

        BasicAuthenticationDetailsProvider provider =
                new AuthenticationDetailsProviderFactory().getObject(dir.toString(), null, false, true, 60);

        SimpleAuthenticationDetailsProvider simple = (SimpleAuthenticationDetailsProvider) provider;
        assertEquals("ocid1.tenancy.t/ocid1.user.u/aa:bb", simple.getKeyId());
        assertEquals(Region.US_PHOENIX_1, simple.getRegion());
        assertEquals(key, new String(simple.getPrivateKey().readAllBytes()));

        assertThrows(IllegalArgumentException.class,
                () -> new AuthenticationDetailsProviderFactory().getObject(" ", null, false, true, 60));
    }
}
