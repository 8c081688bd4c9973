/*
 * Builds a CertificateBundleIssuer once, at construction, from the factory and the PKI path, and
 * forwards every getCertificate call to it. The factory is not consulted again, so a different
 * path needs a new delegate.
 */
package com.soldenor.secretsmanagement.vault.common;

import com.soldenor.secretsmanagement.api.CertificateBundleIssuer;
import com.soldenor.secretsmanagement.model.CertificateBundle;
import com.soldenor.secretsmanagement.model.CertificateRequestOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link CertificateBundleIssuerDelegate} delegates to the {@link CertificateBundleIssuer} built by the given
 * {@link CertificateFactory}.
 */
public class CertificateBundleIssuerDelegate implements CertificateBundleIssuer {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateBundleIssuerDelegate.class);

    private final CertificateBundleIssuer issuer;

    public CertificateBundleIssuerDelegate(final String pkiPath, final CertificateFactory factory) {
        LOGGER.info("Initialising {}", CertificateBundleIssuerDelegate.class);
        // A failure while building the issuer propagates from the constructor, so no delegate
        // exists without an issuer.
        this.issuer = factory.buildCertificateBundleIssuer(pkiPath);
    }

    @Override
    public CertificateBundle getCertificate(final String roleName,
                                            final String commonName,
                                            final CertificateRequestOptions certificateRequestOptions) {
        // Arguments, result and exceptions pass through unchanged.
        return this.issuer.getCertificate(roleName, commonName, certificateRequestOptions);
    }
}
