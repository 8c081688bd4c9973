/*
 * Turns a Base64-encoded wallet ZIP into files on disk: it decodes the text, writes it to the ZIP
 * path, then extracts every entry under the extraction directory. downloadOCIAdbWallet fetches the
 * text from the SecretProvider, while downloadRefreshedWallet takes it from the caller; both use
 * the same decode, save and extract steps. Set both paths through the setters before calling
 * either download method. I/O failures reach callers as UnsupportedEncodingException, with the
 * original as cause.
 */
package com.soldenor.secretsmanagement.vault.common;

import com.soldenor.secretsmanagement.api.SecretProvider;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OciAdbWalletProvider implements AdbWalletProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(OciAdbWalletProvider.class);

    private final SecretProvider secretProvider;
    private String walletExtractedDir;
    private String walletExtractedZip;

    /**
     * Size in bytes of each chunk copied from a ZIP entry to disk.
     */
    private static final int BUFFER_SIZE = 4096;

    public OciAdbWalletProvider(final SecretProvider secretProvider) {
        this.secretProvider = secretProvider;
    }

    @Override
    public void downloadOCIAdbWallet() throws IOException {

        final String encodedB64Secret = this.secretProvider.getEncodedB64Secret();
        LOGGER.debug("Encoded Wallet Path is " + "{}.", walletExtractedDir);
        String outputZipPath = walletExtractedZip;
        String extractDir = walletExtractedDir;

        // A missing secret ends setup with a log entry and no exception, leaving any earlier files
        // in place.
        if (encodedB64Secret == null) {
            LOGGER.error("No wallet secret provided, skipping wallet setup");
            return;
        }

        try {
            decodeAndSaveZip(encodedB64Secret, outputZipPath);
            extractZip(outputZipPath, extractDir);
        } catch (IOException e) {
            LOGGER.error("Failed to decode and save wallet key due to I/O error {}", e.getMessage());
            // Rewrapping keeps the declared IOException type but gives callers the
            // UnsupportedEncodingException subtype, with the first failure as cause. Invalid
            // Base64 raises IllegalArgumentException, which this block does not catch.
            final UnsupportedEncodingException unsupportedEncodingException = new UnsupportedEncodingException(e.getMessage());
            unsupportedEncodingException.initCause(e);
            throw unsupportedEncodingException;
        }
    }

    @Override
    public void downloadRefreshedWallet(String newBase64Zip) throws IOException {
        // Overwrites the same ZIP and extracts into the same directory as the first download.
        String outputZipPath = this.walletExtractedZip;
        String extractDir = this.walletExtractedDir;

        try {
            decodeAndSaveZip(newBase64Zip, outputZipPath);
            extractZip(outputZipPath, extractDir);
        } catch (IOException e) {
            LOGGER.error("Failed to refresh wallet secret due to I/O error {}", e.getMessage());
            UnsupportedEncodingException unsupportedEncodingException = new UnsupportedEncodingException(e.getMessage());
            unsupportedEncodingException.initCause(e);
            throw unsupportedEncodingException;
        }
    }

    private void decodeAndSaveZip(String encodedB64Secret, String outputZipPath) throws IOException {
        byte[] decodedZipBytes = Base64.getDecoder().decode(encodedB64Secret);
        // For example, an empty string decodes to zero bytes and is rejected here.
        // FileNotFoundException is an IOException, so the callers rewrap it.
        if (decodedZipBytes.length == 0) {
            throw new FileNotFoundException("Decoded ZIP content is empty");
        }
        // This stream truncates any earlier file at the path, so an older ZIP is fully replaced.
        try (FileOutputStream fos = new FileOutputStream(outputZipPath)) {
            fos.write(decodedZipBytes);
        }
        LOGGER.info("ZIP file created at: {}.", outputZipPath);
    }

    private void extractZip(String zipFilePath, String outputDir) throws IOException {
        Path outputDirectory = Paths.get(outputDir).toAbsolutePath().normalize();
        if (!Files.exists(outputDirectory)) {
            Files.createDirectories(outputDirectory);
        }

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Resolving and then normalising collapses "..". With directory /w, the entry
                // "../x" becomes /x, which fails the check below and aborts the extraction.
                Path entryPath = outputDirectory.resolve(entry.getName()).normalize();
                // Prevent zip slip
                if (!entryPath.startsWith(outputDirectory)) {
                    throw new FileNotFoundException("Entry is outside of the target dir: " + entry.getName());
                }
                // For an existing directory entry, this empties the directory first. For an
                // existing file entry, the walk yields only the file itself, which is kept and
                // then truncated when written.
                clearDirectory(entryPath);
                handleZipEntry(zis, entry, entryPath);
                zis.closeEntry();
            }
        }
        LOGGER.info("Extraction complete.");
    }

    private static void handleZipEntry(ZipInputStream zis, ZipEntry entry, Path entryPath) throws IOException {
        if (entry.isDirectory()) {
            Files.createDirectories(entryPath);
            LOGGER.info("[DIR ] {}",entryPath);
        } else {
            Path parentPath = entryPath.getParent();
            if (parentPath != null) {
                // Parents are created because a ZIP may list a file before its directory entry, or
                // with no directory entry at all.
                Files.createDirectories(parentPath);
            } else {
                LOGGER.warn("Parent path is null for entry: {}", entryPath);
            }
            try (OutputStream os = Files.newOutputStream(entryPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int len;
                // read returns -1 at the end of the current entry, not of the whole archive, so
                // this loop copies exactly one entry.
                while ((len = zis.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
            }
            LOGGER.info("[FILE] {}",entryPath);
        }
    }

    private void clearDirectory(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                    // Reverse path order puts children before their parents, so each directory is
                    // already empty when it is deleted; for example, /w/a/b goes before /w/a. The
                    // root path itself is kept.
                    paths.sorted(Comparator.reverseOrder())
                         .filter(p -> !p.equals(dir)) // don't delete the root dir
                         .forEach(p -> {
                             try {
                                 Files.delete(p);
                                 LOGGER.info("[DEL ] {}",p);
                             } catch (IOException e) {
                                 // The unchecked wrapper is needed inside forEach. It is not an
                                 // IOException, so the catch blocks in the download methods let it
                                 // pass unwrapped.
                                 throw new UncheckedIOException("Failed to delete: " + p, e);
                             }
                         });
            }
        }
    }

    public void setWalletExtractedDir(String walletExtractedDir) {
        this.walletExtractedDir = walletExtractedDir;
    }

    public String getWalletExtractedDir() {
        return walletExtractedDir;
    }

    public void setWalletExtractedZip(String walletExtractedZip) {
        this.walletExtractedZip = walletExtractedZip;
    }

    public String getWalletExtractedZip() {
        return walletExtractedZip;
    }
}
