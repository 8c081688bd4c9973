/*
 * Reads one credential through the OCI vault client for a path fixed at construction.
 * getCredential turns that path alone into a name, asks the client for the Credential and turns a
 * null result into an exception.
 */
package com.soldenor.secretsmanagement.vault.oci.acx;

import static com.soldenor.secretsmanagement.vault.oci.acx.SoldenorSecretsPathUtil.getSecretNameFromPath;

import com.soldenor.secretsmanagement.api.CredentialProvider;
import com.soldenor.secretsmanagement.exceptions.SecretsManagementException;
import com.soldenor.secretsmanagement.model.Credential;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticVaultCredentialProvider implements CredentialProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(StaticVaultCredentialProvider.class);
    private final OciVaultSecretClient client;
    /**
     * The path is stored without checks, so null or empty only shows up when getCredential runs.
     */
    private final String credentialPath;

    /**
     * Instantiates a new  Credential Provider.
     *
     * @param client         the oci vault client
     * @param credentialPath The resource key of the  credentials
     */
    public StaticVaultCredentialProvider(OciVaultSecretClient client, String credentialPath) {
        LOGGER.info("Initialising {}", StaticVaultCredentialProvider.class);
        this.client = client;
        this.credentialPath = credentialPath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Credential getCredential() {
        LOGGER.debug("Attempting to retrieve Credentials for credentialPath={}", credentialPath);
        // The one-argument form of getSecretNameFromPath is used here, from the path only, with no
        // separate key.
        String credentialKeyOCIPrefix = getSecretNameFromPath(credentialPath);
        Credential credential = client.getCredential(credentialKeyOCIPrefix);
        // A null from the client becomes SecretsManagementException, so this method never returns
        // null.
        if (credential == null) {
            throw new SecretsManagementException("Credential cannot be null");
        }
        return credential;
    }
}
