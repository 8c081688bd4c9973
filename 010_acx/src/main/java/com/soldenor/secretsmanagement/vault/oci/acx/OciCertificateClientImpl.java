/*
 * Issues TLS certificates from an OCI internal certificate authority and returns them as the
 * program's CertificateBundle. getCertificate checks the common name and then submits a create
 * request through the control-plane client, with subject alternative names and an expiry derived
 * from the TTL. It waits with the SDK waiters until the certificate is Active, then fetches the
 * current bundle with its private key through the data-plane client and maps its PEM fields. Both
 * clients, the compartment and the CA identifier are fixed at construction, either passed in or
 * built from a configuration profile. getCertificateAuthorityKey separately reads the current PEM
 * of a given CA.
 */
package com.soldenor.secretsmanagement.vault.oci.acx;

import com.soldenor.secretsmanagement.exceptions.SecretsManagementException;
import com.soldenor.secretsmanagement.model.CertificateBundle;
import com.soldenor.secretsmanagement.model.CertificateRequestOptions;
import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.certificates.CertificatesClient;
import com.oracle.bmc.certificates.model.CertificateAuthorityBundle;
import com.oracle.bmc.certificates.model.CertificateBundlePublicOnly;
import com.oracle.bmc.certificates.model.CertificateBundleWithPrivateKey;
import com.oracle.bmc.certificates.requests.GetCertificateAuthorityBundleRequest;
import com.oracle.bmc.certificates.requests.GetCertificateBundleRequest;
import com.oracle.bmc.certificates.responses.GetCertificateAuthorityBundleResponse;
import com.oracle.bmc.certificates.responses.GetCertificateBundleResponse;
import com.oracle.bmc.certificatesmanagement.CertificatesManagementClient;
import com.oracle.bmc.certificatesmanagement.CertificatesManagementWaiters;
import com.oracle.bmc.certificatesmanagement.model.CertificateLifecycleState;
import com.oracle.bmc.certificatesmanagement.model.CertificateProfileType;
import com.oracle.bmc.certificatesmanagement.model.CertificateSubject;
import com.oracle.bmc.certificatesmanagement.model.CertificateSubjectAlternativeName;
import com.oracle.bmc.certificatesmanagement.model.CreateCertificateDetails;
import com.oracle.bmc.certificatesmanagement.model.CreateCertificateIssuedByInternalCaConfigDetails;
import com.oracle.bmc.certificatesmanagement.model.Validity;
import com.oracle.bmc.certificatesmanagement.requests.CreateCertificateRequest;
import com.oracle.bmc.certificatesmanagement.requests.GetCertificateRequest;
import com.oracle.bmc.certificatesmanagement.responses.CreateCertificateResponse;
import com.oracle.bmc.certificatesmanagement.responses.GetCertificateResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTimeUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OciCertificateClientImpl implements OciCertificateClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(OciCertificateClientImpl.class);

    /**
     * Read side: fetches certificate and CA bundles, including PEM content and private keys.
     */
    private final CertificatesClient dataPlaneClient;
    /**
     * Write side: creates certificates and supplies the waiters that poll their lifecycle state.
     */
    private final CertificatesManagementClient controlPlaneClient;
    /**
     * Compartment in which every certificate created by this client is placed.
     */
    private final String compartmentId;
    /**
     * Issuing CA named in every create request; getCertificateAuthorityKey takes its own id
     * argument instead of using this one.
     */
    private final String certificateAuthorityId;
    /**
     * 24*60*60 = 86400 seconds, the polling value the five-argument constructor passes on with
     * mspService set to false.
     */
    private static final Integer MSPCREDPOLLING_IN_SECONDS = 24*60*60;


    /**
     * This method creates the OCI Certificate Client accepting the corresponding
     * Certificates Management Client
     *
     * @param certificatesManagementClient Certificate Management Client Object.
     * @param certificatesClient           Certificates Client Object.
     * @param compartmentId                The OCI Compartment OCID
     * @param certificateAuthorityId       The OCI CA OCID
     */
    public OciCertificateClientImpl(CertificatesManagementClient certificatesManagementClient,
                            CertificatesClient certificatesClient,
                            String compartmentId, String certificateAuthorityId) {
        LOGGER.debug("Initiating class {}", OciCertificateClientImpl.class);
        // Each argument is checked before any field is set, so a constructed instance never holds
        // a null client or id; empty strings are not rejected.
        if (certificatesManagementClient == null) {
            throw new SecretsManagementException("certificatesManagementClient cannot be null.");
        }
        if (certificatesClient == null) {
            throw new SecretsManagementException("certificatesClient cannot be null.");
        }
        if (compartmentId == null) {
            throw new SecretsManagementException("Compartment OCID cannot be null.");
        }
        if (certificateAuthorityId == null) {
            throw new SecretsManagementException("Certificate Authority OCID cannot be null.");
        }

        this.controlPlaneClient = certificatesManagementClient;
        this.dataPlaneClient = certificatesClient;
        this.compartmentId = compartmentId;
        this.certificateAuthorityId = certificateAuthorityId;
    }

    /**
     * This method creates the OCI Certificate Client accepting the following parameters:
     *
     * @param compartmentId          The OCI Compartment OCID
     * @param certificateAuthorityId The OCI CA OCID
     * @param configFilePath         The OCI user configuration path
     * @param profile                OCI Authentication Profile, should match the profile name defined in the configuration file.
     * @param devMode                ********** THIS IS FOR DEVELOPMENT ONLY, NOT MEANT TO BE USED FOR PRODUCTION *******
     * @throws IOException In case there is a problem during Authentication
     */
    public OciCertificateClientImpl(String compartmentId,
                            String certificateAuthorityId,
                            String configFilePath,
                            String profile,
                            boolean devMode)
            throws IOException {
        // Delegates with mspService false and the default polling of 86400 seconds.
        this(compartmentId, certificateAuthorityId, configFilePath, profile, devMode, false, MSPCREDPOLLING_IN_SECONDS);
    }


    /**
     * This method creates the OCI Certificate Client accepting the following parameters:
     *
     * @param compartmentId          The OCI Compartment OCID
     * @param certificateAuthorityId The OCI CA OCID
     * @param configFilePath         The OCI user configuration path
     * @param profile                OCI Authentication Profile, should match the profile name defined in the configuration file.
     * @param devMode                ********** THIS IS FOR DEVELOPMENT ONLY, NOT MEANT TO BE USED FOR PRODUCTION *******
     * @param mspService             for External Service Provider Service
     *
     * @param mspCredPollingInSeconds MSP Service Credential Polling in seconds
     * @throws IOException In case there is a problem during Authentication
     */
    public OciCertificateClientImpl(String compartmentId,
                            String certificateAuthorityId,
                            String configFilePath,
                            String profile,
                            boolean devMode,
                            boolean mspService,
                            Integer mspCredPollingInSeconds)
            throws IOException {

        LOGGER.debug("Initiating class {}", OciCertificateClientImpl.class);


        // Only the two ids are checked here; configFilePath and profile go to the factory
        // unchecked, and any authentication problem surfaces from getObject as IOException.
        if (compartmentId == null) {
            throw new SecretsManagementException("Compartment OCID cannot be null.");
        }
        if (certificateAuthorityId == null) {
            throw new SecretsManagementException("Certificate Authority OCID cannot be null.");
        }

        // Both SDK clients are built from this single provider, so create, poll and fetch calls
        // all run under the same identity.
        BasicAuthenticationDetailsProvider provider = new AuthenticationDetailsProviderFactory()
                .getObject(configFilePath, profile, devMode, mspService, mspCredPollingInSeconds);

        this.controlPlaneClient = CertificatesManagementClient.builder().build(provider);
        this.dataPlaneClient = CertificatesClient.builder().build(provider);

        this.compartmentId = compartmentId;
        this.certificateAuthorityId = certificateAuthorityId;
    }

    /**
     * This method request a Certificate from the OCI certificates service using the:
     * CommonName, altNames and ipSans provided accepting the following parameters:
     *
     * @param commonName         CN value.
     * @param certificateRequestOptions SAN values provided as input.
     * @return Includes identifying certificate information such as the serial number,
     *          the certificate, its chain and the private key in PEM encoding.
     * @throws RuntimeException When there are validation errors or the certificate failed to get issued from OCI.
     */
    @Override
    public CertificateBundle getCertificate(String commonName, CertificateRequestOptions certificateRequestOptions) {

        // Runs before any remote call, so a null or empty common name fails without creating
        // anything in OCI.
        validateCertRequestParams(commonName);

        LOGGER.info("Attempting to issue OCI Certificate with common name: {}", commonName);

        // Order matters: the bundle with private key can only be fetched after the created
        // certificate has become Active, which getCertificateBundleWithPrivateKey waits for.
        CreateCertificateResponse createCertResponse = submitCreateCertificateRequest(commonName, certificateRequestOptions);

        CertificateBundleWithPrivateKey certificateData =
                getCertificateBundleWithPrivateKey(createCertResponse);

        LOGGER.info("Certificate LifeCycle State: {}", certificateData.getStages());
        LOGGER.info("Certificate from OCI with serial number [{}], and validity from [{}] to [{}].",
                certificateData.getSerialNumber(),
                certificateData.getValidity().getTimeOfValidityNotBefore(),
                certificateData.getValidity().getTimeOfValidityNotAfter());

        // issuingCa receives the chain PEM, privateKeyType comes from the create response's key
        // algorithm rather than the bundle, and expiration is notAfter as epoch milliseconds.
        return CertificateBundle.builder()
                .certificate(certificateData.getCertificatePem())
                .privateKey(certificateData.getPrivateKeyPem())
                .issuingCa(certificateData.getCertChainPem())
                .serialNumber(certificateData.getSerialNumber())
                .privateKeyType(createCertResponse.getCertificate().getKeyAlgorithm().getValue())
                .encoding("PEM")
                .expiration(certificateData.getValidity().getTimeOfValidityNotAfter().getTime())
                .build();
    }

    /**
     * StringUtils.isEmpty rejects null and "" but lets a whitespace-only name such as " " through.
     */
    private void validateCertRequestParams(String commonName) {
        if (StringUtils.isEmpty(commonName))
            throw new SecretsManagementException("commonName must not be null");
    }

    /**
     * Blocks until the certificate is Active, then returns only a bundle that carries a private
     * key; a public-only bundle or any other subtype throws SecretsManagementException.
     */
    private CertificateBundleWithPrivateKey getCertificateBundleWithPrivateKey(
                                                        CreateCertificateResponse createCertResponse) {

        // Get and Wait for Active State
        GetCertificateResponse getCertResponse = readCertificateStateWithWait(createCertResponse);

        // Fetching Certificate Bundle with Certificate, Chain, and Private Key.
        GetCertificateBundleRequest getCertBundleRequest = buildGetCertificateBundleRequest(getCertResponse.getCertificate().getId());
        // The request asks for the Current stage with private key content, which is what lets the
        // instanceof check below succeed.
        GetCertificateBundleResponse certBundleResponse = dataPlaneClient.getCertificateBundle(getCertBundleRequest);
        if (certBundleResponse == null) {
            throw new SecretsManagementException("Certificate Bundle response must not be null");
        }

        com.oracle.bmc.certificates.model.CertificateBundle certBundleData = certBundleResponse.getCertificateBundle();
        if (certBundleData == null) {
            throw new SecretsManagementException("Certificate Bundle data must not be null");
        }

        // The SDK types the bundle as the base class, so the concrete subtype decides between
        // returning and failing.
        if (certBundleData instanceof CertificateBundleWithPrivateKey) {
            LOGGER.debug("Processing response type {}", CertificateBundleWithPrivateKey.class );
            return (CertificateBundleWithPrivateKey) certBundleData;

        } else if (certBundleData instanceof CertificateBundlePublicOnly) {
            throw new SecretsManagementException(String.format(
                    "Received an instance of %s when expecting an instance of %s",
                    CertificateBundlePublicOnly.class,
                    CertificateBundleWithPrivateKey.class));
        } else {
            throw new SecretsManagementException(String.format(
                    "Received an  unknown response instance of %s",
                    certBundleData.getClass()));
        }
    }

    /**
     * The waiter repeatedly issues GetCertificate until the lifecycle state is Active; any
     * exception while waiting is rewrapped in SecretsManagementException with the original as
     * cause.
     */
    private GetCertificateResponse readCertificateStateWithWait(CreateCertificateResponse createCertResponse) {
        LOGGER.info("Start monitoring Certificate state ...");
        GetCertificateRequest getCertRequest = buildGetCertificateRequest(createCertResponse.getCertificate().getId());
        CertificatesManagementWaiters waiters = controlPlaneClient.getWaiters();

        GetCertificateResponse getCertResponse;
        try {
            getCertResponse = waiters.forCertificate(getCertRequest,
                    CertificateLifecycleState.Active).execute();
        } catch (Exception ex) {
            throw new SecretsManagementException(ex.getMessage(), ex);
        }
        LOGGER.info("Current Certificate state [{}]", getCertResponse.getCertificate().getLifecycleState().name());
        return getCertResponse;
    }

    /**
     * Builds the SAN list and expiry, then submits the create call. Example: TTL 3600 seconds
     * gives an expiry of now plus 3,600,000 ms. With null options no SANs are added and no TTL is
     * applied.
     */
    private CreateCertificateResponse submitCreateCertificateRequest(String commonName, CertificateRequestOptions options) {
        List<CertificateSubjectAlternativeName> certSubjectAltNames = new ArrayList<>();
        // Joda's clock is used, so tests can fix the current time through DateTimeUtils.
        long expirationInMillis = DateTimeUtils.currentTimeMillis();
        if (options != null) {
            expirationInMillis = expirationInMillis + (options.getTtl() * 1000L);

            processCertificateSubjectAltNames(commonName, options, certSubjectAltNames);

            LOGGER.info("Certificate request from Vault with common name:'{}', altNames: [{}], TTL: [{}].",
                    commonName,
                    certSubjectAltNames.stream().map(CertificateSubjectAlternativeName::getValue).toList(),
                    options.getTtl());
        } else {
            LOGGER.warn("Certificate Options is unexpectedly empty, review if appropriate!");
            LOGGER.info("Certificate request from Vault with common name '{}'.", commonName);
        }
        // Converts to java.util.Date because the SDK Validity builder takes that type.
        Date certExpiration = Instant.ofEpochMilli(expirationInMillis).toDate();

        // Submit the Create Certificate Request.
        CreateCertificateRequest createCertificateRequest = buildCreateCertificateRequest(commonName, certSubjectAltNames, certExpiration);
        CreateCertificateResponse createCertResponse = controlPlaneClient.createCertificate(createCertificateRequest);

        if (createCertResponse == null) {
            throw new SecretsManagementException("Certificate creation data must not be null!");
        }
        return createCertResponse;
    }

    /**
     * Each request gets a fresh random UUID as its name, so repeated requests for the same common
     * name get distinct names. Only notAfter is set on the validity, and the profile is TLS
     * server-or-client, issued by the configured CA.
     */
    private CreateCertificateRequest buildCreateCertificateRequest(String commonName, List<CertificateSubjectAlternativeName> certSubjectAltNames, Date expiration) {
        CreateCertificateDetails createCertificateDetails = CreateCertificateDetails.builder()
                .name(UUID.randomUUID().toString())
                .description("TLS x509 Certificate for " + commonName + ".")
                .compartmentId(this.compartmentId)
                .certificateConfig(CreateCertificateIssuedByInternalCaConfigDetails.builder()
                        .certificateProfileType(CertificateProfileType.TlsServerOrClient)
                        .issuerCertificateAuthorityId(this.certificateAuthorityId)
                        .validity(Validity.builder().timeOfValidityNotAfter(expiration).build())
                        .subject(CertificateSubject.builder().commonName(commonName).build())
                        .subjectAlternativeNames(certSubjectAltNames)
                        .build()
                ).build();

        CreateCertificateRequest createCertificateRequest = CreateCertificateRequest.builder().createCertificateDetails(createCertificateDetails).build();
        if (createCertificateRequest  == null) {
            LOGGER.error("Unable to generate OCI Create Certificate request!");
        }
        return createCertificateRequest;
    }

    /**
     * Appends to the caller's list: DNS entries from altNames first, then IP entries. The common
     * name itself is never added here; it becomes a SAN only if it appears in altNames.
     */
    private void processCertificateSubjectAltNames(String commonName, CertificateRequestOptions options, List<CertificateSubjectAlternativeName> certSubjectAltNames) {
        List<String> subjectAltNames;

        // The filter is an exact, case-sensitive match. Example: CN "a.example" with altNames
        // [a.example, b.example] and exclusion on leaves [b.example].
        if (options.isExcludeCnFromSans()) {
            LOGGER.warn("Excluding '{}' from Subject Alternative Names.", commonName);
            subjectAltNames = options.getAltNames().stream().filter(name -> !name.equals(commonName)).toList();
        } else {
            subjectAltNames = options.getAltNames();
        }
        certSubjectAltNames.addAll(subjectAltNames
                .stream()
                .map(name -> CertificateSubjectAlternativeName.builder()
                        .type(CertificateSubjectAlternativeName.Type.Dns)
                        .value(name).build())
                .toList());

        // Each IP SAN string is passed unchanged with type Ip.
        certSubjectAltNames.addAll(options.getIpSans()
                .stream()
                .map(ip -> CertificateSubjectAlternativeName.builder()
                        .type(CertificateSubjectAlternativeName.Type.Ip)
                        .value(ip).build()).toList());
    }

    /**
     * Current stage with CertificateContentWithPrivateKey is required; the caller rejects
     * public-only bundles.
     */
    private GetCertificateBundleRequest buildGetCertificateBundleRequest(String certificateOcid) {
        GetCertificateBundleRequest certificateRequest = GetCertificateBundleRequest.builder()
                .certificateId(certificateOcid)
                .stage(GetCertificateBundleRequest.Stage.Current)
                .certificateBundleType(GetCertificateBundleRequest.CertificateBundleType.CertificateContentWithPrivateKey)
                .build();

        if (certificateRequest  == null) {
            LOGGER.error("Unable to generate OCI Certificate request!");
        }
        return certificateRequest;
    }

    private GetCertificateRequest buildGetCertificateRequest(String certificateOcid) {
        GetCertificateRequest certificateRequest = GetCertificateRequest.builder()
                .certificateId(certificateOcid)
                .build();

        if (certificateRequest  == null) {
            LOGGER.error("Unable to generate OCI Certificate request!");
        }
        return certificateRequest;
    }


    /**
     * This method fetches the Certificate Authority Key Details.
     *
     * @param authorityOcid The OCI CA OCID
     *                      This CA OCID should be the immediate upper CA that signs certificates
     *                      requested from this client.
     * @return Returns the PEM body corresponding to the CA of the supplied OCID.
     * @throws SecretsManagementException When OCI returns no response or no Certificate Authority bundle.
     */
    protected String getCertificateAuthorityKey(String authorityOcid) {

        // Requests the Current stage of the given CA and returns its certificate PEM, not its
        // chain.
        GetCertificateAuthorityBundleRequest getCertificateAuthorityBundleRequest =GetCertificateAuthorityBundleRequest.builder()
                .certificateAuthorityId(authorityOcid)
                .stage(GetCertificateAuthorityBundleRequest.Stage.Current)
                .build();

        GetCertificateAuthorityBundleResponse response = dataPlaneClient.getCertificateAuthorityBundle(
                getCertificateAuthorityBundleRequest);

        // A null response or missing bundle throws rather than returning null to the caller.
        if (response == null) {
            throw new SecretsManagementException("There was an unexpected problem with the response from OCI.");
        }

        CertificateAuthorityBundle caBundle = response.getCertificateAuthorityBundle();
        if (caBundle == null) {
            throw new SecretsManagementException("The Certificate Authority could not be retrieved from OCI Compartment.");
        }

        // Logs the CA serial number and notAfter before returning.
        LOGGER.info("Certificate Authority with serial #[{}], valid through [{}].",
                caBundle.getSerialNumber(), caBundle.getValidity().getTimeOfValidityNotAfter());

        return caBundle.getCertificatePem();

    }
}
