package com.soldenor.secretsmanagement.vault.oci.acx;

import com.soldenor.secretsmanagement.exceptions.SecretsManagementException;
import com.soldenor.secretsmanagement.model.Credential;
import com.nimbusds.jose.shaded.gson.JsonObject;
import com.nimbusds.jose.shaded.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves secrets from a properties file. Property names are full OCI secret names, e.g.
 * "com.soldenor.db.OCI.credential".
 */
public class MockOciVaultSecretClientImpl implements OciVaultSecretClient {
    private static final Logger LOG = LoggerFactory.getLogger(MockOciVaultSecretClientImpl.class);

    private final Map<String, String> secrets;
    /**
     * Every value of each updated secret name by version number, from 1 for the value it had
     * first; the highest number is the current value. Names never updated have no entry.
     */
    private final Map<String, TreeMap<Long, String>> versions = new HashMap<>();


    public MockOciVaultSecretClientImpl(String secretsFilePath, boolean devmode) {
        LOG.info("Initializing {}", MockOciVaultSecretClientImpl.class);
        // Refuses to build outside devmode before the file is opened.
        if (!devmode) {
            LOG.error("Mock implementation is intended for development only");
            throw new SecretsManagementException("devmode cannot be " + devmode);
        }

        this.secrets = loadProperties(secretsFilePath);
    }

    private Map<String, String> loadProperties(String secretsFilePath) {
        Properties props = new Properties();
        try (InputStream secretsInputStream = getSecretFileInputStream(secretsFilePath)) {
            props.load(secretsInputStream);
            // Property names are unique, so toMap never sees a duplicate key.
            return props.entrySet().stream()
                    .collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue().toString()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public Credential getCredential(String secretPath) {
        String  fullyQualifiedSecretPath = SoldenorSecretsPathUtil.getSecretNameFromPath(secretPath);
        // Looks up "<dotted path>.OCI.credential", e.g. "com/soldenor/db" gives
        // "com.soldenor.db.OCI.credential". The value must be a JSON object. If username or password
        // is missing, a NullPointerException follows.
        String credentialValue = secrets.get(String.join(".", fullyQualifiedSecretPath, "OCI", "credential"));

        if (credentialValue == null) {
            LOG.error("Unable to locate Credentials for {} in mock properties file", fullyQualifiedSecretPath);
            return null;
        }
        JsonObject credentialObject = JsonParser.parseString(credentialValue).getAsJsonObject();
        String username = credentialObject.get("username").getAsString();
        String password = credentialObject.get("password").getAsString();

        return new Credential(username, password);
    }

    @Override
    public String getSecret(String secretName) {
        return secrets.get(secretName);
    }

    @Override
    public Map<String, String> getSecrets(String secretPath) {

        String  fullyQualifiedSecretPath = SoldenorSecretsPathUtil.getSecretNameFromPath(secretPath);
        // As in the real client, only names whose text before ".OCI." is the path (ignoring case)
        // are selected, so "com.soldenor.db" does not select "com.soldenor.dbx". Returned keys keep
        // their full names.
        return secrets.entrySet().stream()
                .filter(entry -> SoldenorSecretsPathUtil.secretNamePrefixMatched(entry.getKey(), fullyQualifiedSecretPath))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }


    @Override
    public String getEncodedB64Secret(String secretName) {
        return secrets.get(secretName);
    }

    @Override
    public String putSecret(String secretName, String secretValue) {
        // replace changes only existing names. For an absent name nothing is stored and null is
        // returned; otherwise the previous value is returned and kept as a version.
        return addVersion(secretName, secrets.replace(secretName, secretValue), secretValue);
    }

    private String addVersion(String secretName, String previousValue, String secretValue) {
        if (previousValue != null) {
            TreeMap<Long, String> named = versions.computeIfAbsent(secretName, k -> new TreeMap<>(Map.of(1L, previousValue)));
            named.put(named.lastKey() + 1, secretValue);
        }
        return previousValue;
    }

    /**
     * The versions before the current one (the deprecated ones), newest first. Removing through
     * this view never drops the current one.
     */
    private NavigableMap<Long, String> earlierVersions(String secretName) {
        TreeMap<Long, String> named = versions.get(secretName);
        return named == null ? new TreeMap<>() : named.headMap(named.lastKey(), false).descendingMap();
    }

    @Override
    public Map<String, String> getSharedSecretVersions(String secretKey) {
        return getSharedSecretVersions(secretKey, OciVaultSecretClientImpl.SECRET_VERSIONS_FETCH_NO);
    }

    @Override
    public Map<String, String> getSharedSecretVersions(String secretKey, int versionNumber) {
        Map<String, String> sharedSecrets = new HashMap<>();
        // As in the real client, the newest versionNumber versions are listed: the current one
        // (null when the name is absent), then earlier ones as "key.prev.<k>", k counting down
        // from versionNumber - 1.
        sharedSecrets.put("key.current", secrets.get(secretKey));
        Iterator<String> earlier = earlierVersions(secretKey).values().iterator();
        for (int k = versionNumber - 1; k > 0 && earlier.hasNext(); k--) {
            sharedSecrets.put("key.prev." + k, earlier.next());
        }
        return sharedSecrets;
    }

    @Override
    public String createSecret(String secretName, String secretValue) {
        // Returns the previous value, kept as a version, or null for a new name.
        return addVersion(secretName, secrets.put(secretName, secretValue), secretValue);
    }

    @Override
    public Long getNextSecretVersionSeqForDeletion(String secretName) {
        // The highest deprecated version, which is always among the 25 newest; 0 when none.
        return earlierVersions(secretName).keySet().stream().findFirst().orElse(0L);
    }

    @Override
    public String scheduleDeleteSecretVersion(String secretName, Long secretVersion) {
        return scheduleDeleteSecretVersion(secretName, secretVersion, OciVaultSecretClientImpl.SECRET_VERSIONS_DELETE_HRS);
    }

    @Override
    public String scheduleDeleteSecretVersion(String secretName, Long secretVersion, int delay) {
        // As in the real client, a delay at or below 24 hours is rejected. Otherwise the version is
        // dropped at once and a request id is returned.
        if (delay <= OciVaultSecretClientImpl.OCI_VERSIONS_DELETE_HRS_LIMIT) {
            throw new SecretsManagementException(String.format("Schedule delete hours %d are less than OCI limit from current time %d ", delay, OciVaultSecretClientImpl.OCI_VERSIONS_DELETE_HRS_LIMIT));
        }
        earlierVersions(secretName).remove(secretVersion);
        return UUID.randomUUID().toString();
    }

    @Override
    public void close() {
        // DO NOTHING
    }

    @Override
    public Long getOldestSecretVersionSeqForDeletion(String secretName) {
        // Only with at least 26 versions: the lowest deprecated one among the 26 newest, the 25th
        // earlier version; else 0.
        return earlierVersions(secretName).keySet().stream().skip(OciVaultSecretClientImpl.SECRET_VERSIONS_FETCH_NO - 1).findFirst().orElse(0L);
    }

    @Override
    public String putSecretWithScheduleDelete(String secretName, String secretValue, boolean recentDeprecateVersion) {
        // The value is updated as in putSecret, then, as in the real client, the newest deprecated
        // version (recentDeprecateVersion) or the oldest one is dropped when there is one.
        putSecret(secretName, secretValue);
        Long versionNumber = recentDeprecateVersion
                ? getNextSecretVersionSeqForDeletion(secretName) : getOldestSecretVersionSeqForDeletion(secretName);
        if (versionNumber > 0) {
            scheduleDeleteSecretVersion(secretName, versionNumber);
        }
        return "";
    }

    private InputStream getSecretFileInputStream(String filePath) throws IOException {
        // Only a leading "~" is expanded, to the user.home system property.
        String sanitizedFilePath = filePath.replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home")));

        // try class path first
        InputStream inStream = MockOciVaultSecretClientImpl.class.getClassLoader().getResourceAsStream(sanitizedFilePath);
        if (inStream != null) {
            return inStream;
        }

        // then try file system
        Path fsPath = Path.of(sanitizedFilePath);
        if (Files.exists(fsPath) && Files.isReadable(fsPath)) {
            return Files.newInputStream(fsPath);
        }

        // not class path, not file system
        throw new IOException("File not found in classpath or filesystem: " + sanitizedFilePath);

    }
}
