package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The Note object
 * 
 * <p>Java class for NoteType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="NoteType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="FromUserId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="NoteContents" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="TimeCreated" type="{http://www.w3.org/2001/XMLSchema}dateTime"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NoteType")
public class NoteType {

    /**
     * FromUserId is optional (minOccurs 0) and stays null when absent. NoteContents and
     * TimeCreated are marked required, but unmarshalling does not enforce that.
     */
    @XmlElement(name = "FromUserId")
    protected String fromUserId;
    @XmlElement(name = "NoteContents", required = true)
    protected String noteContents;
    /**
     * Keeps whatever timezone the xs:dateTime text carried, or none if the text had no offset.
     * Notes from different zones may need normalising before they are compared.
     */
    @XmlElement(name = "TimeCreated", required = true)
    protected XMLGregorianCalendar timeCreated;

    /**
     * Gets the value of the fromUserId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFromUserId() {
        return fromUserId;
    }

    /**
     * Sets the value of the fromUserId property.
     * 
     * @param fromUserId
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    /**
     * Gets the value of the noteContents property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNoteContents() {
        return noteContents;
    }

    /**
     * Sets the value of the noteContents property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNoteContents(String value) {
        this.noteContents = value;
    }

    /**
     * Gets the value of the timeCreated property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getTimeCreated() {
        // Returns the stored calendar itself, which is mutable, so changes made through it alter
        // this note.
        return timeCreated;
    }

    /**
     * Sets the value of the timeCreated property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setTimeCreated(XMLGregorianCalendar value) {
        this.timeCreated = value;
    }
    
}
