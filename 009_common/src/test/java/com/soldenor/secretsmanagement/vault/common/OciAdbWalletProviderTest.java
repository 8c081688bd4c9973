/*
 * Builds an in-memory zip with one entry named "../evil.txt", Base64-encodes it and hands it to
 * downloadRefreshedWallet. The test expects an IOException and no file written beside the wallet
 * directory.
 */
package com.soldenor.secretsmanagement.vault.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Wallet extraction refuses a zip entry that would land outside the wallet directory. */
class OciAdbWalletProviderTest {

    @Test
    void zipEntryOutsideTheWalletDirIsRejected(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("../evil.txt"));
            zip.write(42);
        }
        // The supplier's value is never asserted on. The zip and extraction paths both lie inside
        // the temp directory, so the climbing entry would land at dir/evil.txt, which the last
        // assertion checks for.
        OciAdbWalletProvider wallet = new OciAdbWalletProvider(() -> "unused");
        wallet.setWalletExtractedZip(dir.resolve("wallet.zip").toString());
        wallet.setWalletExtractedDir(dir.resolve("wallet").toString());

        assertThrows(IOException.class,
                () -> wallet.downloadRefreshedWallet(Base64.getEncoder().encodeToString(bytes.toByteArray())));
        assertFalse(Files.exists(dir.resolve("evil.txt")));
    }
}
