/*
 * Extends Spring's properties loading so that values can be stored encrypted or derived. After the
 * parent parses a stream, reader or XML source, each string value prefixed ENC: is replaced by its
 * decryption and each prefixed DYNAMIC: by the cipher service's generated value. A new
 * CipherServiceImpl is created for every load, and any exception logs an error and ends the pass,
 * leaving values not yet reached as loaded.
 */
package com.soldenor.lcpa.ap.backend.common.security;

import com.soldenor.lcpa.ap.backend.common.service.CipherService;
import com.soldenor.lcpa.ap.backend.common.service.CipherServiceImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DefaultPropertiesPersister;

public class CryptPropertyPersister extends DefaultPropertiesPersister {
    private static final Logger LOGGER = LoggerFactory.getLogger(CryptPropertyPersister.class);

    public static final String ENC = "ENC:";
    public static final String DYNAMIC = "DYNAMIC:";

    @Override
    public void load(final Properties props, final InputStream is) throws IOException {
        super.load(props, is);
        processEncryptedProperties(props);
    }

    @Override
    public void load(final Properties props, final Reader reader) throws IOException {
        super.load(props, reader);
        processEncryptedProperties(props);
    }

    @Override
    public void loadFromXml(final Properties props, final InputStream is) throws IOException {
        super.loadFromXml(props, is);
        processEncryptedProperties(props);
    }

    private void processEncryptedProperties(final Properties props) {
        try{
            CipherService cipherService = new CipherServiceImpl();
            for (Map.Entry<Object, Object> property : props.entrySet()) {
                processProperty(props, cipherService, property);
            }
        } catch (Exception exc){
            LOGGER.error("error while decrypting properties",exc);
        }
    }

    private void processProperty(final Properties props, final CipherService cipherService,
            final Map.Entry<Object, Object> property) {
        // Keys are cast to String, so a non-string key raises ClassCastException, which ends the
        // pass through the catch in processEncryptedProperties.
        String key = (String) property.getKey();
        Object val = property.getValue();
        if (val instanceof String) {
            String v = (String) val;
            // The prefix is stripped first, so for "ENC:abc" the cipher receives "abc".
            if ( v.startsWith(ENC) ) {
                LOGGER.debug("decrypting property: {}", key);
                props.setProperty(key, cipherService.decryptSymmetric(v.substring(ENC.length())));
            }
            // The check uses the original value v, so a value just decrypted from ENC: is not
            // examined again for DYNAMIC:.
            if ( v.startsWith(DYNAMIC) ) {
                LOGGER.debug("generating property: {}", key);
                props.setProperty(key, cipherService.generateSymmetric(v.substring(DYNAMIC.length())));
                // Applies only to the key ar_db_pass in any case and only when the generated value
                // has no space: "abcdefghij" (length 10) becomes "abcde fghij", and a 9-character
                // value splits into 4 and 5 characters.
                if (key.equalsIgnoreCase("ar_db_pass") && !props.get(key).toString().contains(" ")){
                    // insert a space in the middle of the generated db password
                    final String nospaceValue = props.get(key).toString();
                    props.setProperty(key,
                            nospaceValue.substring(0, nospaceValue.length() / 2) + " " + nospaceValue
                                    .substring(nospaceValue.length() / 2));
                }
            }
        }
    }
}
