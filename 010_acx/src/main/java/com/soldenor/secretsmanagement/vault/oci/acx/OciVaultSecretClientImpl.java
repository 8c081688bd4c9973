/*
 * Reads, writes, creates, lists and retires versions of secrets held in one OCI Vault, through the
 * OCI Secrets and Vaults SDK clients. Each remote operation builds a fresh SecretsClient or
 * VaultsClient from the current provider inside try-with-resources, pinned to the configured
 * region when one is set. Reads look secrets up by name and decode their Base64 content as UTF-8.
 * Writes first resolve the secret id by name and then upload new content.
 * putSecretWithScheduleDelete chains an update, the choice of a deprecated version, a wait for the
 * Active state and a scheduled deletion. The provider field is the only state shared with the
 * optional background credential refresh, and close stops that refresh.
 */
package com.soldenor.secretsmanagement.vault.oci.acx;

import com.soldenor.secretsmanagement.exceptions.SecretsManagementException;
import com.soldenor.secretsmanagement.model.Credential;
import com.soldenor.secretsmanagement.vault.common.SecretsManagementThreadFactory;
import com.nimbusds.jose.shaded.gson.JsonObject;
import com.nimbusds.jose.shaded.gson.JsonParser;
import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.auth.SessionTokenAuthenticationDetailsProvider;
import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.secrets.SecretsClient;
import com.oracle.bmc.secrets.model.Base64SecretBundleContentDetails;
import com.oracle.bmc.secrets.model.SecretBundleContentDetails;
import com.oracle.bmc.secrets.requests.GetSecretBundleByNameRequest;
import com.oracle.bmc.secrets.requests.GetSecretBundleRequest;
import com.oracle.bmc.secrets.responses.GetSecretBundleByNameResponse;
import com.oracle.bmc.secrets.responses.GetSecretBundleResponse;
import com.oracle.bmc.vault.VaultsClient;
import com.oracle.bmc.vault.VaultsWaiters;
import com.oracle.bmc.vault.model.Base64SecretContentDetails;
import com.oracle.bmc.vault.model.CreateSecretDetails;
import com.oracle.bmc.vault.model.ScheduleSecretVersionDeletionDetails;
import com.oracle.bmc.vault.model.Secret;
import com.oracle.bmc.vault.model.SecretContentDetails;
import com.oracle.bmc.vault.model.SecretReuseRule;
import com.oracle.bmc.vault.model.SecretSummary;
import com.oracle.bmc.vault.model.SecretVersionSummary;
import com.oracle.bmc.vault.model.UpdateSecretDetails;
import com.oracle.bmc.vault.requests.CreateSecretRequest;
import com.oracle.bmc.vault.requests.GetSecretRequest;
import com.oracle.bmc.vault.requests.ListSecretVersionsRequest;
import com.oracle.bmc.vault.requests.ListSecretsRequest;
import com.oracle.bmc.vault.requests.ScheduleSecretVersionDeletionRequest;
import com.oracle.bmc.vault.requests.UpdateSecretRequest;
import com.oracle.bmc.vault.responses.CreateSecretResponse;
import com.oracle.bmc.vault.responses.GetSecretResponse;
import com.oracle.bmc.vault.responses.ListSecretVersionsResponse;
import com.oracle.bmc.vault.responses.ListSecretsResponse;
import com.oracle.bmc.vault.responses.ScheduleSecretVersionDeletionResponse;
import com.oracle.bmc.vault.responses.UpdateSecretResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OciVaultSecretClientImpl implements OciVaultSecretClient, AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(OciVaultSecretClientImpl.class);

    /**
     * Default number of newest versions listed when reading shared versions or looking for the
     * most recent deprecated version.
     */
    static final Integer SECRET_VERSIONS_FETCH_NO = 25;
    /**
     * One more than the default fetch count, so 26. getOldestSecretVersionSeqForDeletion only
     * considers deleting when a listing with this limit comes back full, meaning more than 25
     * versions exist.
     */
    private static final Integer MAX_SECRET_VERSIONS_FETCH_NO = SECRET_VERSIONS_FETCH_NO + 1;
    /**
     * Default delay for scheduled version deletion. It must be strictly greater than
     * OCI_VERSIONS_DELETE_HRS_LIMIT, so 25 passes the check against 24.
     */
    static final Integer SECRET_VERSIONS_DELETE_HRS = 25;
    static final Integer OCI_VERSIONS_DELETE_HRS_LIMIT = 24;
    /**
     * Together with INCORRECT_STATE and a message check, identifies the conflict returned when a
     * version is already pending deletion, which scheduleDeleteSecretVersion treats as success.
     */
    private static final Integer ERROR_CODE_409 = 409;
    private static final String INCORRECT_STATE = "IncorrectState";
    /**
     * Default refresh period in seconds for MSP credentials: 86400 seconds is 24 hours.
     */
    private static final Integer MSPCREDPOLLING_IN_SECONDS = 86400;

    private final String vaultOcid;
    private final String compartmentOcid;
    /**
     * Needed only by createSecret, which rejects the call when this is empty. It is set only by
     * the constructors that take a masterKeyId.
     */
    private String masterKeyId;
    /**
     * Volatile because the refresh task replaces it on the executor thread while caller threads
     * read it in buildSecretsClient and buildVaultsClient.
     */
    private volatile BasicAuthenticationDetailsProvider provider;
    /**
     * Null or empty means each client keeps the region that the provider supplies. It is set only
     * by the constructors that take a region.
     */
    private String region;
    /**
     * Assigned only by the resourcePrincipal constructors and false for all others, so
     * putSecretWithScheduleDelete never schedules a deletion through those other constructors.
     */
    private boolean scheduleDeleteVersion; // indicates if deletion should be scheduled
    /**
     * Starts at 1 and numbers the refresh threads by name, for example
     * ocivault-msp-cred-refresh-1.
     */
    private final AtomicInteger threadCount = new AtomicInteger(1);
    /**
     * Stays null unless the constructor was asked for MSP service, which is why close checks it
     * before shutting it down.
     */
    private ScheduledExecutorService credentialRefreshExecutor;

    /**
     * Uses the supplied provider as is. No refresh is scheduled, and region, masterKeyId and
     * scheduleDeleteVersion keep their defaults. Only vaultOcid is validated; an empty
     * compartmentOcid is accepted here and only makes createSecret fail later.
     */
    public OciVaultSecretClientImpl(String vaultOcid, String compartmentOcid, BasicAuthenticationDetailsProvider provider) {
        LOGGER.info("Initializing {}", OciVaultSecretClientImpl.class);
        if (StringUtils.isEmpty(vaultOcid)) {
            throw new IllegalArgumentException("VAULT OCID Cannot be Null.");
        }

        this.vaultOcid = vaultOcid;
        this.compartmentOcid = compartmentOcid;
        this.provider = provider;
    }

    /**
     * Delegates with MSP refresh off and the default 24-hour polling period.
     */
    public OciVaultSecretClientImpl(String vaultOcid, String configFilePath, String profile, boolean devMode, String compartmentOcid) throws IOException {
        this(vaultOcid, configFilePath, profile, devMode, false, MSPCREDPOLLING_IN_SECONDS, compartmentOcid);
    }

    /**
     * Builds the provider from the config file and profile through
     * AuthenticationDetailsProviderFactory. When mspService is true it also starts the periodic
     * reload. The first reload runs only after one full period, so the provider built here serves
     * every call until then.
     */
    public OciVaultSecretClientImpl(String vaultOcid, String configFilePath, String profile, boolean devMode, boolean mspService, Integer mspCredPollingInSeconds, String compartmentOcid) throws IOException {
        LOGGER.info("Initializing {}", OciVaultSecretClientImpl.class);
        if (StringUtils.isEmpty(vaultOcid)) {
            throw new IllegalArgumentException("VAULT OCID Cannot be Null.");
        }

        this.provider = new AuthenticationDetailsProviderFactory().getObject(configFilePath, profile, devMode, mspService, mspCredPollingInSeconds);

        if (mspService) {
            scheduleMspCredentialRefresh(configFilePath, mspCredPollingInSeconds);
        }

        this.vaultOcid = vaultOcid;
        this.compartmentOcid = compartmentOcid;
    }

    /**
     * Same as the five-argument file-based constructor, and adds the master key needed by
     * createSecret.
     */
    public OciVaultSecretClientImpl(String vaultOcid, String configFilePath, String profile, boolean devMode, String compartmentOcid, String masterKeyId) throws IOException {
        this(vaultOcid, configFilePath, profile, devMode, compartmentOcid);
        this.masterKeyId = masterKeyId;
    }

    public OciVaultSecretClientImpl(String vaultOcid, String configFilePath, String profile, boolean devMode, boolean mspService, Integer mspCredPollingInSeconds, String compartmentOcid, String masterKeyId) throws IOException {
        this(vaultOcid, configFilePath, profile, devMode, mspService, mspCredPollingInSeconds, compartmentOcid);
        this.masterKeyId = masterKeyId;
    }

    /**
     * Adds a region that every client built afterwards is set to, overriding the provider's
     * region.
     */
    public OciVaultSecretClientImpl(String vaultOcid, String configFilePath, String profile, boolean devMode, String compartmentOcid, String masterKeyId, String region) throws IOException {
        this(vaultOcid, configFilePath, profile, devMode, compartmentOcid, masterKeyId);
        this.masterKeyId = masterKeyId;
        this.region = region;
    }

    public OciVaultSecretClientImpl(String vaultOcid, String configFilePath, String profile, boolean devMode, boolean mspService, Integer mspCredPollingInSeconds, String compartmentOcid, String masterKeyId, String region) throws IOException {
        this(vaultOcid, configFilePath, profile, devMode, mspService, mspCredPollingInSeconds, compartmentOcid, masterKeyId);
        this.masterKeyId = masterKeyId;
        this.region = region;
    }

    /**
     * Delegates with MSP refresh off and the default period, passing the resourcePrincipal choice
     * and the deletion-scheduling switch through.
     */
    public OciVaultSecretClientImpl(String vaultOcid, String configFilePath, String profile, boolean devMode, String compartmentOcid, boolean resourcePrincipal, boolean scheduleDeleteVersion) throws IOException {
        this(vaultOcid, configFilePath, profile, devMode, false, MSPCREDPOLLING_IN_SECONDS, compartmentOcid, resourcePrincipal, scheduleDeleteVersion);
    }

    /**
     * The only constructor body that stores scheduleDeleteVersion. The resourcePrincipal flag goes
     * to the factory, which chooses how the provider authenticates.
     */
    public OciVaultSecretClientImpl(String vaultOcid, String configFilePath, String profile, boolean devMode, boolean mspService, Integer mspCredPollingInSeconds, String compartmentOcid, boolean resourcePrincipal, boolean scheduleDeleteVersion) throws IOException {
        LOGGER.info("Initializing {}", OciVaultSecretClientImpl.class);
        if (StringUtils.isEmpty(vaultOcid)) {
            throw new IllegalArgumentException("VAULT OCID Cannot be Null.");
        }

        this.provider = new AuthenticationDetailsProviderFactory().getObject(configFilePath, profile, devMode, mspService, mspCredPollingInSeconds, resourcePrincipal);

        if (mspService) {
            scheduleMspCredentialRefresh(configFilePath, mspCredPollingInSeconds);
        }

        this.vaultOcid = vaultOcid;
        this.compartmentOcid = compartmentOcid;
        this.scheduleDeleteVersion = scheduleDeleteVersion;
    }

    /**
     * Creates a one-thread scheduled pool with named threads and runs the reload task at a fixed
     * rate. Both the initial delay and the period equal mspCredPollingInSeconds, so with 86400 the
     * first reload happens one day after construction and then daily.
     */
    private void scheduleMspCredentialRefresh(String configFilePath, Integer mspCredPollingInSeconds) {
        Supplier<String> threadNameSupplier = () -> "ocivault-msp-cred-refresh-%d".formatted(threadCount.getAndIncrement());
        ThreadFactory namedThreadFactory = SecretsManagementThreadFactory.create(threadNameSupplier);
        Runnable refreshTask = createRefreshTask(configFilePath);

        credentialRefreshExecutor = Executors.newScheduledThreadPool(1, namedThreadFactory);
        credentialRefreshExecutor.scheduleAtFixedRate(
                refreshTask,
                mspCredPollingInSeconds,
                mspCredPollingInSeconds,
                TimeUnit.SECONDS
        );
    }

    /**
     * Returns a task that builds a new provider from the config file and swaps it into the
     * volatile field. Clients built after the swap use the new credentials, while a client already
     * built keeps the provider it was created with.
     */
    private Runnable createRefreshTask(String configFilePath) {
        return () -> {
            // Every exception is caught here because an exception escaping a scheduleAtFixedRate
            // task cancels all of its later runs. On failure the previous provider stays in use
            // until the next period.
            try {
                LOGGER.info("Reloading MSP application credentials");
                this.provider = new AuthenticationDetailsProviderFactory().authenticationDetailsProvider(configFilePath);
            } catch (Exception e) {
                LOGGER.error("Failed to reload MSP credentials", e);
            }
        };
    }

    /**
     * Reads the secret named prefix plus ".OCI.credential", for example "db" becomes
     * "db.OCI.credential". It expects a JSON object with string fields username and password, and
     * returns null, with an error log, when the secret is empty or either field is missing or
     * empty. A lookup failure still surfaces as the SecretsManagementException thrown by
     * getSecret.
     */
    @Override
    public Credential getCredential(String credentialKeyOCIPrefix) {
        String credentialOCISecret = credentialKeyOCIPrefix + ".OCI.credential";

        String credentialString = getSecret(credentialOCISecret);
        String username = null;
        String password = null;

        if (!isStringEmpty(credentialString)) {
            // Only reached for non-empty content. A missing field leaves its variable null, and
            // the check below then rejects it.
            JsonObject credentialObject = JsonParser.parseString(credentialString).getAsJsonObject();
            username = credentialObject.has("username") ? credentialObject.get("username").getAsString() : null;
            password = credentialObject.has("password") ? credentialObject.get("password").getAsString() : null;
        }

        if (isStringEmpty(username) || isStringEmpty(password)) {
            LOGGER.error("Unable to locate Credentials for {} in Vault OCI", credentialKeyOCIPrefix);
            return null;
        } else {
            return new Credential(username, password);
        }
    }

    /**
     * Returns the Base64 text exactly as stored, without decoding, or null when the response
     * carries no bundle. The content is cast to the Base64 bundle type, and service errors are
     * logged and wrapped in SecretsManagementException.
     */
    @Override
    public String getEncodedB64Secret(String secretKeyOCIPrefix) {
        if (StringUtils.isEmpty(secretKeyOCIPrefix)) {
            throw new IllegalArgumentException("Secret Name cannot be Null.");
        }

        try {
            SecretBundleContentDetails bundleResponse = getBundleResponse(secretKeyOCIPrefix);

            if(bundleResponse == null) {
                return null;
            }
            Base64SecretBundleContentDetails base64SecretBundleContentDetails =
                    (Base64SecretBundleContentDetails) bundleResponse;

            return base64SecretBundleContentDetails.getContent();
        } catch (BmcException e) {
            LOGGER.warn("Unable to find secret with Name {} at the specified Vault OCID.", secretKeyOCIPrefix);
            throw new SecretsManagementException(e);
        }
    }

    /**
     * Fetches the current version by name and decodes its Base64 content as UTF-8, for example
     * "aGk=" gives "hi". A missing bundle and content that decodes to zero bytes both give null.
     * Service errors are wrapped in SecretsManagementException, unlike the helpers below, which
     * rethrow BmcException unchanged.
     */
    @Override
    public String getSecret(String secretName) {
        if (StringUtils.isEmpty(secretName)) {
            throw new IllegalArgumentException("Secret Name cannot be Null.");
        }

        try {
            SecretBundleContentDetails bundleResponse = getBundleResponse(secretName);

            if (bundleResponse == null) {
                return null;
            }
            Base64SecretBundleContentDetails base64SecretBundleContentDetails =
                    (Base64SecretBundleContentDetails) bundleResponse;

            byte[] secretValueDecoded = Base64.getDecoder().decode(base64SecretBundleContentDetails.getContent());
            if (secretValueDecoded.length < 1) {
                return null;
            }

            return new String(secretValueDecoded, StandardCharsets.UTF_8);
        } catch (BmcException e) {
            LOGGER.warn("Unable to find secret with Name {} at the specified Vault OCID.", secretName);
            throw new SecretsManagementException(e);
        }
    }

    /**
     * One GetSecretBundleByName call against this vault, which by default returns the current
     * version. The client is closed as soon as the call returns. A null response or bundle gives
     * null, and BmcException is logged and rethrown for the public readers to wrap.
     */
    public SecretBundleContentDetails getBundleResponse(String secretName) {
        SecretBundleContentDetails secretBundleContentDetails = null;
        GetSecretBundleByNameRequest getSecretBundleRequest = GetSecretBundleByNameRequest.builder()
                .secretName(secretName)
                .vaultId(vaultOcid)
                .build();

        GetSecretBundleByNameResponse getSecretBundleResponse;
        try (SecretsClient secretsClient = buildSecretsClient()) {
            getSecretBundleResponse = secretsClient.getSecretBundleByName(getSecretBundleRequest);
        } catch (BmcException e) {
            LOGGER.error(e.getMessage());
            throw e;
        }
        if (getSecretBundleResponse != null && (getSecretBundleResponse.getSecretBundle() != null)) {
            return getSecretBundleResponse.getSecretBundle().getSecretBundleContent();
        }

        return secretBundleContentDetails;
    }

    /**
     * Lists the matching names first, then fetches each secret with its own request, so N matches
     * cost N bundle calls plus the listing pages. Secrets whose value is null or empty are left
     * out of the returned SecretMap.
     */
    @Override
    public Map<String, String> getSecrets(String secretNamesOCIPrefix) {
        Map<String,String> secrets = new SecretMap();
        List<String> secretNames = getSecretNamesFromPrefix(secretNamesOCIPrefix);

        for (String secretName : secretNames) {
            String secretValue = getSecret(secretName);

            if (!isStringEmpty(secretValue)) {
                secrets.put(secretName, secretValue);
            }
        }
        return secrets;
    }

    /**
     * Lists the secrets in this vault and compartment, newest first, and keeps each name accepted
     * by the shared prefix matcher. Iteration stays inside the try block because the paginator
     * fetches later pages through the same client while it is iterated.
     */
    public List<String> getSecretNamesFromPrefix(String secretNamesOCIPrefix) {
        List<String> secretNames = new ArrayList<>();

        ListSecretsRequest listSecretsRequest = ListSecretsRequest.builder()
                .vaultId(vaultOcid)
                .compartmentId(compartmentOcid)
                .sortOrder(ListSecretsRequest.SortOrder.Desc)
                .build();

        try (VaultsClient vaultsClient = buildVaultsClient()) {
            Iterable<ListSecretsResponse> listSecretsResponseIterator =
                    vaultsClient.getPaginators().listSecretsResponseIterator(listSecretsRequest);

            if (listSecretsResponseIterator != null) {
                for (ListSecretsResponse response : listSecretsResponseIterator) {
                    for (SecretSummary item : response.getItems()) {
                        if (SoldenorSecretsPathUtil.secretNamePrefixMatched(item.getSecretName(), secretNamesOCIPrefix)) {
                            secretNames.add(item.getSecretName());
                        }
                    }
                }
            }
        } catch (BmcException e) {
            LOGGER.error(e.getMessage());
            throw e;
        }

        return secretNames;
    }

    /**
     * Resolves the id by name, Base64-encodes the UTF-8 bytes of the value and sends it as new
     * secret content, with rotationConfig passed as null. Returns the updated Secret, or null when
     * the response is null. BmcException is logged and rethrown unwrapped.
     */
    public Secret updateSecret(String secretName, String secretValue) {
        String secretId;
        Secret secret = null;
        UpdateSecretRequest updateSecretRequest;

        secretId = getSecretId(secretName);

        Base64SecretContentDetails base64SecretContentDetails = Base64SecretContentDetails.builder()
                .content(new String(Base64.getEncoder().encode(secretValue.getBytes(StandardCharsets.UTF_8))))
                .build();

        UpdateSecretDetails updateSecretDetails = UpdateSecretDetails.builder()
                .secretContent(base64SecretContentDetails)
                .rotationConfig(null)
                .build();


        updateSecretRequest = UpdateSecretRequest.builder()
                .updateSecretDetails(updateSecretDetails)
                .secretId(secretId)
                .build();

        UpdateSecretResponse updateSecretResponse;
        try (VaultsClient vaultsClient = buildVaultsClient();) {
            updateSecretResponse = vaultsClient.updateSecret(updateSecretRequest);
        } catch (BmcException e) {
            LOGGER.error(e.getMessage());
            throw e;
        }
        if (updateSecretResponse != null) {
            secret = updateSecretResponse.getSecret();
        }

        return secret;
    }

    /**
     * Makes the same by-name bundle lookup as getBundleResponse, but keeps only the secret id. The
     * update, version-listing and deletion paths each call it first, which costs one extra bundle
     * fetch per call.
     */
    public String getSecretId(String secretName) {
        String secretId = null;
        GetSecretBundleByNameRequest getSecretBundleRequest = GetSecretBundleByNameRequest.builder()
                .secretName(secretName)
                .vaultId(vaultOcid)
                .build();

        GetSecretBundleByNameResponse getSecretBundleResponse;
        try (SecretsClient secretsClient = buildSecretsClient()) {
            getSecretBundleResponse = secretsClient.getSecretBundleByName(getSecretBundleRequest);
        } catch (BmcException e) {
            LOGGER.error(e.getMessage());
            throw e;
        }
        if (getSecretBundleResponse != null && (getSecretBundleResponse.getSecretBundle() != null)) {
            secretId = getSecretBundleResponse.getSecretBundle().getSecretId();
        }

        return secretId;
    }

    /**
     * Updates an existing secret only and does not create one. It returns the secret id taken from
     * the update response.
     */
    @Override
    public String putSecret(String secretKey, String secretValue) {
        Secret secret = updateSecret(secretKey, secretValue);
        return secret.getId();
    }

    /**
     * Uses the default of 25 newest versions.
     */
    @Override
    public Map<String, String> getSharedSecretVersions(String secretKey) {
        return getSharedSecretVersions(secretKey, SECRET_VERSIONS_FETCH_NO);
    }

    /**
     * Lists up to numberOfVersions versions, newest first, and fetches each version's value with
     * its own request, including versions that are then skipped. The current version is stored as
     * key.current. Previous and Deprecated versions get key.prev.N with N counting down from
     * numberOfVersions minus 1; for example, with 25, versions 29 Previous and 28 Deprecated
     * become key.prev.24 and key.prev.23. Versions in other stages take no index.
     */
    @Override
    public Map<String, String> getSharedSecretVersions(String secretKey, int numberOfVersions) {
        Map<String, String> secretsVersion = new HashMap<>();

        String secretId = getSecretId(secretKey);

        ListSecretVersionsRequest listSecretVersionsRequest = ListSecretVersionsRequest.builder()
                .secretId(secretId)
                .limit(numberOfVersions)
                .sortOrder(ListSecretVersionsRequest.SortOrder.Desc)
                .build();

        int sharedsecretversion = numberOfVersions;
        try (VaultsClient vaultsClient = buildVaultsClient()) {
            ListSecretVersionsResponse listSecretVersionsResponse = vaultsClient.listSecretVersions(listSecretVersionsRequest);
            if (listSecretVersionsResponse != null) {
                List<SecretVersionSummary> items = listSecretVersionsResponse.getItems();

                for (SecretVersionSummary item : items) {
                    String secretValue = getSecretByVersion(secretId, item.getVersionNumber());
                    if (item.getStages().contains(SecretVersionSummary.Stages.Current)) {
                        secretsVersion.put( "key.current", secretValue);
                    } else if (item.getStages().contains(SecretVersionSummary.Stages.Previous)
                            || item.getStages().contains(SecretVersionSummary.Stages.Deprecated)) {
                        sharedsecretversion = sharedsecretversion - 1;
                        secretsVersion.put("key.prev."+ sharedsecretversion, secretValue);
                        LOGGER.debug("Shared secrets key version {} : OCI key version {}", sharedsecretversion, item.getVersionNumber());
                    } else {
                        continue;
                    }
                }
            }
        } catch (BmcException e) {
            LOGGER.error(e.getMessage());
            throw e;
        }
        LOGGER.debug("Shared Secret Versions: {}", secretsVersion.keySet());
        return secretsVersion;
    }

    /**
     * Fetches one exact version by secret id and version number, then decodes it as UTF-8. Content
     * that decodes to zero bytes gives null, and BmcException is logged and rethrown.
     */
    public String getSecretByVersion(String secretId, Long versionNumber) {
        String secret = null;
        GetSecretBundleRequest getSecretBundleRequest = GetSecretBundleRequest.builder()
                .secretId(secretId)
                .versionNumber(versionNumber)
                .build();

        GetSecretBundleResponse getSecretBundleResponse;
        try (SecretsClient secretsClient = buildSecretsClient()) {
            getSecretBundleResponse = secretsClient.getSecretBundle(getSecretBundleRequest);
        } catch (BmcException e) {
            LOGGER.error(e.getMessage());
            throw e;
        }
        if (getSecretBundleResponse != null) {
            SecretBundleContentDetails secretBundleContentDetails = getSecretBundleResponse.getSecretBundle().getSecretBundleContent();
            Base64SecretBundleContentDetails base64SecretBundleContentDetails =
                    (Base64SecretBundleContentDetails) secretBundleContentDetails;

            byte[] secretValueDecoded = Base64.getDecoder().decode(base64SecretBundleContentDetails.getContent());

            if(secretValueDecoded.length > 0) {
                secret = new String(secretValueDecoded, StandardCharsets.UTF_8);
            }
        }

        return secret;
    }

    /**
     * Protected so that subclasses can change what counts as empty in getCredential and
     * getSecrets.
     */
    protected boolean isStringEmpty(String value) {
        return StringUtils.isEmpty(value);
    }

    /**
     * Plain HashMap subtype used as the concrete result type of getSecrets.
     */
    public static class SecretMap extends HashMap<String, String> {}

    /**
     * Fails with IllegalArgumentException before any remote call unless both compartmentOcid and
     * masterKeyId are set. It then creates the secret in this vault with Current-stage Base64
     * content and a reuse rule that has isEnforcedOnDeletedSecretVersions set to false. It returns
     * the new id. A response without a secret, or any BmcException, ends as
     * SecretsManagementException.
     */
    @Override
    public String createSecret(String key, String value) {
        if ( (StringUtils.isEmpty(compartmentOcid)) || (StringUtils.isEmpty(masterKeyId)) ) {
            throw new IllegalArgumentException("Missing required parameters to create a Secret.");
        } else {
            try (VaultsClient vaultsClient = buildVaultsClient()) {
                CreateSecretDetails createSecretDetails = CreateSecretDetails.builder()
                        .compartmentId(compartmentOcid)
                        .keyId(masterKeyId)
                        .secretContent(Base64SecretContentDetails.builder()
                                .content(Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)))
                                .stage(SecretContentDetails.Stage.Current)
                                .build())
                        .secretName(key)
                        .secretRules(new ArrayList<>(Arrays.asList(SecretReuseRule.builder().isEnforcedOnDeletedSecretVersions(false).build())))
                        .vaultId(vaultOcid)
                        .build();

                CreateSecretRequest createSecretRequest = CreateSecretRequest.builder()
                        .createSecretDetails(createSecretDetails)
                        .build();

                CreateSecretResponse response = vaultsClient.createSecret(createSecretRequest);
                if(response != null && (response.getSecret() != null)) {
                    return response.getSecret().getId();
                } else {
                    throw new SecretsManagementException(String.format("Unable to create a secret with Name %s at the specified Vault OCID", key));
                }
            } catch (BmcException e) {
                LOGGER.error(e.getMessage());
                throw new SecretsManagementException(e);
            }
        }
    }

    /**
    * Retrieves the next secret version number in sequence for deletion by identifying
    * the most recent version with a 'DEPRECATED' stage. If no such version is found,
    * returns 0 to indicate no deletable version
    */
    @Override
    public Long getNextSecretVersionSeqForDeletion(String secretName) {

        // Starts at 0 so that the greater-than comparison keeps the highest deprecated number; for
        // example, 13 Current, 12 Deprecated and 10 Deprecated give 12. Only the 25 newest
        // versions are inspected.
        Long secretsVersionNumber = 0L;
        LOGGER.info("Getting the next secret version sequence number for deletion secret {}", secretName);
        String secretId = getSecretId(secretName);

        ListSecretVersionsRequest listSecretVersionsRequest = ListSecretVersionsRequest.builder()
                .secretId(secretId)
                .limit(SECRET_VERSIONS_FETCH_NO)
                .sortOrder(ListSecretVersionsRequest.SortOrder.Desc)
                .build();

        try (VaultsClient vaultsClient = buildVaultsClient()) {
            ListSecretVersionsResponse listSecretVersionsResponse = vaultsClient.listSecretVersions(listSecretVersionsRequest);
            if (listSecretVersionsResponse != null) {
                List<SecretVersionSummary> items = listSecretVersionsResponse.getItems();
                LOGGER.info("Secret Name: {}", secretName);
                for (SecretVersionSummary item : items) {
                    LOGGER.info("Version Number: {}, Stages: {}",
                            item.getVersionNumber(),
                            item.getStages());
                    if(item.getStages().contains(SecretVersionSummary.Stages.Deprecated)
                        && (item.getVersionNumber().compareTo(secretsVersionNumber) > 0)
                    ) {
                        secretsVersionNumber = item.getVersionNumber();
                    }
                }
            }
        } catch (BmcException e) {
            LOGGER.error(e.getMessage());
            throw e;
        }

        return secretsVersionNumber;
    }

    /**
     * Uses the default delay of 25 hours, which is the smallest whole number that passes the limit
     * check.
     */
    @Override
    public String scheduleDeleteSecretVersion(String secretName, Long versionNumber) {
        return scheduleDeleteSecretVersion(secretName, versionNumber, SECRET_VERSIONS_DELETE_HRS);
    }

    @Override
    public String scheduleDeleteSecretVersion(String secretName, Long versionNumber, int deleteAfterHrs) {

        // The delay must be strictly greater than 24 hours, so 24 is rejected and 25 is accepted.
        // The check runs before any remote call.
        if (deleteAfterHrs <= OCI_VERSIONS_DELETE_HRS_LIMIT) {
            throw new SecretsManagementException(String.format("Schedule delete hours %d are less than OCI limit from current time %d ", deleteAfterHrs, OCI_VERSIONS_DELETE_HRS_LIMIT));
        }
        String secretId = getSecretId(secretName);

        try (VaultsClient vaultsClient = buildVaultsClient()) {
            ScheduleSecretVersionDeletionDetails scheduleSecretVersionDeletionDetails
                    = ScheduleSecretVersionDeletionDetails.builder()
                    .timeOfDeletion(DateUtils.addHours(Date.from(Instant.now()), deleteAfterHrs))
                    .build();

            ScheduleSecretVersionDeletionRequest scheduleSecretVersionDeletionRequest
                    = ScheduleSecretVersionDeletionRequest.builder()
                    .secretId(secretId)
                    .secretVersionNumber(versionNumber)
                    .scheduleSecretVersionDeletionDetails(scheduleSecretVersionDeletionDetails)
                    .build();

            ScheduleSecretVersionDeletionResponse response = vaultsClient.scheduleSecretVersionDeletion(scheduleSecretVersionDeletionRequest);
            LOGGER.info("response: {}", response.toString());
            return response.getOpcRequestId();
        } catch (BmcException e) {
            // A 409 IncorrectState error whose message says "already in deletion status" is
            // treated as success and returns that error's request id, so repeating the call for
            // the same version does not fail. Every other service error is logged and wrapped.
            if ((e.getStatusCode() == ERROR_CODE_409)
                    && e.getServiceCode().equalsIgnoreCase(INCORRECT_STATE)
                    && e.getMessage().contains("already in deletion status")
            ) {
                LOGGER.info("Secret key: {}'s version number {} is already scheduled for deletion", secretName, versionNumber);
                return e.getOpcRequestId();
            }

            LOGGER.error(e.getMessage());
            throw new SecretsManagementException(e);
        }
    }

    /**
     * shutdownNow interrupts a reload in progress and stops later ones. The provider is closed
     * only when it is a session-token provider; other provider types are left as they are.
     */
    @Override
    public void close() {
        if (credentialRefreshExecutor != null) {
            credentialRefreshExecutor.shutdownNow();
        }
        if (provider instanceof SessionTokenAuthenticationDetailsProvider) {
            ((SessionTokenAuthenticationDetailsProvider) provider).close();
        }
    }

     /**
     * Retrieves the lowest deprecated secret version sequence for deletion only if:
     * - There are at least 'MAX_SECRET_VERSIONS_FETCH_NO' versions for the secret
     * - At least one version is in 'DEPRECATED' stage
     * - Ensures no active 'CURRENT' version is targeted for deletion
     * Otherwise returns 0.
     */
    @Override
    public Long getOldestSecretVersionSeqForDeletion(String secretName) {
        // Long.MAX_VALUE marks that no deprecated version was seen, and it is turned into 0 on
        // return.
        Long minDeprecatedVersion = Long.MAX_VALUE;
        String secretId = getSecretId(secretName);

        ListSecretVersionsRequest listSecretVersionsRequest = ListSecretVersionsRequest.builder()
                .secretId(secretId)
                .limit(MAX_SECRET_VERSIONS_FETCH_NO)
                .sortOrder(ListSecretVersionsRequest.SortOrder.Desc)
                .build();

        try (VaultsClient vaultsClient = buildVaultsClient()) {
            ListSecretVersionsResponse listSecretVersionsResponse = vaultsClient.listSecretVersions(listSecretVersionsRequest);
            if (listSecretVersionsResponse != null) {
                List<SecretVersionSummary> items = listSecretVersionsResponse.getItems();

                // With the limit at 26, a shorter list means at most 25 versions exist, so 0 is
                // returned and nothing is deleted. For example, 26 versions with Deprecated
                // numbers 3 to 24 give 3.
                if(items.size() < MAX_SECRET_VERSIONS_FETCH_NO) {
                    LOGGER.info("Skipping deletion: only {} versions exist for '{}', within 25-version retention policy.", items.size(), secretName);
                    return 0L;
                }

                for (SecretVersionSummary item : items) {
                    if (item.getStages().contains(SecretVersionSummary.Stages.Deprecated)) {
                        Long verNum = item.getVersionNumber();
                        // Null version numbers are skipped so that the comparison cannot fail on
                        // unboxing.
                        if( (verNum != null) && (verNum < minDeprecatedVersion) ) {
                            minDeprecatedVersion = verNum;
                        }
                    }
                }
            }
        } catch (BmcException e) {
            LOGGER.error(e.getMessage());
            throw e;
        }

        return minDeprecatedVersion == Long.MAX_VALUE ? 0L : minDeprecatedVersion;
    }

    /**
     * Order matters: update, choose a deprecated version (the most recent one when
     * recentDeprecateVersion is true, otherwise the oldest), wait until the secret is Active, then
     * schedule the deletion. Scheduling only happens when the version is above 0 and
     * scheduleDeleteVersion is true. The version is chosen after the update, so it reflects the
     * stages the update produced.
     */
    @Override
    public String putSecretWithScheduleDelete(String secretKey, String secretValue, boolean recentDeprecateVersion ) {
        if (StringUtils.isEmpty(secretKey)) {
            throw new IllegalArgumentException("Secret Key cannot be Null.");
        }
        Secret secret = updateSecret(secretKey, secretValue);
        // A null update response ends the call with a RuntimeException before any version lookup.
        if (secret == null) {
            LOGGER.error("updateSecret returned null for secretKey: {}", secretKey);
            throw new RuntimeException("updateSecret returned null");
        }
        String secretName = secret.getSecretName();
        Long versionNumber = 0L;

        if (recentDeprecateVersion) {
            versionNumber = getNextSecretVersionSeqForDeletion(secretName);
            LOGGER.info("Next secret version (recentDeprecateVersion) sequence for deletion: {}", versionNumber);
        } else {
            versionNumber = getOldestSecretVersionSeqForDeletion(secretName);
            LOGGER.info("Oldest secret version sequence for deletion: {}", versionNumber);
        }
        // Resolves the id again by the name that the update response returned.
        String secretId = getSecretId(secretName);
        // This is the state from the update response and is only logged; the waiter below is what
        // decides readiness.
        Secret.LifecycleState waitstate = secret.getLifecycleState();
        LOGGER.info("checking if the secret lifecycle state   after rotation is complete before wait.::: {}", waitstate != null ? waitstate.getValue() : "Life cycle state is null");

        try (VaultsClient vaultsClient = buildVaultsClient()) {
            VaultsWaiters waiters = vaultsClient.getWaiters();
            // Polls GetSecret through the SDK waiter until the state is Active, blocking this
            // thread. The secret it returns replaces the update result and supplies the id
            // returned at the end.
            secret = waiters.forSecret(GetSecretRequest.builder()
                            .secretId(secretId)
                            .build(),
                    Secret.LifecycleState.Active)
                    .execute()
                    .getSecret();

            Secret.LifecycleState life_cycle_state = secret.getLifecycleState();
            if (life_cycle_state != null) {
                LOGGER.info("Secret {} is updated with version number {} and secret life cycle state {}",
                        secret.getSecretName(),
                        secret.getCurrentVersionNumber(),
                        life_cycle_state.getValue());
            } else {
                LOGGER.info("Secret {} is updated with version number {}. Lifecycle state is null.",
                        secret.getSecretName(),
                        secret.getCurrentVersionNumber());
            }

            // Reached only when a version was chosen and deletion scheduling is on; otherwise the
            // warning below is logged, including when a version was found but scheduling is off.
            if (versionNumber > 0 && scheduleDeleteVersion) {
                // Log rotation status for debugging
                Secret.RotationStatus deleteAttemptStatus = secret.getRotationStatus();
                LOGGER.info("Current rotation status: {}", deleteAttemptStatus);

                LOGGER.info("secret {} is ready.", secretId);
                try {
                    LOGGER.info("Scheduling deletion for version {} of secret '{}'.", versionNumber, secretName);
                    // A SecretsManagementException from scheduling does not fail this method. It
                    // is logged as a warning only when its message mentions that rotation is in
                    // progress, and the secret id is still returned.
                    String opcRequestId = scheduleDeleteSecretVersion(secretName, versionNumber);
                    LOGGER.info("opcRequestId for scheduleDeleteSecretVersion: {}", opcRequestId);
                } catch (SecretsManagementException e) {
                    if (e.getMessage() != null && e.getMessage().toLowerCase().contains("rotation is in progress")) {
                        LOGGER.warn("OCI Vault rejected version deletion for '{}', version {}: rotation is in progress. Please retry after rotation finishes. Exception:", secretName, versionNumber, e);
                    }
                }
            } else {
                LOGGER.warn("No valid version number found for secret '{}'. No deletion scheduled.", secretName);
            }
        } catch (Exception e) {
            // Any failure in this block, including a failed or interrupted wait, is logged and
            // rethrown wrapped in RuntimeException.
            LOGGER.error("Error waiting for secret '{}' to become ACTIVE.", secretId, e);
            throw new RuntimeException(e);
        }
        return secret.getId();
    }

    /**
     * Builds a new client on every call from the provider held at that moment, so a refreshed
     * provider takes effect on the next operation. Callers own the client and close it through
     * try-with-resources.
     */
    public SecretsClient buildSecretsClient() {
        SecretsClient secretsClient = SecretsClient.builder().build(provider);
        // an explicitly configured region overrides the provider's region
        if (!StringUtils.isEmpty(region)) {
            secretsClient.setRegion(region);
        }
        return secretsClient;
    }

    /**
     * Works the same way as buildSecretsClient, but builds the Vaults management client used for
     * listing, updating, creating and deleting.
     */
    public VaultsClient buildVaultsClient() {
        VaultsClient vaultsClient = VaultsClient.builder().build(provider);

        // an explicitly configured region overrides the provider's region
        if (!StringUtils.isEmpty(region)) {
            vaultsClient.setRegion(region);
        }
        return vaultsClient;
    }

}
