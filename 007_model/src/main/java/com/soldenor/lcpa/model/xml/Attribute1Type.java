package com.soldenor.lcpa.model.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * AttributeTypeNames is always marshalled before AttributeType. Attribute2Type to Attribute4Type
 * have the same shape but are distinct XML types.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Attribute1Type", propOrder = {
    "attributeTypeNames",
    "attributeType"
})
public class Attribute1Type implements Serializable {

    // required = true shapes the schema and marshalling only. Plain unmarshalling does not reject
    // a missing element, so both getters may still return null.
    @XmlElement(name = "AttributeTypeNames", required = true)
    protected AttributeTypeNamesType attributeTypeNames;
    @XmlElement(name = "AttributeType", required = true)
    protected String attributeType;

    /**
     * Gets the value of the attributeTypeNames property.
     * 
     * @return
     *     possible object is
     *     {@link AttributeTypeNamesType }
     *     
     */
    public AttributeTypeNamesType getAttributeTypeNames() {
        return attributeTypeNames;
    }

    /**
     * Sets the value of the attributeTypeNames property.
     * 
     * @param value
     *     allowed object is
     *     {@link AttributeTypeNamesType }
     *     
     */
    public void setAttributeTypeNames(AttributeTypeNamesType value) {
        this.attributeTypeNames = value;
    }

    /**
     * Gets the value of the attributeType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAttributeType() {
        return attributeType;
    }

    /**
     * Sets the value of the attributeType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAttributeType(String value) {
        this.attributeType = value;
    }

}
