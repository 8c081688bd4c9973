/*
 * Stand-in for OCI Certificates (the certificates management and certificates services), which
 * cannot be reached here. It implements the library's OciCertificateClient and issues real X.509
 * TLS certificates with fresh RSA 2048 keys, signed by a CA made in memory when the object is built.
 * It honours the common name, the DNS alt names (less the CN when excludeCnFromSans is set), the
 * IP SANs and the TTL in seconds, as the OCI client sends them. For tests and local tries only.
 */
package com.soldenor.stubs.certificates;

import com.soldenor.secretsmanagement.exceptions.SecretsManagementException;
import com.soldenor.secretsmanagement.model.CertificateBundle;
import com.soldenor.secretsmanagement.model.CertificateRequestOptions;
import com.soldenor.secretsmanagement.vault.oci.acx.OciCertificateClient;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class LocalCaCertificateClient implements OciCertificateClient {

    private static final long CA_VALIDITY_MILLIS = 10L * 365 * 24 * 60 * 60 * 1000;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKeys;
    private final X509Certificate caCertificate;

    /**
     * The CA key and certificate are made afresh for every instance and held only in memory.
     * Certificates from two instances therefore chain to different roots, unlike OCI Certificates,
     * where the issuing CA is a lasting resource of the service.
     */
    public LocalCaCertificateClient() {
        this.caKeys = newKeyPair();
        final X500Name caName = new X500Name("CN=Local Test CA");
        final long now = System.currentTimeMillis();
        try {
            final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caName, serial(),
                    new Date(now), new Date(now + CA_VALIDITY_MILLIS), caName, caKeys.getPublic())
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                    .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            this.caCertificate = sign(builder);
        } catch (GeneralSecurityException | OperatorCreationException | java.io.IOException e) {
            throw new IllegalStateException("Cannot create the local CA", e);
        }
    }

    @Override
    public CertificateBundle getCertificate(final String commonName, final CertificateRequestOptions options) {
        if (StringUtils.isEmpty(commonName)) {
            throw new SecretsManagementException("commonName must not be null");
        }
        final long now = System.currentTimeMillis();
        final long notAfter = now + (options == null ? 0L : options.getTtl() * 1000L);
        final KeyPair keys = newKeyPair();
        try {
            final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCertificate, serial(),
                    new Date(now), new Date(notAfter), new X500Name("CN=" + commonName), keys.getPublic())
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
                    .addExtension(Extension.keyUsage, true,
                            new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment))
                    .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(
                            new KeyPurposeId[]{KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth}));
            final List<GeneralName> sans = subjectAltNames(commonName, options);
            if (!sans.isEmpty()) {
                builder.addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(sans.toArray(new GeneralName[0])));
            }
            final X509Certificate certificate = sign(builder);
            return CertificateBundle.builder()
                    .certificate(pem("CERTIFICATE", certificate.getEncoded()))
                    .privateKey(pem("PRIVATE KEY", keys.getPrivate().getEncoded()))
                    .issuingCa(pem("CERTIFICATE", caCertificate.getEncoded()))
                    .serialNumber(certificate.getSerialNumber().toString(16).toUpperCase())
                    .privateKeyType("RSA2048")
                    .encoding(CertificateBundle.PEM)
                    .expiration(certificate.getNotAfter().getTime())
                    .build();
        } catch (GeneralSecurityException | OperatorCreationException | java.io.IOException e) {
            throw new SecretsManagementException("Certificate could not be issued", e);
        }
    }

    private static List<GeneralName> subjectAltNames(final String commonName, final CertificateRequestOptions options) {
        final List<GeneralName> sans = new ArrayList<>();
        if (options == null) {
            return sans;
        }
        options.getAltNames().stream()
                .filter(name -> !(options.isExcludeCnFromSans() && name.equals(commonName)))
                .forEach(name -> sans.add(new GeneralName(GeneralName.dNSName, name)));
        options.getIpSans().forEach(ip -> sans.add(new GeneralName(GeneralName.iPAddress, ip)));
        return sans;
    }

    private X509Certificate sign(final X509v3CertificateBuilder builder)
            throws OperatorCreationException, GeneralSecurityException {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    private BigInteger serial() {
        return new BigInteger(64, random).add(BigInteger.ONE);
    }

    private KeyPair newKeyPair() {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, random);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String pem(final String type, final byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }
}
