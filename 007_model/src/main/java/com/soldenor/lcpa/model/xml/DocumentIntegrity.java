/*
 * JAXB binding for one document entry in an integrity check. Its id and two timestamps are carried
 * as XML attributes, not child elements.
 */
package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The XML type name is Document, which matches the element name DocumentIntegrityResult uses for
 * each of these entries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Document")
public class DocumentIntegrity {
    /**
     * The id is a string attribute; a missing attribute leaves it null.
     */
    @XmlAttribute(name = "id")
    protected String id;

    /**
     * Both timestamps are XMLGregorianCalendar values. They stay null when the attribute is
     * absent, and null ones are left out when marshalling.
     */
    @XmlAttribute(name = "lastModifiedDate")
    protected XMLGregorianCalendar lastModifiedDate;

    @XmlAttribute(name = "lastEventDate")
    protected XMLGregorianCalendar lastEventDate;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public XMLGregorianCalendar getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(XMLGregorianCalendar lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public XMLGregorianCalendar getLastEventDate() {
        return lastEventDate;
    }

    public void setLastEventDate(XMLGregorianCalendar lastEventDate) {
        this.lastEventDate = lastEventDate;
    }

}
