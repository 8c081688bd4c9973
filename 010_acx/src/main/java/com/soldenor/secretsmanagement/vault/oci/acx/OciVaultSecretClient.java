/*
 * Declares the operations an OCI Vault secret client offers: reading secrets singly, as maps,
 * Base64-encoded or as credentials, writing and creating them, listing shared versions, and
 * scheduling version deletion with optional retention days, plus close. Callers in this package
 * reach it through prefixed secret paths.
 */
package com.soldenor.secretsmanagement.vault.oci.acx;

import com.soldenor.secretsmanagement.model.Credential;

import java.util.Map;

/**
 * Common Interface for OCI secrets.
 */
public interface OciVaultSecretClient {

    public Credential getCredential(String secretName);

    public String getSecret(String secretName);

    public Map<String, String> getSecrets(String secretName);

    public String getEncodedB64Secret(String secretName);

    public String putSecret(String secretName, String secretValue);

    public Map<String, String> getSharedSecretVersions(String secretName);

    public Map<String, String> getSharedSecretVersions(
            String secretName, int numberOfVersions);

    public String createSecret(String secretName, String secretValue);

    public Long getNextSecretVersionSeqForDeletion(String secretName);

    public String scheduleDeleteSecretVersion(
            String secretName, Long versionSeq);

    public String scheduleDeleteSecretVersion(
            String secretName, Long versionSeq, int numberOfDaysOfRetention);

    public void close();

    public Long getOldestSecretVersionSeqForDeletion(String secretName);

    public String putSecretWithScheduleDelete(
            String secretName,
            String secretValue,
            boolean recentDeprecateVersion);

}
