/*
 * Wraps search results as a list of repeated Mail elements of MailSearchIntegrity, mapped through
 * the field and marked Serializable.
 */
package com.soldenor.lcpa.model.xml;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchResults")
public class MailSearchResultsType implements Serializable {

    @XmlElement(name = "Mail")
    protected List<MailSearchIntegrity> mails;

    /**
     * Returns the stored list as is, so it may be null when nothing has set or filled it.
     */
    public List<MailSearchIntegrity> getMails() {
        return mails;
    }

    public void setMails(List<MailSearchIntegrity> mails) {
        this.mails = mails;
    }

}
