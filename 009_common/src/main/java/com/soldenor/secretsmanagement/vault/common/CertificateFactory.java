/*
 * Builds a CertificateBundleIssuer for a PKI path, as CertificateBundleIssuerDelegate uses.
 */
package com.soldenor.secretsmanagement.vault.common;

import com.soldenor.secretsmanagement.api.CertificateBundleIssuer;

public interface CertificateFactory {

    CertificateBundleIssuer buildCertificateBundleIssuer(final String pkiPath);
}
