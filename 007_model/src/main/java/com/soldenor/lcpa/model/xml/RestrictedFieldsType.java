package com.soldenor.lcpa.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * a list of restricted fields
 * 
 * <p>Java class for RestrictedFieldsType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="RestrictedFieldsType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="RestrictedField" type="{}RestrictedFieldType" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestrictedFieldsType")
public class RestrictedFieldsType {

    /**
     * Each RestrictedField child becomes one entry, in document order. With no such children the
     * field stays null rather than empty.
     */
    @XmlElement(name = "RestrictedField")
    protected List<RestrictedFieldType> restrictedField;

    /**
     * Gets the value of the restrictedField property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RestrictedFieldType }
     * 
     * 
     */
    public List<RestrictedFieldType> getRestrictedField() {
        // Returns the live list or null, so callers must check for null before iterating.
        return restrictedField;
    }

    /**
     * Stores the caller's list by reference. Passing null or an empty list writes no
     * RestrictedField elements.
     */
    public void setRestrictedField(List<RestrictedFieldType> restrictedField) {
        this.restrictedField = restrictedField;
    }

}
