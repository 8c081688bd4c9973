/*
 * Holds an integrity-check result as a list of repeated Mail elements plus a TotalResults count
 * attribute, both read and written by JAXB through the fields.
 */
package com.soldenor.lcpa.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntegrityCheckResults")
public class MailIntegrityResult {

    @XmlElement(name = "Mail")
    protected List<MailIntegrity> mails;
    /**
     * Because it is a primitive, it reads 0 when the attribute is absent and is always written;
     * nothing here ties it to the size of mails.
     */
    @XmlAttribute(name = "TotalResults")
    protected int totalResults;

    public List<MailIntegrity> getMails() {
        return mails;
    }

    public void setMails(List<MailIntegrity> mails) {
        this.mails = mails;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(int totalResults) {
        this.totalResults = totalResults;
    }

}
