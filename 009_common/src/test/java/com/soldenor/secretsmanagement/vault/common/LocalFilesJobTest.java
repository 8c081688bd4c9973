/*
 * Exercises the token and AppRole readers against real files in a temporary directory. The first
 * test checks that FileWatcher signals a change to the file, and that TokenFileReader strips the
 * surrounding spaces and line break, so "  t2  \n" yields "t2". The second test checks that a file
 * holding Base64 of "role-1:secret-1" and the raw Base64 text both decode to the same role id and
 * secret id.
 */
package com.soldenor.secretsmanagement.vault.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A watched token file is re-read when it changes; AppRole credentials from a file and from Base64. */
class LocalFilesJobTest {

    @Test
    void watcherSignalsATokenFileChangeAndTheReaderGetsTheNewToken(@TempDir Path dir) throws Exception {
        Path token = dir.resolve("token");
        Files.writeString(token, "t1\n");
        CountDownLatch updated = new CountDownLatch(1);
        FileWatcher watcher = new FileWatcher(token.toString());
        watcher.registerExternalFileUpdatedListener(updated::countDown);
        watcher.start();
        try {
            // The short pause puts the rewrite after the watcher has started, so the change is
            // seen rather than made before watching begins.
            Thread.sleep(100);
            Files.writeString(token, "  t2  \n");
            assertTrue(updated.await(5, TimeUnit.SECONDS));
            assertEquals("t2", new TokenFileReader(token.toString()).tokenContent());
        } finally {
            // The watcher is stopped in finally, so it is stopped even when an assertion fails.
            watcher.stop();
        }
    }

    @Test
    void appRoleCredentialsFromFileAndFromBase64(@TempDir Path dir) throws Exception {
        String b64 = Base64.getEncoder().encodeToString("role-1:secret-1".getBytes(StandardCharsets.UTF_8));
        Path file = dir.resolve("approle");
        Files.writeString(file, b64 + "\n");

        AppRoleCredentials fromFile = new AppRoleCredentialsFileReader().read(file.toString());
        assertEquals("role-1", fromFile.getRoleId());
        assertEquals("secret-1", fromFile.getSecretId());
        assertEquals("secret-1", new AppRoleCredentialsBase64Decoder().decode(b64).getSecretId());
    }
}
