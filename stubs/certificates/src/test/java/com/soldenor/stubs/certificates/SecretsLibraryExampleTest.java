package com.soldenor.stubs.certificates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldenor.secretsmanagement.model.CertificateBundle;
import com.soldenor.secretsmanagement.model.CertificateRequestOptions;
import com.soldenor.secretsmanagement.model.Credential;
import com.soldenor.secretsmanagement.vault.common.CertificateBundleIssuerDelegate;
import com.soldenor.secretsmanagement.vault.common.SecretsFactory;
import com.soldenor.secretsmanagement.vault.oci.acx.MockOciVaultSecretClientImpl;
import com.soldenor.secretsmanagement.vault.oci.acx.OciCertificateBundleFactory;
import com.soldenor.secretsmanagement.vault.oci.acx.OciVaultSecretFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The README example: a TLS certificate issued through the library with the local CA stand-in. */
class SecretsLibraryExampleTest {

    @Test
    void readSecretAndCredentialThenIssueACertificate() throws Exception {
        SecretsFactory vault = new OciVaultSecretFactory(
                new MockOciVaultSecretClientImpl("secrets-mock.properties", true), "dev");
        String password = vault.buildSecretProvider("com/soldenor/db", "password").getSecret();
        Credential credential = vault.buildCredentialProvider("com/soldenor/db").getCredential();
        assertEquals("s3cret", password);
        assertEquals("app", credential.getUsername());

        CertificateBundleIssuerDelegate issuer = new CertificateBundleIssuerDelegate(
                "pki", new OciCertificateBundleFactory(new LocalCaCertificateClient()));
        CertificateRequestOptions options = new CertificateRequestOptions();
        options.setAltNames(List.of("svc.example", "alt.example"));
        options.setIpSansCSV("10.0.0.5");
        options.setExcludeCnFromSans(true);
        options.setTtl(3600);
        CertificateBundle bundle = issuer.getCertificate("role", "svc.example", options);

        X509Certificate cert = x509(bundle.getCertificate());
        cert.verify(x509(bundle.getIssuingCa()).getPublicKey());
        assertEquals("CN=svc.example", cert.getSubjectX500Principal().getName());
        List<String> sans = cert.getSubjectAlternativeNames().stream().map(san -> (String) san.get(1)).toList();
        assertTrue(sans.containsAll(List.of("alt.example", "10.0.0.5")));
        assertFalse(sans.contains("svc.example"));
        long ttlMillis = bundle.getExpiration() - System.currentTimeMillis();
        assertTrue(ttlMillis > 3_590_000 && ttlMillis <= 3_600_000, "expires in about an hour");
        assertEquals(cert.getNotAfter().getTime(), bundle.getExpiration());

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(privateKey(bundle.getPrivateKey()));
        signer.update(new byte[]{1});
        byte[] signature = signer.sign();
        signer.initVerify(cert.getPublicKey());
        signer.update(new byte[]{1});
        assertTrue(signer.verify(signature), "private key matches the certificate");
    }

    private static X509Certificate x509(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    private static PrivateKey privateKey(String pem) throws Exception {
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(body)));
    }
}
