package com.soldenor.secretsmanagement.vault.oci.acx;

import com.soldenor.secretsmanagement.api.CredentialProvider;
import com.soldenor.secretsmanagement.api.SecretConsumer;
import com.soldenor.secretsmanagement.api.SecretProvider;
import com.soldenor.secretsmanagement.api.SecretRemover;
import com.soldenor.secretsmanagement.api.SecretsConsumer;
import com.soldenor.secretsmanagement.api.SecretsProvider;
import com.soldenor.secretsmanagement.vault.common.SecretsFactory;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class acts a factory to build classes to aid specified functions.
 */
public class OciVaultSecretFactory implements SecretsFactory {

    /**
     * Every builder shares the single client given here. Each path-based builder prefixes the path
     * with ociEnvPrefix through SoldenorSecretsPathUtil.getPath.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(OciVaultSecretFactory.class);
    private static final String PROVIDER_CLASS_LOG_MSG = "Building provider class {}.";
    private static final String CONSUMER_CLASS_LOG_MSG = "Building consumer class {}.";
    public static final String EMPTY_SECRET_PATH_MSG = "Secret path cannot be empty";
    public static final String EMPTY_CREDENTIAL_PATH_MSG = "Secret path cannot be empty";
    public static final String EMPTY_COLLECTION_MSG = "Secret keys collection cannot be empty.";
    private final OciVaultSecretClient client;
    private final String ociEnvPrefix;

    /**
     * Instantiates Factory class.
     *
     * @param client A supplied client for realising the interface.
     * @param ociEnvPrefix Environment prefix prepended to secret paths.
     */
    public OciVaultSecretFactory(OciVaultSecretClient client, String ociEnvPrefix) {
        LOGGER.debug("Initialising {}", OciVaultSecretFactory.class);
        // The client is required here once, so the builders never see a null client. ociEnvPrefix
        // is not checked and is passed as is to getPath.
        this.client = Objects.requireNonNull(client, "Client must not be null");
        this.ociEnvPrefix = ociEnvPrefix;
    }

    /**
     * Builds the corresponding secret provider implementation
     * using supplied secret path.
     *
     * @param secretPath Secret path.
     * @return Built secret provider implementation for generic secrets.
     */
    @Override
    public SecretsProvider buildSecretsProvider(String secretPath) {
        // Null and "" are rejected with a plain RuntimeException before anything is built. A
        // whitespace-only path passes.
        if (StringUtils.isEmpty(secretPath)) {
            LOGGER.error(EMPTY_SECRET_PATH_MSG);
            throw new RuntimeException(EMPTY_SECRET_PATH_MSG);
        }

        LOGGER.info("Building Provider for path");
        LOGGER.info(PROVIDER_CLASS_LOG_MSG, OciVaultSecretsProvider.class);
        // Callers pass paths without the environment prefix; it is added here.
        return new OciVaultSecretsProvider(client, SoldenorSecretsPathUtil.getPath(this.ociEnvPrefix, secretPath));
    }

    /**
     * Builds the corresponding secret provider implementation
     * using supplied secret path.
     *
     * @param secretPath Secret path.
     * @param secretKey  Secret key.
     * @return Built secret provider implementation for single secrets.
     */
    public SecretProvider buildSecretProvider(String secretPath, String secretKey) {
        if (StringUtils.isEmpty(secretPath)) {
            LOGGER.error(EMPTY_SECRET_PATH_MSG);
            throw new RuntimeException(EMPTY_SECRET_PATH_MSG);
        }
        LOGGER.info("Building Provider for single secret.");
        LOGGER.debug(PROVIDER_CLASS_LOG_MSG, OciVaultSecretProvider.class);
        // Only the path is checked; secretKey may be null or empty.
        return new OciVaultSecretProvider(client, SoldenorSecretsPathUtil.getPath(this.ociEnvPrefix, secretPath), secretKey);
    }


    /**
     * Builds the corresponding secret consumer implementation
     * using supplied secret path.
     *
     * @param secretPath Secret path.
     * @return Built secret consumer implementation for single secrets.
     */

    public SecretConsumer buildSecretConsumer(String secretPath) {
        if (StringUtils.isEmpty(secretPath)) {
            LOGGER.error(EMPTY_SECRET_PATH_MSG);
            throw new RuntimeException(EMPTY_SECRET_PATH_MSG);
        }

        LOGGER.debug(CONSUMER_CLASS_LOG_MSG, OciVaultSecretConsumer.class);
        return new OciVaultSecretConsumer(client, SoldenorSecretsPathUtil.getPath(this.ociEnvPrefix, secretPath));
    }

    /**
     * Returns a static credential provider; dynamic credentials are not supported,
     * so isDynamic only triggers a warning.
     *
     * @param credentialPath Credential path.
     * @param isDynamic      Whether dynamic credentials were requested.
     * @return Built credential provider implementation for Static secrets
     */
    public CredentialProvider buildCredentialProvider(String credentialPath, boolean isDynamic) {
        if(StringUtils.isEmpty(credentialPath)){
           LOGGER.error(EMPTY_CREDENTIAL_PATH_MSG);
           throw new RuntimeException(EMPTY_CREDENTIAL_PATH_MSG);
        }

        // The flag only logs. The result is always a static provider.
        if(isDynamic){
            LOGGER.warn("Dynamic Credentials flag is ON, but OCI Vault does not currently support it.");
        }
        LOGGER.debug(PROVIDER_CLASS_LOG_MSG, StaticVaultCredentialProvider.class);
        return new StaticVaultCredentialProvider(client, SoldenorSecretsPathUtil.getPath(this.ociEnvPrefix, credentialPath));
    }

    public CredentialProvider buildCredentialProvider(String credentialPath) {
        // Defaults isDynamic to false, so no warning is logged.
        return this.buildCredentialProvider(credentialPath,false);
    }

    /**
     * Returns an appropriate implementation to manage the supplied
     * secret key in the wider context of overall application specific deployment
     * environment.
     *
     * @param secretKeys to be used in implementation.
     * @return Secret consumer implementation.
     */
    @Override
    public SecretsConsumer buildSecretsConsumer(String secretKeys) {
        // secretKeys is only tested for emptiness. It is not passed on, and the consumer is built
        // from the client alone, with no prefix.
        if(StringUtils.isEmpty(secretKeys)){
            LOGGER.error(EMPTY_COLLECTION_MSG);
            throw new RuntimeException(EMPTY_COLLECTION_MSG);
        }
        LOGGER.debug(CONSUMER_CLASS_LOG_MSG, OciVaultSecretsConsumer.class);
        return new OciVaultSecretsConsumer(client);
    }

    @Override
    public SecretRemover buildSecretRemover(String secretPath) {
        if(StringUtils.isEmpty(secretPath)){
            LOGGER.error(EMPTY_SECRET_PATH_MSG);
            throw new RuntimeException(EMPTY_SECRET_PATH_MSG);
        }
        LOGGER.debug(CONSUMER_CLASS_LOG_MSG, OciVaultSecretRemover.class);
        // Gets the prefixed path the same way as the providers and the consumer, so it addresses
        // the same secret names.
        return new OciVaultSecretRemover(client, SoldenorSecretsPathUtil.getPath(this.ociEnvPrefix, secretPath));
    }


}
