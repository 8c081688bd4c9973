package com.soldenor.secretsmanagement.api;

import com.soldenor.secretsmanagement.model.Credential;

/**
 * Obtains the dynamically provisioned credentials from the secrets management solution
 * @see Credential
 */
public interface CredentialProvider {

    /**
     * Returns a new dynamic credential
     * @return Credential
     */
    Credential getCredential();

}
