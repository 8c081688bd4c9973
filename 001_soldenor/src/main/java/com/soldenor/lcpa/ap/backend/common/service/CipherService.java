/*
 * Contract for symmetric string encryption and decryption, generation of derived values, and
 * access to the key bytes in use.
 */
package com.soldenor.lcpa.ap.backend.common.service;

public interface CipherService {
    String encryptSymmetric(final String message);

    String decryptSymmetric(final String message);

    String generateSymmetric(final String message);

    byte[] getCombinedKey();
}
