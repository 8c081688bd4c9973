package com.soldenor.lcpa.model.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Same shape as Attribute1Type, bound as XML type Attribute3Type; AttributeTypeNames is marshalled
 * before AttributeType.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Attribute3Type", propOrder = {
    "attributeTypeNames",
    "attributeType"
})
public class Attribute3Type implements Serializable {

    // A document that lacks either required element still unmarshals, leaving the field null,
    // because required = true is not checked without validation.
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
