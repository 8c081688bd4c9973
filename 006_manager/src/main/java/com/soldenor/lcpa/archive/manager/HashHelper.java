package com.soldenor.lcpa.archive.manager;

import org.slf4j.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Content hash of a downloaded file. createHashFile writes it as the only line of "file.h"; the
 * viewer compares that line with getHash of the file to tell whether the file was changed.
 */
public final class HashHelper {

    private static final String ALGORITHM = "SHA-256";
    private static final String HASH_FILE_SUFFIX = ".h";

    private HashHelper() {
    }

    /**
     * Hex SHA-256 of the file's content.
     */
    public static String getHash(String filePath) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
        byte[] buffer = new byte[8192];
        try (InputStream in = Files.newInputStream(Paths.get(filePath))) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Writes the hash of file to "file.h", replacing an older one.
     */
    public static void createHashFile(Path file, Logger log) throws IOException {
        try {
            Files.write(Paths.get(file.toString() + HASH_FILE_SUFFIX),
                    getHash(file.toString()).getBytes(StandardCharsets.US_ASCII));
        } catch (NoSuchAlgorithmException e) {
            log.error("hash file not created for {}", file, e);
        }
    }
}
