/*
 * Serializable holder for mail settings: server address, port, login name and password, sender
 * address, and whether update notifications go out. All fields are strings or boxed wrappers and
 * start null.
 */
package com.soldenor.lcpa.ap.backend.dto;

import java.io.Serializable;

public class SmtpConfigDto implements Serializable {

    /**
     * Fixed version id; serialized copies stay readable only while the field layout remains
     * compatible with it.
     */
    private static final long serialVersionUID = 1L;

    private String  smtpaddress;
    private String  smtpusername;
    private String  smtppass;
    private String  emailaddress;
    /**
     * Boxed, so an unset port is null; unboxing it into an int throws NullPointerException.
     */
    private Integer smtpport;
    /**
     * Kept as a Boolean so absence is stored separately from false; only the getter merges the
     * two.
     */
    private Boolean sendUpdateNotifications;

    public String getSmtpaddress() {
        return smtpaddress;
    }

    public void setSmtpaddress(String smtpaddress) {
        this.smtpaddress = smtpaddress;
    }

    public String getSmtpusername() {
        return smtpusername;
    }

    public void setSmtpusername(String smtpusername) {
        this.smtpusername = smtpusername;
    }

    public String getSmtppass() {
        return smtppass;
    }

    public void setSmtppass(String smtppass) {
        this.smtppass = smtppass;
    }

    public String getEmailaddress() {
        return emailaddress;
    }

    public void setEmailaddress(String emailaddress) {
        this.emailaddress = emailaddress;
    }

    public Integer getSmtpport() {
        return smtpport;
    }

    public void setSmtpport(Integer smtpport) {
        this.smtpport = smtpport;
    }

    /**
     * A flag never set (or set to null) reads as false.
     */
    public boolean isSendUpdateNotifications() {
        return Boolean.TRUE.equals(this.sendUpdateNotifications);
    }

    public void setSendUpdateNotifications(Boolean sendUpdateNotifications) {
        this.sendUpdateNotifications = sendUpdateNotifications;
    }
}
