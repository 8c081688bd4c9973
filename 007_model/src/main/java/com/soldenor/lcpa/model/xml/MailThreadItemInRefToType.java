/*
 * Holds one mail id, written as the MailId attribute of the InRefTo element that a thread item
 * uses to point to the mail it refers to.
 */
package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InRefTo")
public class MailThreadItemInRefToType {

    @XmlAttribute(name = "MailId")
    protected String mailId;

    public String getMailId() {
        return mailId;
    }

    public void setMailId(String mailId) {
        this.mailId = mailId;
    }

}
