/*
 * Resolves and checks filesystem paths for archive files and downloads so that each result stays
 * under a chosen base directory. Caller names first pass through sanitizeFileName and
 * sanitizePathSegment. resolveSecurePath then joins them onto the normalized base, using its real
 * path when the base exists, and rejects any result that leaves it. Before a move,
 * ensurePathWithinBase repeats the containment check after resolving symlinks. Every rejection
 * surfaces as an IOException with the same message.
 */
package com.soldenor.lcpa.archive.manager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

final class ArchivePathSecurityUtil {

	/**
	 * Returned by sanitizeFileName when cleaning leaves nothing usable, for example null, "   " or
	 * "..." (which collapses to "..", then "." and falls back).
	 */
	private static final String FALLBACK_FILE_NAME = "file";

	private ArchivePathSecurityUtil() {
	}

	static Path resolveArchivePath(String archiveFilesPath, String... relativeSegments) throws IOException {
		return resolveSecurePath(Paths.get(archiveFilesPath), relativeSegments);
	}

	/**
	 * For several files the base is the TEMP environment variable, or java.io.tmpdir when TEMP is
	 * unset or blank, plus the sanitized executionID system property and archive name; a missing
	 * executionID becomes the fallback segment "file". A single file goes under
	 * archiveFilesPath/archiveName.
	 */
	static Path resolveDownloadBase(String archiveFilesPath, boolean isMultipleFiles, String archiveName) throws IOException {
		if (isMultipleFiles) {
			String tempDirectory = System.getenv("TEMP");

			if (tempDirectory == null || tempDirectory.isBlank()) {
				tempDirectory = System.getProperty("java.io.tmpdir");
			}

			return resolveSecurePath(Paths.get(tempDirectory),
					sanitizePathSegment(System.getProperty("executionID")),
					sanitizePathSegment(archiveName));
		}

		return resolveArchivePath(archiveFilesPath, sanitizePathSegment(archiveName));
	}

	/**
	 * Gives the target relative to the archive base, e.g. base /data/arch and target
	 * /data/arch/a/b.zip yield "a/b.zip", and throws when the target lies outside both the
	 * normalized base and its real path.
	 */
	static String relativeToArchiveFiles(Path path, String archiveFilesPath) throws IOException {
		Path base = Paths.get(archiveFilesPath).toAbsolutePath().normalize();
		Path target = path.toAbsolutePath().normalize();

		// Paths from resolveArchivePath are built on the real base, so compare against it too.
		if (!target.startsWith(base) && Files.exists(base)) {
			base = base.toRealPath();
		}

		if (!target.startsWith(base)) {
			throw new IOException("Invalid file path");
		}

		return base.relativize(target).toString();
	}

	/**
	 * Each end is checked against its own base before the target's parent directories are created;
	 * an existing target file is replaced.
	 */
	static void moveResolvedDownloadFile(Path source, Path sourceBase, Path target, Path targetBase) throws IOException {
		Path validatedSource = ensurePathWithinBase(source, sourceBase);
		Path validatedTarget = ensurePathWithinBase(target, targetBase);

		Files.createDirectories(validatedTarget.getParent());
		Files.move(validatedSource, validatedTarget, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Trims, collapses whitespace runs to one space, and turns separators, reserved characters and
	 * control characters into underscores, so "a/b:c" becomes "a_b_c".
	 */
	static String sanitizeFileName(String fileName) {
		String sanitized = fileName == null ? "" : fileName.trim();
		sanitized = sanitized.replaceAll("\\s+", " ");
		sanitized = sanitized.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");

		// Collapse dot runs so no ".." traversal sequence survives
		while (sanitized.contains("..")) {
			sanitized = sanitized.replace("..", ".");
		}

		if (sanitized.isBlank() || ".".equals(sanitized)) {
			return FALLBACK_FILE_NAME;
		}

		return sanitized;
	}

	/**
	 * A segment is a sanitized name that must hold no separator and must not equal "..", so it can
	 * only add one directory level.
	 */
	static String sanitizePathSegment(String pathSegment) throws IOException {
		String sanitized = sanitizeFileName(pathSegment);

		if (sanitized.indexOf('/') >= 0 || sanitized.indexOf('\\') >= 0 || "..".equals(sanitized)) {
			throw new IOException("Invalid file path");
		}

		return sanitized;
	}

	private static Path resolveSecurePath(Path basePath, String... relativeSegments) throws IOException {
		Path normalizedBase = basePath.toAbsolutePath().normalize();

		// Using the real path of an existing base keeps symlinked bases comparable with paths
		// later built on them; a base that does not exist is only normalized.
		if (Files.exists(normalizedBase)) {
			normalizedBase = normalizedBase.toRealPath();
		}

		Path resolvedPath = normalizedBase;

		for (String relativeSegment : relativeSegments) {
			if (relativeSegment == null || relativeSegment.isBlank()) {
				throw new IOException("Invalid file path");
			}

			Path segmentPath = Paths.get(relativeSegment);

			// An absolute segment would replace the whole path on resolve, discarding the base.
			if (segmentPath.isAbsolute()) {
				throw new IOException("Invalid file path");
			}

			resolvedPath = resolvedPath.resolve(segmentPath);
		}

		// Normalizing after joining collapses ".." steps so the prefix test sees the true
		// location, e.g. base /b with segment "../x" becomes /x and is rejected.
		resolvedPath = resolvedPath.normalize();

		if (!resolvedPath.startsWith(normalizedBase)) {
			throw new IOException("Invalid file path");
		}

		return resolvedPath;
	}

	/**
	 * Returns the real path when the target exists, otherwise the target rebuilt on its parent's
	 * real path; null inputs are rejected.
	 */
	private static Path ensurePathWithinBase(Path path, Path basePath) throws IOException {
		if (path == null || basePath == null) {
			throw new IOException("Invalid file path");
		}

		Path normalizedBase = basePath.toAbsolutePath().normalize();

		if (Files.exists(normalizedBase)) {
			normalizedBase = normalizedBase.toRealPath();
		}

		Path normalizedPath = path.toAbsolutePath().normalize();

		if (!normalizedPath.startsWith(normalizedBase)) {
			throw new IOException("Invalid file path");
		}

		Path parentPath = normalizedPath.getParent();

		// Resolve symlinks in the parent directory before checking containment
		if (parentPath != null && Files.exists(parentPath)) {
			Path realParentPath = parentPath.toRealPath();

			if (!realParentPath.startsWith(normalizedBase)) {
				throw new IOException("Invalid file path");
			}

			// Rebuilding on the real parent makes the later checks see where a symlinked directory
			// actually points.
			normalizedPath = realParentPath.resolve(normalizedPath.getFileName()).normalize();
		}

		// The target itself may be a symlink, so its real path must also stay under the base.
		if (Files.exists(normalizedPath)) {
			Path realPath = normalizedPath.toRealPath();

			if (!realPath.startsWith(normalizedBase)) {
				throw new IOException("Invalid file path");
			}

			return realPath;
		}

		if (!normalizedPath.startsWith(normalizedBase)) {
			throw new IOException("Invalid file path");
		}

		return normalizedPath;
	}
}
