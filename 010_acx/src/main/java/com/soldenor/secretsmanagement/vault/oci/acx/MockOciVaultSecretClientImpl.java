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
import java.util.Map;
import java.util.Properties;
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
        // This is a raw prefix match, so "com.soldenor.db" also selects keys under "com.soldenor.dbx".
        // Returned keys keep their full names.
        return secrets.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(fullyQualifiedSecretPath))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }


    @Override
    public String getEncodedB64Secret(String secretName) {
        return secrets.get(secretName);
    }

    @Override
    public String putSecret(String secretName, String secretValue) {
        // replace changes only existing names. For an absent name nothing is stored and null is
        // returned; otherwise the previous value is returned.
        return secrets.replace(secretName, secretValue);
    }

    @Override
    public Map<String, String> getSharedSecretVersions(String secretKey) {
        Map<String, String> sharedSecrets = new HashMap<>();
        // The version is ignored: there is always exactly one "key.current" entry, whose value is
        // null when the name is absent.
        sharedSecrets.put("key.current", secrets.get(secretKey));
        return sharedSecrets;
    }

    @Override
    public Map<String, String> getSharedSecretVersions(String secretKey, int versionNumber) {
        Map<String, String> sharedSecrets = new HashMap<>();
        sharedSecrets.put("key.current", secrets.get(secretKey));
        return sharedSecrets;
    }

    @Override
    public String createSecret(String secretName, String secretValue) {
        // Returns the previous value, or null for a new name.
        return secrets.put(secretName, secretValue);
    }

    @Override
    public Long getNextSecretVersionSeqForDeletion(String secretName) {
        return 0L;
    }

    @Override
    public String scheduleDeleteSecretVersion(String secretName, Long secretVersion) {
        return "";
    }

    @Override
    public String scheduleDeleteSecretVersion(String secretName, Long secretVersion, int delay) {
        return "";
    }

    @Override
    public void close() {
        // DO NOTHING
    }

    @Override
    public Long getOldestSecretVersionSeqForDeletion(String secretName) {
        return 0L;
    }

    @Override
    public String putSecretWithScheduleDelete(String secretName, String secretValue, boolean scheduleDelete) {
        // The value is updated as in putSecret; the mock keeps no versions, so there is none to delete.
        secrets.replace(secretName, secretValue);
        return "";
    }

    private InputStream getSecretFileInputStream(String filePath) throws IOException {
        // Only a leading "~" is expanded, to the user.home system property.
        String sanitizedFilePath = filePath.replaceFirst("^~", System.getProperty("user.home"));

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
