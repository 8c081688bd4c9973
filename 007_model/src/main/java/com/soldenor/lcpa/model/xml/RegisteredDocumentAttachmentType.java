package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Attributes specific to RegisteredDocument attachment
 * <p/>
 * <p>
 * Java class for RegisteredDocumentAttachmentType complex type.
 * <p/>
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="RegisteredDocumentAttachmentType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="DocumentId" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="Confidential" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="DocumentNo" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="FileName" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="FileSize" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
 *         &lt;element name="Revision" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="RegisteredAs" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="RevisionDate" type="{http://www.w3.org/2001/XMLSchema}dateTime"/&gt;
 *         &lt;element name="Status" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="Title" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="attachmentId" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegisteredDocumentAttachmentType")
public class RegisteredDocumentAttachmentType {

    /**
     * No propOrder is declared; the field order mirrors the schema sequence from DocumentId to
     * Title. DocumentId is null when absent.
     */
    @XmlElement(name = "DocumentId")
    protected String documentId;

    /**
     * A primitive boolean, so a missing Confidential element reads as false and the element is
     * always written. "Not confidential" and "missing" cannot be told apart.
     */
    @XmlElement(name = "Confidential")
    protected boolean confidential;

    /**
     * DocumentNo, FileName, Revision, RevisionDate, Status and Title carry required = true. That
     * affects a generated schema only; unmarshalling still accepts input lacking them.
     */
    @XmlElement(name = "DocumentNo", required = true)
    protected String documentNo;

    @XmlElement(name = "FileName", required = true)
    protected String fileName;

    /**
     * A primitive int, so a missing FileSize reads as 0 and the element is always written. An
     * empty file and an absent size look the same.
     */
    @XmlElement(name = "FileSize")
    protected int fileSize;

    @XmlElement(name = "Revision", required = true)
    protected String revision;

    @XmlElement(name = "RegisteredAs")
    protected String registeredAs;

    @XmlElement(name = "RevisionDate", required = true)
    protected XMLGregorianCalendar revisionDate;

    @XmlElement(name = "Status", required = true)
    protected String status;

    @XmlElement(name = "Title", required = true)
    protected String title;

    /**
     * attachmentId is an XML attribute on the attachment element, not a child element. It is null
     * when absent and then omitted.
     */
    @XmlAttribute(name = "attachmentId")
    protected String attachmentId;

    /**
     * Gets the value of the documentId property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDocumentId() {
        return documentId;
    }

    /**
     * Sets the value of the documentId property.
     *
     * @param documentId allowed object is
     *                   {@link String }
     */
    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    /**
     * Gets the value of the documentNo property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDocumentNo() {
        return documentNo;
    }

    /**
     * Sets the value of the documentNo property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDocumentNo(String value) {
        this.documentNo = value;
    }

    /**
     * Gets the value of the fileName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the value of the fileName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFileName(String value) {
        this.fileName = value;
    }

    /**
     * Gets the value of the fileSize property.
     */
    public int getFileSize() {
        // Returns 0 both for a zero-byte file and for a missing FileSize element.
        return fileSize;
    }

    /**
     * Sets the value of the fileSize property.
     */
    public void setFileSize(int value) {
        this.fileSize = value;
    }

    /**
     * Gets the value of the revision property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getRevision() {
        return revision;
    }

    /**
     * Sets the value of the revision property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRevision(String value) {
        this.revision = value;
    }

    /**
     * Gets the value of the revisionDate property.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getRevisionDate() {
        // Returns the mutable calendar itself, keeping the input's timezone or lack of one. Edits
        // through it change this attachment.
        return revisionDate;
    }

    /**
     * Sets the value of the revisionDate property.
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    public void setRevisionDate(XMLGregorianCalendar value) {
        this.revisionDate = value;
    }

    /**
     * Gets the value of the status property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setStatus(String value) {
        this.status = value;
    }

    /**
     * Gets the value of the title property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * @return the confidential
     */
    public boolean isConfidential() {
        // Returns false both when marked non-confidential and when the element was missing.
        return confidential;
    }

    /**
     * @param confidential the confidential to set
     */
    public void setConfidential(boolean confidential) {
        this.confidential = confidential;
    }

    /**
     * @return the registeredAs
     */
    public String getRegisteredAs() {
        return registeredAs;
    }

    /**
     * @param registeredAs the registeredAs to set
     */
    public void setRegisteredAs(String registeredAs) {
        this.registeredAs = registeredAs;
    }

    /**
     * @return the attachmentId
     */
    public String getAttachmentId() {
        return attachmentId;
    }

    /**
     * @param attachmentId the attachmentId to set
     */
    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

}
