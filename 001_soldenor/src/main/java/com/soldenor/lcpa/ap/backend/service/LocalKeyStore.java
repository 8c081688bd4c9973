/*
 * Stores small string values under aliases in a PKCS12 keystore file, localkeystore.p12, in the
 * destination folder; the file is protected by a password built from CipherService's combined key.
 * Every public call reloads the whole store from disk through getKeyStore and reads or changes one
 * entry, and setValue and clear then write the entire store back. The methods are synchronized, so
 * calls on this instance do not interleave their read-modify-write cycles. Each value is kept as a
 * PBE secret key whose key spec password holds the value's characters, and getValue turns those
 * back into a String.
 */
package com.soldenor.lcpa.ap.backend.service;

import com.soldenor.lcpa.ap.backend.common.service.CipherService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LocalKeyStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalKeyStore.class);

    @Autowired
    private CipherService cipherService;

    @Value("${app.destfolder}")
    private String destFolder;

    /**
     * Returns null without logging when the alias has no entry or the entry cannot be recovered
     * with the current password, and returns null with a log entry on keystore or key-spec errors.
     */
    public synchronized String getValue(String alias) {
        KeyStore keyStore = getKeyStore();
        if (keyStore!=null) {
            try {
                // Each entry is protected with the same password as the file itself.
                KeyStore.PasswordProtection keyStorePP = new KeyStore.PasswordProtection(getKey());
                KeyStore.SecretKeyEntry ske;
                try {
                    ske = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, keyStorePP);
                } catch (UnrecoverableEntryException e) {
                    return null;
                }
                if (ske==null) {
                    return null;
                }
                SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE");
                // Reverses setValue: the stored key's PBEKeySpec carries the original characters
                // as its password.
                PBEKeySpec keySpec = (PBEKeySpec) factory.getKeySpec(ske.getSecretKey(),PBEKeySpec.class);
                return new String(keySpec.getPassword());
            } catch (KeyStoreException | NoSuchAlgorithmException | InvalidKeySpecException e) {
                LOGGER.error("unable to get value from keystore ", e);
            }
        }
        return null;
    }

    public synchronized void setValue(String alias, String value) {
        // A null value leaves any existing entry unchanged.
        if (value == null) {
            return;
        }
        KeyStore keyStore = getKeyStore();
        FileOutputStream outputStream = null;

        if (keyStore != null) {

            KeyStore.PasswordProtection keyStorePP = new KeyStore.PasswordProtection(getKey());

            try {
                SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE");
                SecretKey generatedSecret =
                        factory.generateSecret(new PBEKeySpec(value.toCharArray(), "pepper".getBytes(), 13));
                keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(generatedSecret), keyStorePP);
                // Rewrites the whole store, including the new entry, to the file; setting an
                // existing alias replaces its old value.
                outputStream = new FileOutputStream(new File(getFilePath()));
                keyStore.store(outputStream, getKey());
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | KeyStoreException | CertificateException
                    | IOException e) {
                LOGGER.error("unable to set value to keystore ", e);
            } finally {
                if (outputStream!=null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        LOGGER.error("unable to set value to keystore ", e);
                    }
                }
            }
        } else {
            LOGGER.error("unable to get keystore!");
        }
    }

    private String getFilePath() {
        return destFolder + File.separator + "localkeystore.p12";
    }

    private synchronized KeyStore getKeyStore() {
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException e1) {
            LOGGER.error("unable to init keystore. ", e1);
        }
        if (ks==null) {
            return null;
        }

        // If the load fails with a message about integrity checking or a short DER read, the file
        // is deleted. An empty store is then created below, so every stored value is lost.
        if (new File(getFilePath()).exists()) {
            try (FileInputStream fis = new FileInputStream(getFilePath())){
                ks.load(fis, getKey());
            } catch (Exception e) {
                if (e.getMessage().toLowerCase().contains("integrity checking")
                        || e.getMessage().toLowerCase().contains("short read of der length")) {
                    boolean result = FileUtils.deleteQuietly(new File(getFilePath()));
                    LOGGER.info("delete of keystore file: "+getFilePath()+", result: "+result);
                    try {
                        Thread.currentThread();
                        Thread.sleep(5000);
                    } catch (InterruptedException e2) {
                        LOGGER.error("Error while sleeping",e2);
                        // Restores the interrupt flag so code further up the call stack can still
                        // see the interruption.
                        Thread.currentThread().interrupt();
                    }
                } else {
                    LOGGER.error("unable to open keystore. ", e);
                }
            }
        }

        // Also reached after the deletion above: initialises an empty store and writes it, so
        // later loads and stores have a file, and this empty store is what gets returned.
        if (!new File(getFilePath()).exists()) {
            try (FileOutputStream fis = new FileOutputStream(getFilePath())){
                ks.load(null, getKey());
                ks.store(fis, getKey());
            } catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e) {
                LOGGER.error("unable to create keystore. ", e);
            }
        }
        return ks;
    }

    private char[] getKey() {
        // The password is the Base64 text of the combined key bytes, so the same key always yields
        // the same password and any change to the key changes it.
        return Base64.getEncoder().encodeToString(cipherService.getCombinedKey()).toCharArray();
    }

    public static void main(String[] args) {
    }

    /**
     * Removes one alias and rewrites the file with the remaining entries.
     */
    public synchronized void clear(String alias) {
        KeyStore keyStore = getKeyStore();
        FileOutputStream outputStream = null;
        try {
            keyStore.deleteEntry(alias);
            outputStream = new FileOutputStream(new File(getFilePath()));
            keyStore.store(outputStream, getKey());
        } catch (KeyStoreException| NoSuchAlgorithmException | CertificateException| IOException e) {
            LOGGER.error("unable to delete keystore entry: "+alias, e);
        } finally {
            if (outputStream!=null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LOGGER.error("unable to set value to keystore ", e);
                }
            }
        }
    }
}
