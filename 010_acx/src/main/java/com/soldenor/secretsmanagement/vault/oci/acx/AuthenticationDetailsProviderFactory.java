/*
 * Builds an OCI SDK authentication provider, choosing one of four schemes from boolean flags. The
 * order of checks is resource principal first (second overload only), then mounted credential
 * files, then a session-token config profile, and instance principals when no flag is set. For
 * mounted files, getAuthDetails reads one file per AuthenticationFiles constant from the given
 * directory into AuthenticationDetails. authenticationDetailsProvider then passes the fingerprint,
 * key, tenant, user and region code to SimpleAuthenticationDetailsProvider.
 */
package com.soldenor.secretsmanagement.vault.oci.acx;

import com.oracle.bmc.Region;
import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.auth.InstancePrincipalsAuthenticationDetailsProvider;
import com.oracle.bmc.auth.ResourcePrincipalAuthenticationDetailsProvider;
import com.oracle.bmc.auth.SessionTokenAuthenticationDetailsProvider;
import com.oracle.bmc.auth.SimpleAuthenticationDetailsProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationDetailsProviderFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationDetailsProviderFactory.class);
    private static final String INITIALIZING_AUTHENTICATION = "Initialising Authentication {}";

    /**
     * The supplier makes a new stream on each call, so the SDK can read the key more than once.
     * The region code goes through Region.fromRegionCode. Username, region id and tenant name are
     * read from disk but not passed on.
     */
    public BasicAuthenticationDetailsProvider authenticationDetailsProvider(String mspCredentialMountPath) {
        AuthenticationDetails authDetails = getAuthDetails(mspCredentialMountPath);
        Supplier<InputStream> supplierInputStream = () -> new ByteArrayInputStream(authDetails.getKey().getBytes());
        SimpleAuthenticationDetailsProvider.SimpleAuthenticationDetailsProviderBuilder builder = SimpleAuthenticationDetailsProvider.builder()
                .fingerprint(authDetails.getFingerprint())
                .privateKeySupplier(supplierInputStream)
                .tenantId(authDetails.getTenant())
                .userId(authDetails.getUser())
                .region(Region.fromRegionCode(authDetails.getRegionCode()));

        return builder.build();
    }

    /**
     * Each of the eight files must exist under credentialsMountPath. For example, "/mnt/creds"
     * with REGION_CODE reads "/mnt/creds/region-code". The first missing or unreadable file stops
     * the loop, so no partial details are returned.
     */
    AuthenticationDetails getAuthDetails(String credentialsMountPath) {

        AuthenticationDetails.AuthenticationDetailsBuilder builder = AuthenticationDetails.builder();
        AuthenticationFiles.stream().forEach(mspAuthFile -> {
            try {
                // each credential is read from its own file; only trailing newlines are stripped
                String credential = stripCredFormatting(new String(Files.readAllBytes(Paths.get(credentialsMountPath, mspAuthFile.getFileName()))));
                // A new AuthenticationFiles constant with no case here is still read from disk,
                // but its value is dropped.
                switch (mspAuthFile) {
                    case USER -> builder.user(credential);
                    case USER_NAME -> builder.username(credential);
                    case TENANT_NAME -> builder.tenantName(credential);
                    case TENANT -> builder.tenant(credential);
                    case REGION_ID -> builder.regionId(credential);
                    case REGION_CODE -> builder.regionCode(credential);
                    case FINGERPRINT -> builder.fingerprint(credential);
                    case PRIVATE_KEY -> builder.key(credential);
                }
            } catch (IOException e) {
                // forEach takes a lambda that cannot throw checked exceptions, so the IOException
                // is wrapped to reach the caller.
                throw new RuntimeException(e);
            }
        });
        return builder.build();
    }

    private String stripCredFormatting(String credential) {
        // Removes only a run of newlines at the very end, for example "abc\n\n" becomes "abc".
        // Leading and inner text, including spaces, is kept.
        return credential.replaceAll("\\n*$", "");
    }

    /**
     * mspService is checked before devmode, so with both true the mounted files are used.
     * mspCredPollingInSeconds is only logged. profile matters only in devmode.
     */
    public BasicAuthenticationDetailsProvider getObject(
            final String configFilePath,
            final String profile,
            final boolean devmode,
            final boolean mspService,
            final Integer mspCredPollingInSeconds
    ) throws IOException {

        if (mspService) {
            LOGGER.info("Initialising Authentication for mspService {} with refresh interval {}", mspService, mspCredPollingInSeconds);
            LOGGER.info(INITIALIZING_AUTHENTICATION, SimpleAuthenticationDetailsProvider.class);

            // In this branch configFilePath is the directory that holds the credential files, not
            // a config file. A blank path is rejected before any read.
            if (configFilePath == null || configFilePath.trim().isEmpty()) {
                throw new IllegalArgumentException("Config File Path cannot be null");
            }

            return authenticationDetailsProvider(configFilePath);
        } else if (devmode) {

            LOGGER.info(INITIALIZING_AUTHENTICATION, SessionTokenAuthenticationDetailsProvider.class);
            LOGGER.debug("Reading profile:[{}] from Config File:[{}].", profile, configFilePath);
            // Path and profile go straight to the SDK provider; this branch does not check them
            // for null.
            return new SessionTokenAuthenticationDetailsProvider(configFilePath, profile);
        } else {
            LOGGER.info(INITIALIZING_AUTHENTICATION, InstancePrincipalsAuthenticationDetailsProvider.class);
            return InstancePrincipalsAuthenticationDetailsProvider.builder().build();
        }
    }
    /**
     * Adds a resourcePrincipal flag that takes precedence over every other flag. When it is false,
     * the same chain as the first overload follows.
     */
    public BasicAuthenticationDetailsProvider getObject(
            final String configFilePath,
            final String profile,
            final boolean devmode,
            final boolean mspService,
            final Integer mspCredPollingInSeconds,
            final boolean resourcePrincipal
    ) throws IOException {
        // The resource principal provider is returned even when mspService or devmode is also
        // true.
        if (resourcePrincipal) {
            LOGGER.info("Initializing Authentication using Resource Principal");
            return ResourcePrincipalAuthenticationDetailsProvider.builder().build();
        } else if (mspService) {
            LOGGER.info("Initialising Authentication for mspService {} with refresh interval {}", mspService, mspCredPollingInSeconds);
            LOGGER.info(INITIALIZING_AUTHENTICATION, SimpleAuthenticationDetailsProvider.class);

            if (configFilePath == null || configFilePath.trim().isEmpty()) {
                throw new IllegalArgumentException("Config File Path cannot be null");
            }

            return authenticationDetailsProvider(configFilePath);
        } else if (devmode) {

            LOGGER.info(INITIALIZING_AUTHENTICATION, SessionTokenAuthenticationDetailsProvider.class);
            LOGGER.debug("Reading profile:[{}] from Config File:[{}].", profile, configFilePath);
            return new SessionTokenAuthenticationDetailsProvider(configFilePath, profile);
        } else {
            LOGGER.info(INITIALIZING_AUTHENTICATION, InstancePrincipalsAuthenticationDetailsProvider.class);
            return InstancePrincipalsAuthenticationDetailsProvider.builder().build();
        }
    }
}
