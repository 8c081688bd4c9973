package com.soldenor.lcpa.model.xml;

import java.io.Serializable;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * One mail of a mail search reply.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MailSearchIntegrity")
public class MailSearchIntegrity implements Serializable {
    @XmlElement(name = "MailId")
    protected String mailId;
    /**
     * The boxes (INBOX, SENTBOX, DRAFTBOX) the mail was listed in; the downloader fills it from
     * the box it queried, so it is not read from the reply.
     */
    @XmlTransient
    protected Set<String> box;

    public String getMailId() {
        return mailId;
    }

    public void setMailId(String mailId) {
        this.mailId = mailId;
    }

    public Set<String> getBox() {
        return box;
    }

    public void setBox(Set<String> box) {
        this.box = box;
    }
}
