/*
 * Produces certificate bundle issuers that all share one OciCertificateClient passed in at
 * construction. A null client is rejected here, so no issuer is built without one. The pkiPath
 * given to buildCertificateBundleIssuer is handed to each new issuer, which only logs it.
 */
package com.soldenor.secretsmanagement.vault.oci.acx;

import com.soldenor.secretsmanagement.api.CertificateBundleIssuer;
import com.soldenor.secretsmanagement.exceptions.SecretsManagementException;
import com.soldenor.secretsmanagement.vault.common.CertificateFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OciCertificateBundleFactory implements CertificateFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(OciCertificateBundleFactory.class);
    private final OciCertificateClient issuer;

    public OciCertificateBundleFactory(OciCertificateClient vaultCertificateClient) {
        LOGGER.info("Initializing class {} ...", OciCertificateBundleFactory.class);
        if(vaultCertificateClient == null){
            throw new SecretsManagementException("Certificate Client cannot be null.");
        }
        this.issuer = vaultCertificateClient;
    }

    @Override
    public CertificateBundleIssuer buildCertificateBundleIssuer(String pkiPath) {
        // Each call makes a new issuer, but every issuer uses the same client instance.
        return new OciCertificateBundleIssuer(pkiPath, issuer);
    }
}
