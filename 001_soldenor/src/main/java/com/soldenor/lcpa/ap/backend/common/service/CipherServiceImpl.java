/*
 * Encrypts and decrypts strings with AES in GCM mode and carries the ciphertext as Base64. The key
 * is read lazily from a file under app.temppath and, when a second file under app.destfolder can
 * be read, XOR-combined with its bytes, which also feed generateSymmetric. Each public operation
 * first calls init when no key is loaded, and every cipher of this instance uses the parameterSpec
 * built in init, with a 128-bit tag length and the combined key bytes as IV.
 */
package com.soldenor.lcpa.ap.backend.common.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CipherServiceImpl implements CipherService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CipherServiceImpl.class);
    /**
     * Null until init reads the first file; once a second file is read it holds the XOR-combined
     * bytes.
     */
    private byte[] AES_KEY = null;
    /**
     * Bytes of the second file, or null when it could not be read; generateSymmetric chooses its
     * branch on this.
     */
    private byte[] guid = null;
    GCMParameterSpec parameterSpec = null;

    public static final String SYMMETRIC_CIPHER = "AES/GCM/NoPadding";

    /**
     * The files are read only while AES_KEY is null, but parameterSpec is rebuilt on every call
     * from the current key.
     */
    public void init(final String key1Path, final String key2Path) {
        if (AES_KEY == null) {
            try {
                AES_KEY = Files.readAllBytes(Paths.get(key1Path));
                try{
                    guid = Files.readAllBytes(Paths.get(key2Path));
                    // The loop runs over the key length, so the second file must be at least as
                    // long as the key; a key byte 0x0F with a second-file byte 0xF0 becomes 0xFF.
                    for (int i=0;i<AES_KEY.length;i++){
                        AES_KEY[i] = (byte) (AES_KEY[i] ^ guid[i] );
                    }
                }catch(IOException e){
                    //-- guid file not found - it is ok..
                    LOGGER.debug("no key2Path file found. " + key2Path);
                }
            } catch (IOException e) {
                LOGGER.warn("no key1Path file found." + key1Path );
            }
        }
        parameterSpec = new GCMParameterSpec(128, AES_KEY);
    }

    private void init(){
        init(System.getProperty("app.temppath") + File.separator + "propkey",
                System.getProperty("app.destfolder") + File.separator + "config" + File.separator + "archive.id"  );
    }

    private Cipher getSymmetricCipher(final int mode) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance(SYMMETRIC_CIPHER);
        // A new Cipher is created per call, so separate calls share no Cipher state.
        SecretKeySpec secretKey = new SecretKeySpec(AES_KEY, "AES");
        cipher.init(mode, secretKey, parameterSpec);
        return cipher;
    }

    @Override
    public String encryptSymmetric(final String message) {
        if (message == null) {
            return null;
        }

        if (AES_KEY == null) {
            init();
        }

        try {
            Cipher cipher = getSymmetricCipher(Cipher.ENCRYPT_MODE);
            // getBytes uses the platform default charset, as does new String in decryptSymmetric,
            // so both sides must run with the same default.
            final String encryptedString = Base64.encodeBase64String(cipher.doFinal(message.getBytes()));
            LOGGER.debug("enrypted: {}", encryptedString);
            return encryptedString;
        } catch (Exception e) {
            LOGGER.error("encryptSymmetric error", e);
        }
        return null;
    }

    @Override
    public String decryptSymmetric(final String message) {
        if (message == null) {
            return null;
        }

        if (AES_KEY == null) {
            init();
        }

        try {
            Cipher cipher = getSymmetricCipher(Cipher.DECRYPT_MODE);
            // GCM checks the authentication tag, so altered input or a different key makes doFinal
            // throw, and the method returns null.
            return new String(cipher.doFinal(Base64.decodeBase64(message)));
        } catch (Exception e) {
            LOGGER.error("encryptSymmetric error", e);
        }
        return null;
    }

    public static void main(String[] args) {
        CipherServiceImpl c = new CipherServiceImpl();
        c.init(args[0], args[1]);
        System.out.println(c.encryptSymmetric(""));
    }

    /**
     * Without a second file the input is treated as ciphertext and decrypted; with one, its bytes
     * are appended to the input and the result encrypted, so the generated value depends on that
     * file's contents.
     */
    public String generateSymmetric(final String message){
        if (AES_KEY == null) {
            init();
        }

        if (guid==null) {
            return decryptSymmetric(message);
        } else {
            return encryptSymmetric(message + new String(guid));
        }
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter the key this instance
     * uses.
     */
    public byte[] getCombinedKey() {
        if (AES_KEY == null) {
            init();
        }
        return AES_KEY;
    }
}
