/*
 * Looks up a secret by path and key, either at a given version or with no version given.
 */
package com.soldenor.secretsmanagement.api;

import com.soldenor.secretsmanagement.model.VersionedSecret;

public interface VersionedSecretProvider {

    VersionedSecret getSecret(String path, String key, int version);
    VersionedSecret getSecret(String path, String key);
}
