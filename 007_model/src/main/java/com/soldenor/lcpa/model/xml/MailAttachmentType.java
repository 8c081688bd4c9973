package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p/>
 * Java class for MailAttachmentType complex type.
 * </p>
 * <p/>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * </p>
 * <p/>
 * 
 * <pre>
 * &lt;complexType name="MailAttachmentType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="MailId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="FromName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="FromOrg" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="MailNo" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="SentDate" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *         &lt;element name="Subject" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MailAttachmentType", propOrder = { "mailId", "fromName", "fromOrg", "mailNo", "sentDate", "subject" })
public class MailAttachmentType {

    // FIELD access binds these fields directly, so JAXB never calls the getters and setters below.
    // propOrder must name every bound field, or the JAXB context fails to build. MailId is the
    // only optional element and is written first.
    @XmlElement(name = "MailId")
    protected String mailId;
    // required=true only shapes a generated schema. Unmarshalling without schema validation leaves
    // this null when FromName is missing, as with the other required fields.
    @XmlElement(name = "FromName", required = true)
    protected String fromName;
    @XmlElement(name = "FromOrg", required = true)
    protected String fromOrg;
    @XmlElement(name = "MailNo", required = true)
    protected String mailNo;
    // Parsed from an xsd:dateTime. The timezone stays undefined when the source text carries none.
    @XmlElement(name = "SentDate", required = true)
    protected XMLGregorianCalendar sentDate;
    @XmlElement(name = "Subject", required = true)
    protected String subject;

    /**
     * Gets the value of the mailId property.
     * 
     * @return possible object is {@link String }
     */
    public String getMailId() {
        return this.mailId;
    }

    /**
     * Sets the value of the mailId property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setMailId(String value) {
        this.mailId = value;
    }

    /**
     * Gets the value of the fromName property.
     * 
     * @return possible object is {@link String }
     */
    public String getFromName() {
        return this.fromName;
    }

    /**
     * Sets the value of the fromName property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setFromName(String value) {
        this.fromName = value;
    }

    /**
     * Gets the value of the fromOrg property.
     * 
     * @return possible object is {@link String }
     */
    public String getFromOrg() {
        return this.fromOrg;
    }

    /**
     * Sets the value of the fromOrg property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setFromOrg(String value) {
        this.fromOrg = value;
    }

    /**
     * Gets the value of the mailNo property.
     * 
     * @return possible object is {@link String }
     */
    public String getMailNo() {
        return this.mailNo;
    }

    /**
     * Sets the value of the mailNo property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setMailNo(String value) {
        this.mailNo = value;
    }

    /**
     * Gets the value of the sentDate property.
     * 
     * @return possible object is {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getSentDate() {
        // Returns the stored calendar itself rather than a copy, and it is mutable, so changes
        // made by the caller alter this attachment.
        return this.sentDate;
    }

    /**
     * Sets the value of the sentDate property.
     * 
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     */
    public void setSentDate(XMLGregorianCalendar value) {
        this.sentDate = value;
    }

    /**
     * Gets the value of the subject property.
     * 
     * @return possible object is {@link String }
     */
    public String getSubject() {
        return this.subject;
    }

    /**
     * Sets the value of the subject property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setSubject(String value) {
        this.subject = value;
    }

}
