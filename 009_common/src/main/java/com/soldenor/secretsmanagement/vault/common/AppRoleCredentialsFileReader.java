/*
 * Reads a file of Base64 AppRole credentials and hands its trimmed text to
 * AppRoleCredentialsBase64Decoder.
 */
package com.soldenor.secretsmanagement.vault.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AppRoleCredentialsFileReader {

    public AppRoleCredentials read(final String aPath) {
        final Path filePath = Paths.get(aPath);
        final String base64Encoded;

        try {
            // Trimming drops a trailing newline, which the basic Base64 decoder would reject.
            base64Encoded = Files.readString(filePath).trim();
            return new AppRoleCredentialsBase64Decoder().decode(base64Encoded);
        } catch (IOException e) {
            // Read failures surface unchecked, with the IOException as cause.
            throw new RuntimeException(e);
        }
    }

}
