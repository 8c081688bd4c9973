/*
 * Supplies the Soldenor API key, resolving it once and caching it for the life of the bean. The
 * key comes from soldenor.api.key, either as the key text or as a path to a file holding it, and
 * otherwise from the file named by soldenor.api.key.file. An empty or unreadable key file throws
 * IllegalStateException; nothing is cached then, so the next call tries again.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SoldenorApiKeyProvider {

    @Value("${soldenor.api.key:}")
    private String configuredApiKey;

    @Value("${soldenor.api.key.file:/etc/laplus-config/ARCHIVES_SOLDENOR_API_KEY}")
    private String soldenorApiKeyFile;

    private volatile String apiKey;

    /**
     * Double-checked locking on a volatile field: the unlocked read serves the cached key, and the
     * re-check inside the lock keeps concurrent first callers from resolving it twice.
     */
    public String getApiKey() {
        if (StringUtils.isNotBlank(this.apiKey)) {
            return this.apiKey;
        }

        synchronized (this) {
            if (StringUtils.isBlank(this.apiKey)) {
                this.apiKey = resolveApiKey();
            }
            return this.apiKey;
        }
    }

    private String resolveApiKey() {
        if (StringUtils.isNotBlank(configuredApiKey)) {
            return resolveLiteralOrFile(configuredApiKey.trim());
        }

        return readApiKeyFromFile(Path.of(soldenorApiKeyFile));
    }

    /**
     * soldenor.api.key may hold the key itself or a path. It is read as a file only when the path
     * names an existing regular file; otherwise the text itself is the key.
     */
    private String resolveLiteralOrFile(String value) {
        try {
            Path path = Path.of(value);
            if (!Files.isRegularFile(path)) {
                return value;
            }
            return readApiKeyFromFile(path);
        } catch (InvalidPathException e) {
            return value;
        }
    }

    private String readApiKeyFromFile(Path path) {
        try {
            // Surrounding whitespace such as a trailing newline is dropped; a missing or
            // unreadable file becomes the configuration error below.
            String value = Files.readString(path).trim();
            if (StringUtils.isBlank(value)) {
                throw new IllegalStateException("Soldenor API key file is empty: " + path);
            }
            return value;
        } catch (IOException e) {
            throw new IllegalStateException(
                "Soldenor API key must be configured using soldenor.api.key as a literal value or file path, "
                    + "or soldenor.api.key.file",
                e
            );
        }
    }
}
