/*
 * Contract for fetching a certificate bundle by common name, used by OciCertificateBundleIssuer to
 * serve certificate requests.
 */
package com.soldenor.secretsmanagement.vault.oci.acx;

import com.soldenor.secretsmanagement.model.CertificateBundle;
import com.soldenor.secretsmanagement.model.CertificateRequestOptions;

public interface OciCertificateClient {

    CertificateBundle getCertificate(String commonName, CertificateRequestOptions certificateRequestOptions);

}
