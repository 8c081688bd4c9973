/*
 * Holds an issued certificate together with its private key, key type, issuing CA, serial number,
 * expiration and encoding. All fields are final and have only getters, so a bundle does not change
 * after it is built. Because the constructor is package-private, code in other packages must call
 * builder(), set the fields it needs in any order, and then call build().
 */
package com.soldenor.secretsmanagement.model;

public class CertificateBundle {
    /**
     * These are named encoding values that callers can pass to the builder's encoding setter; the
     * class stores whatever string it is given.
     */
    public static final String PEM = "PEM";
    public static final String DER = "DER";
    private final String certificate;
    private final String privateKey;
    private final String privateKeyType;
    private final String issuingCa;
    private final String serialNumber;
    private final String encoding;
    /**
     * Stays 0 if the builder's expiration setter is never called, because the builder field is a
     * primitive long.
     */
    private final long expiration;

    /**
     * Package-private, so code outside the model package can create bundles only through
     * builder().
     */
    CertificateBundle(final String certificate,
                      final String privateKey,
                      final String privateKeyType,
                      final String issuingCa,
                      final String serialNumber,
                      final long expiration,
                      final String encoding) {
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.privateKeyType = privateKeyType;
        this.issuingCa = issuingCa;
        this.serialNumber = serialNumber;
        this.expiration = expiration;
        this.encoding = encoding;
    }

    public String getCertificate() {
        return certificate;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPrivateKeyType() {
        return privateKeyType;
    }

    public String getIssuingCa() {
        return issuingCa;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public long getExpiration() {
        return expiration;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * Each call returns a new builder, so two builders never share state.
     */
    public static CertificateBundleBuilder builder() {
        return new CertificateBundleBuilder();
    }

    /**
     * Each setter overwrites its own field and returns this same builder, which lets calls chain
     * in any order; setting a field twice keeps only the last value.
     */
    public static final class CertificateBundleBuilder {
        private String certificate;
        private String privateKey;
        private String privateKeyType;
        private String issuingCa;
        private String serialNumber;
        private long expiration;
        private String encoding;

        private CertificateBundleBuilder() {
        }

        public CertificateBundleBuilder certificate(final String certificate) {
            this.certificate = certificate;
            return this;
        }

        public CertificateBundleBuilder privateKey(final String privateKey) {
            this.privateKey = privateKey;
            return this;
        }

        public CertificateBundleBuilder privateKeyType(final String privateKeyType) {
            this.privateKeyType = privateKeyType;
            return this;
        }

        public CertificateBundleBuilder issuingCa(final String issuingCa) {
            this.issuingCa = issuingCa;
            return this;
        }

        public CertificateBundleBuilder serialNumber(final String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public CertificateBundleBuilder expiration(final long expiration) {
            this.expiration = expiration;
            return this;
        }

        public CertificateBundleBuilder encoding(final String encoding) {
            this.encoding = encoding;
            return this;
        }

        /**
         * Copies the builder's current values into a new bundle, with unset strings left null and
         * expiration left 0. The builder can be reused afterwards, and later setter calls do not
         * change bundles that were already built.
         */
        public CertificateBundle build() {
            return new CertificateBundle(
                    this.certificate,
                    this.privateKey,
                    this.privateKeyType,
                    this.issuingCa,
                    this.serialNumber,
                    this.expiration,
                    this.encoding
            );
        }
    }
}
