/*
 * Deletes one version of a key's secret and reports its newest or oldest deprecated version
 * number.
 */
package com.soldenor.secretsmanagement.api;

public interface SecretRemover {
    String deleteSecretVersion(String key, Long deleteVersion);

    Long getRecentDeprecatedSecretVersion(String key);

    Long getOldestDeprecatedSecretVersion(String key);
}
