package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 *
 *
 *         <p>
 *         Java class for LocalFileAttachmentType complex type.
 *         <p>
 *         <p>
 *         The following schema fragment specifies the expected content contained within this class.
 *         <p>
 *         <pre>
 * &lt;complexType name="LocalFileAttachmentType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="FileSize"/&gt;
 *         &lt;element ref="FileName"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="attachmentId" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LocalFileAttachmentType")
public class LocalFileAttachmentType {

    /**
     * Primitive int, unlike the Long FileSize on DocumentType. A missing element leaves 0, a value
     * is always written, and sizes above 2,147,483,647 bytes do not fit.
     */
    @XmlElement(name = "FileSize")
    protected int fileSize;
    /**
     * The element name is FileName with a capital N, unlike Filename on DocumentType. It is
     * required by the schema, but null is not refused here.
     */
    @XmlElement(name = "FileName", required = true)
    protected String       fileName;

    /**
     * Optional attribute with a lower-case name, which must match exactly. A null value leaves the
     * attribute out.
     */
    @XmlAttribute(name = "attachmentId")
    protected String       attachmentId;

    /**
     * Gets the value of the fileSize property.
     *
     */
    public int getFileSize() {
        return this.fileSize;
    }

    /**
     * Sets the value of the fileSize property.
     *
     */
    public void setFileSize(final int value) {
        this.fileSize = value;
    }

    /**
     * Gets the value of the fileName property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getFileName() {
        return this.fileName;
    }

    /**
     * Sets the value of the fileName property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setFileName(final String value) {
        this.fileName = value;
    }

    /**
     * Gets the value of the attachmentId property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getAttachmentId() {
        return this.attachmentId;
    }

    /**
     * Sets the value of the attachmentId property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setAttachmentId(final String attachmentId) {
        this.attachmentId = attachmentId;
    }

}
