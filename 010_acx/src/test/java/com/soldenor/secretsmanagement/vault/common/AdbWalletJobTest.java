package com.soldenor.secretsmanagement.vault.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soldenor.secretsmanagement.api.SecretProvider;
import com.soldenor.secretsmanagement.vault.oci.acx.MockOciVaultSecretClientImpl;
import com.soldenor.secretsmanagement.vault.oci.acx.OciVaultSecretFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ADB wallet is read from the vault as a Base64 zip, extracted, and re-extracted on rotation. */
class AdbWalletJobTest {

    static String walletB64(String tnsnames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("tnsnames.ora"));
            zip.write(tnsnames.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("keys/cwallet.sso"));
            zip.write(new byte[]{1, 2, 3});
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @Test
    void downloadsTheWalletAndReExtractsItWhenRotated(@TempDir Path dir) throws Exception {
        Path props = dir.resolve("vault.properties");
        Files.writeString(props, "dev.com.soldenor.adb.OCI.wallet=" + walletB64("db_high=one") + "\n");
        SecretsFactory factory = new OciVaultSecretFactory(new MockOciVaultSecretClientImpl(props.toString(), true), "dev");
        SecretProvider walletSecret = factory.buildSecretProvider("com/soldenor/adb", "wallet");

        OciAdbWalletProvider wallet = new OciAdbWalletProvider(walletSecret);
        wallet.setWalletExtractedZip(dir.resolve("wallet.zip").toString());
        wallet.setWalletExtractedDir(dir.resolve("wallet").toString());
        wallet.downloadOCIAdbWallet();
        assertEquals("db_high=one", Files.readString(dir.resolve("wallet/tnsnames.ora")));
        assertEquals(3, Files.size(dir.resolve("wallet/keys/cwallet.sso")));

        LinkedBlockingQueue<String> rotated = new LinkedBlockingQueue<>();
        PollingWalletSecretProvider polling = new PollingWalletSecretProvider(
                walletSecret, 200L, TimeUnit.MILLISECONDS, rotated::add, wallet);
        String first = polling.getSecret();
        assertEquals(first, rotated.poll(1, TimeUnit.SECONDS));
        assertEquals(first, polling.getSecretVersions().get("key.current"));

        String second = walletB64("db_high=two");
        factory.buildSecretConsumer("com/soldenor/adb").consume("wallet", second);
        assertEquals(second, rotated.poll(2, TimeUnit.SECONDS));
        assertEquals("db_high=two", Files.readString(dir.resolve("wallet/tnsnames.ora")));
    }

    @Test
    void keepsPollingAfterAFailedWalletFetch(@TempDir Path dir) throws Exception {
        Path props = dir.resolve("vault.properties");
        Files.writeString(props, "dev.com.soldenor.adb.OCI.wallet=" + walletB64("db_high=one") + "\n");
        SecretsFactory factory = new OciVaultSecretFactory(new MockOciVaultSecretClientImpl(props.toString(), true), "dev");
        SecretProvider walletSecret = factory.buildSecretProvider("com/soldenor/adb", "wallet");
        AtomicInteger fetches = new AtomicInteger();
        SecretProvider failingOnce = new SecretProvider() {
            @Override
            public String getSecret() {
                return walletSecret.getSecret();
            }

            @Override
            public String getEncodedB64Secret() {
                if (fetches.incrementAndGet() == 2) {
                    throw new IllegalStateException("vault unavailable");
                }
                return walletSecret.getEncodedB64Secret();
            }
        };

        OciAdbWalletProvider wallet = new OciAdbWalletProvider(walletSecret);
        wallet.setWalletExtractedZip(dir.resolve("wallet.zip").toString());
        wallet.setWalletExtractedDir(dir.resolve("wallet").toString());
        LinkedBlockingQueue<String> rotated = new LinkedBlockingQueue<>();
        PollingWalletSecretProvider polling = new PollingWalletSecretProvider(
                failingOnce, 200L, TimeUnit.MILLISECONDS, rotated::add, wallet);
        assertEquals(polling.getSecret(), rotated.poll(1, TimeUnit.SECONDS));

        // the first scheduled fetch fails, a later one still finds the rotated wallet
        String second = walletB64("db_high=two");
        factory.buildSecretConsumer("com/soldenor/adb").consume("wallet", second);
        assertEquals(second, rotated.poll(2, TimeUnit.SECONDS));
        assertEquals("db_high=two", Files.readString(dir.resolve("wallet/tnsnames.ora")));
    }
}
