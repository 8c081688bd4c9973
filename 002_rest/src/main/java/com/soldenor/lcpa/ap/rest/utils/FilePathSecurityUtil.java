package com.soldenor.lcpa.ap.rest.utils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class FilePathSecurityUtil {
  private FilePathSecurityUtil() {
  }

  public static Path resolveSecurePath(String baseDirPath, String... childParts) throws IOException {
    // resolve and normalize the root directory
    Path baseDir = Paths.get(baseDirPath).toAbsolutePath().normalize();
    Path currentPath = baseDir;

    for (String part : childParts) {
      if (part == null) {
        continue;
      }

      // An absolute part replaces the path built so far, and ".." may climb out of it. The
      // startsWith check below catches both.
      currentPath = currentPath.resolve(part);
    }

    // normalize the full target path to resolve any .. or .
    currentPath = currentPath.normalize();

    // ensure the target path starts with the base directory
    if (!currentPath.startsWith(baseDir)) {
      throw new IOException("Invalid file path");
    }

    return currentPath;
  }
}
