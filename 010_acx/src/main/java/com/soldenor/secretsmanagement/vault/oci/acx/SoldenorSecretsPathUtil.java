package com.soldenor.secretsmanagement.vault.oci.acx;

import org.apache.commons.lang3.StringUtils;

import java.util.regex.Pattern;

public class SoldenorSecretsPathUtil {
    /**
     * The dotted form of the separator between a secret's path and its key name, e.g.
     * "com.soldenor.mi.mq.message.consumer.OCI.password".
     */
    public static final String PATH_KEY_DELIMITER = ".OCI.";

    public static final char VAULT_PATH_DELIMITER = '/';
    public static final char OCI_PATH_DELIMITER = '.';

    /**
     * Converts the slash path to dots, drops the key from the name, and compares ignoring case.
     * For example, "com.soldenor.mq.OCI.password" matches "com/soldenor/mq".
     */
    public static boolean secretNamesMatchesPath(String secretName, String secretPath) {
        String pathInOciFormat = getSecretNameFromPath(secretPath);
        String secretNameWithoutKey = getSecretPath(secretName);
        return secretNameWithoutKey.equalsIgnoreCase(pathInOciFormat);
    }

    /**
     * Returns the text before the separator, or the whole name when there is no separator. For
     * non-null input it never returns null, because a key name exists only when the separator
     * does.
     */
    public static String getSecretPath(String secretName) {
        String secretPath = null;

        String secretNameKey = getSecretKeyName(secretName);
        if (secretNameKey != null) {
            if (secretName.contains(PATH_KEY_DELIMITER)) {
                //Get the secret path from the secret full name i.e. com.soldenor.mi.mq.message.consumer.OCI.mq.username
                String pathKeyString[] = secretName.split(Pattern.quote(PATH_KEY_DELIMITER));
                secretPath = pathKeyString[0];
            }

        } else {
            //full path does not contain the secret Key Name
            secretPath = secretName;
        }
        return secretPath;
    }

    /**
     * Converts a vault style path into an OCI secret name by replacing '/' with '.'.
     *
     * @param secretPath    Name of the secret path (e.g. com/soldenor/mi/mq/message/consumer)
     * @return Secret name for getting secret's value
     */
    public static String getSecretNameFromPath(String secretPath) {
        return secretPath.replace(VAULT_PATH_DELIMITER, OCI_PATH_DELIMITER);
    }

    /**
     * Converts a vault style path into an OCI secret name and, when a key is given,
     * appends it after {@link #PATH_KEY_DELIMITER}.
     *
     * @param secretPath    Name of the secret path (e.g. com/soldenor/mi/mq/message/consumer)
     * @param secretKey     Name of the secret key (e.g. password)
     * @return Secret name for getting secret's value
     */
    public static String getSecretNameFromPath(String secretPath, String secretKey) {
        if (secretKey != null) {
            return getSecretNameFromPath(secretPath)
                    + PATH_KEY_DELIMITER + secretKey;
        } else {
            return secretPath.replace(VAULT_PATH_DELIMITER, OCI_PATH_DELIMITER);
        }
    }

    /**
     * Returns the text after the last separator, or null when there is none. split drops trailing
     * empty strings, so "a.OCI." yields "a".
     */
    public static String getSecretKeyName(String secretName) {
        String secretKeyName = null;
        if (secretName.contains(PATH_KEY_DELIMITER)) {
            String pathKeyString[] = secretName.split(Pattern.quote(PATH_KEY_DELIMITER));
            return pathKeyString[pathKeyString.length - 1];
        }
        return secretKeyName;
    }

    /**
     * The env prefix is added only when it is non-empty and the path does not already start with
     * it. The check is a plain string prefix, so with "dev" the path "devops/x" is left unchanged.
     */
    public static String getPath(String ociEnvPrefix, String path) {
        String secretPath = path;
        if (!StringUtils.isEmpty(ociEnvPrefix) && !path.startsWith(ociEnvPrefix)) {
            secretPath = ociEnvPrefix + VAULT_PATH_DELIMITER + path;
        }
        return secretPath;
    }

    /**
     * For example, ("dev", "com/soldenor/mq", "password") gives "dev.com.soldenor.mq.OCI.password". A
     * null key gives "dev.com.soldenor.mq".
     */
    public static String getSecretNameFromPath(String ociEnvPrefix, String secretPath, String secretKey) {
        String secretPathWithEnv = getPath(ociEnvPrefix, secretPath);
        if (secretKey != null) {
            return getSecretNameFromPath(secretPathWithEnv)
                    + PATH_KEY_DELIMITER + secretKey;
        } else {
            return secretPathWithEnv.replace(VAULT_PATH_DELIMITER, OCI_PATH_DELIMITER);
        }
    }

    /**
     * A name without the separator is compared against "", so it matches only an empty prefix. The
     * comparison ignores case.
     */
    public static boolean secretNamePrefixMatched(String secretName, String secretNamesOCIPrefix) {
        boolean matched = false;
        String secretNamePrefixWithoutKey = "";
        if (secretName.contains(PATH_KEY_DELIMITER)) {
            //Get the secret path from the secret full name i.e. com.soldenor.mi.mq.message.consumer.OCI.password
            String pathKeyString[] = secretName.split(Pattern.quote(PATH_KEY_DELIMITER));
            secretNamePrefixWithoutKey = pathKeyString[0];
        }

        if (secretNamesOCIPrefix.equalsIgnoreCase(secretNamePrefixWithoutKey)) {
            matched = true;
        }
        return matched;
    }
}
