/*
 * Fulfils AdbWalletProvider with both wallet operations doing nothing, so no wallet is downloaded
 * or refreshed.
 */
package com.soldenor.secretsmanagement.vault.common;

public class VaultAdbWalletProvider implements AdbWalletProvider {

    @Override
    public void downloadOCIAdbWallet() {
        // No-op
    }

    @Override
    public void downloadRefreshedWallet(String newBase64Zip) {
        // No-op
    }
}
