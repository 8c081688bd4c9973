/*
 * Keeps the SMTP mail settings as separate string entries in LocalKeyStore and can write them,
 * read them back into an SmtpConfigDto, or clear them. The smtpaddress entry decides whether a
 * configuration exists at all.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.dto.SmtpConfigDto;
import com.soldenor.lcpa.ap.backend.service.LocalKeyStore;
import com.soldenor.lcpa.model.entity.lcpa.OAuthDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SmtpService extends GenericCRUDService<OAuthDetails> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmtpService.class);
    @Autowired
    LocalKeyStore keyStore;

    public boolean setSmtpConfig(SmtpConfigDto config) {
        keyStore.setValue("emailaddress", config.getEmailaddress());
        keyStore.setValue("smtpaddress", config.getSmtpaddress());
        // The port is stored as its decimal text, and getSmtpConfig turns it back into a number
        // with Integer.parseInt.
        keyStore.setValue("smtpport", "" + config.getSmtpport());
        keyStore.setValue("smtpusername", config.getSmtpusername());
        keyStore.setValue("smtppass", config.getSmtppass());
        keyStore.setValue("sendUpdateNotifications", String.valueOf(config.isSendUpdateNotifications()));
        return true;
    }

    public SmtpConfigDto getSmtpConfig() {
        SmtpConfigDto config = new SmtpConfigDto();
        config.setSmtpaddress(keyStore.getValue("smtpaddress"));
        // A null smtpaddress means there is no configuration, so null is returned before the other
        // keys are read.
        if (config.getSmtpaddress() == null) {
            return null;
        }
        config.setEmailaddress(keyStore.getValue("emailaddress"));
        // Throws NumberFormatException when smtpaddress is present but smtpport is null or not a
        // number.
        config.setSmtpport(Integer.parseInt(keyStore.getValue("smtpport")));
        config.setSmtpusername(keyStore.getValue("smtpusername"));
        config.setSmtppass(keyStore.getValue("smtppass"));
        // Boolean.parseBoolean yields false for null or for any text other than "true", ignoring
        // case.
        config.setSendUpdateNotifications(Boolean.parseBoolean(keyStore.getValue("sendUpdateNotifications")));
        return config;
    }

    /**
     * Clears five of the six keys that setSmtpConfig writes; sendUpdateNotifications is not passed
     * to clear.
     */
    public void clearSmtpConfig() {
        keyStore.clear("emailaddress");
        keyStore.clear("smtpaddress");
        keyStore.clear("smtpport");
        keyStore.clear("smtpusername");
        keyStore.clear("smtppass");
    }
}
