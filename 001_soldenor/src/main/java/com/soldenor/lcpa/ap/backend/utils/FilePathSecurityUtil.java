/*
 * Resolves caller-supplied path segments under a base directory and throws IOException for any
 * blank, null or absolute segment or any result that lands outside the base. The second method
 * repeats the check after symbolic links are resolved.
 */
package com.soldenor.lcpa.ap.backend.utils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class FilePathSecurityUtil {

    private FilePathSecurityUtil() {
    }

    public static Path resolveSecurePath(String baseDir, String... childSegments) throws IOException {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path resolved = base;

        for (String segment : childSegments) {
            if (segment == null || segment.isBlank()) {
                throw new IOException("Invalid file path");
            }
            Path child = Paths.get(segment);
            if (child.isAbsolute()) {
                throw new IOException("Invalid file path");
            }
            resolved = resolved.resolve(child);
        }

        resolved = resolved.normalize();
        // startsWith compares whole path elements after normalizing. With base /data, the segment
        // ../etc gives /etc and fails, while a/../b gives /data/b and passes.
        if (!resolved.startsWith(base)) {
            throw new IOException("Invalid file path");
        }
        return resolved;
    }

    public static Path resolveExistingSecurePath(String baseDir, String... childSegments) throws IOException {
        Path base = Paths.get(baseDir).toRealPath();
        // toRealPath follows links and throws if the file is missing, so a link inside the base
        // that points out of it fails the check below.
        Path resolved = resolveSecurePath(base.toString(), childSegments).toRealPath();
        if (!resolved.startsWith(base)) {
            throw new IOException("Invalid file path");
        }
        return resolved;
    }
}
