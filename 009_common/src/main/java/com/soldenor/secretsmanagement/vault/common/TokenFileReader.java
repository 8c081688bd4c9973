package com.soldenor.secretsmanagement.vault.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class TokenFileReader {

    private final Path filePath;

    public TokenFileReader(String aPath) {
        // A malformed path fails here, at construction, not on the first read.
        filePath = Paths.get(aPath);
    }

    /**
     * Read the token file and return its content as a trimmed UTF-8 string.
     * ATTENTION!! never print on stdout the content of the returned string as it contains a token.
     *
     * @return the file content as a trimmed UTF-8 string
     * @throws RuntimeException if the file cannot be read
     */
    public String tokenContent() {
        try {
            // The file is read again on every call, so a replaced token is picked up.
            byte[] encoded = Files.readAllBytes(filePath);
            // Trimming drops a trailing newline or surrounding whitespace from the file.
            return new String(encoded, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
