package com.soldenor.secretsmanagement.vault.oci.acx;

import com.soldenor.secretsmanagement.api.CredentialProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This holds the one provider given at construction and returns that same instance every time.
 */
public class VaultCredentialProviderFactoryBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(VaultCredentialProviderFactoryBean.class);
    private final CredentialProvider staticVaultCredentialProvider;

    /**
     * Instantiates a new Vault credential provider factory bean.
     * @param staticVaultCredentialProvider   the static vault credential provider
     */
    public VaultCredentialProviderFactoryBean(CredentialProvider staticVaultCredentialProvider) {
        LOGGER.info("Initialising {}", VaultCredentialProviderFactoryBean.class);
        this.staticVaultCredentialProvider = staticVaultCredentialProvider;
    }

    /**
     * Get object credential provider.
     * @return the credential provider
     */
    public CredentialProvider getObject() {
        // No new provider is created, despite the log text. A null provider passed in fails here
        // with NullPointerException from getClass.
        LOGGER.debug("Generating {}", staticVaultCredentialProvider.getClass());
        return staticVaultCredentialProvider;
    }
}
