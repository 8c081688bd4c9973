package com.soldenor.secretsmanagement.vault.common;

import java.io.IOException;

/**
 * <p>The {@link AdbWalletProvider} provides an interface for downloading OCI ADB wallets and extracting them locally.
 */
public interface AdbWalletProvider {

    /**
     * Downloads the current wallet and extracts it.
     *
     * @throws IOException if the wallet cannot be saved or extracted
     */
    void downloadOCIAdbWallet() throws IOException;

    /**
     * Writes the given Base64 wallet archive to the configured zip path and extracts it, replacing
     * earlier files.
     */
    void downloadRefreshedWallet(String secret) throws IOException;
}
