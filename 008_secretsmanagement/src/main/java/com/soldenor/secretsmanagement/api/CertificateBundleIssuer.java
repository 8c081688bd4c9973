package com.soldenor.secretsmanagement.api;

import com.soldenor.secretsmanagement.model.CertificateBundle;
import com.soldenor.secretsmanagement.model.CertificateRequestOptions;

/**
 * Obtains a certificate bundle including a new certificate and private key generated at runtime
 */
public interface CertificateBundleIssuer {

    /**
     * Used to generate a certificate in the desired format with a public / private key pair and any other
     * metadata corresponding to that certificate
     * @param role role
     * @param commonName common name
     * @param options Request options
     * @return CertificateBundle object
     */
    CertificateBundle getCertificate(String role, String commonName, CertificateRequestOptions options);

}
