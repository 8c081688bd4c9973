package com.soldenor.lcpa.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of replies to a mail thread request
 *
 * <p>Java class for RepliesType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="RepliesType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Mail" type="{}MailThreadRequestItemType" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RepliesType")
public class RepliesType {

    /**
     * The singular element name Mail binds to the plural field mails. Each Mail child becomes one
     * list entry, in document order.
     */
    @XmlElement(name = "Mail")
    protected List<MailThreadItemType> mails;

    /**
     * Gets the value of the mails property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MailThreadItemType }
     *
     *
     */
    public List<MailThreadItemType> getMails() {
        // Null unless set or unmarshalled from input with at least one Mail. The list is live, so
        // edits change what is marshalled.
        return mails;
    }

    /**
     * Keeps the caller's list by reference, so later changes to that list show up here.
     */
    public void setMails(List<MailThreadItemType> mails) {
        this.mails = mails;
    }

}
