/*
 * Adapts the generic CertificateBundleIssuer contract to an OciCertificateClient. The constructor
 * stores the client and only logs pkiPath. getCertificate drops roleName and forwards commonName
 * and the request options unchanged, returning whatever bundle the client gives back.
 */
package com.soldenor.secretsmanagement.vault.oci.acx;

import com.soldenor.secretsmanagement.api.CertificateBundleIssuer;
import com.soldenor.secretsmanagement.model.CertificateBundle;
import com.soldenor.secretsmanagement.model.CertificateRequestOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OciCertificateBundleIssuer implements CertificateBundleIssuer {
    private static final Logger LOGGER = LoggerFactory.getLogger(OciCertificateBundleIssuer.class);

    private final OciCertificateClient client;

    public OciCertificateBundleIssuer(String pkiPath, OciCertificateClient client) {
        LOGGER.info("Initializing {}", OciCertificateBundleIssuer.class);
        this.client = client;
        LOGGER.debug("OCI Implementation does not support Certificate PKI Path, value for `{}` will be ignored.", pkiPath);
    }

    @Override
    public CertificateBundle getCertificate(String roleName, String commonName, CertificateRequestOptions certificateRequestOptions) {
        // roleName is not used; only the common name and options reach the client.
        return client.getCertificate(commonName,  certificateRequestOptions);
    }
}
