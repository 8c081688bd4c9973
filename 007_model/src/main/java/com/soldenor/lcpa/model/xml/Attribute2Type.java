package com.soldenor.lcpa.model.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Same two-element shape as Attribute1Type, bound as its own XML type; changing the propOrder
 * changes the marshalled element order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Attribute2Type", propOrder = {
    "attributeTypeNames",
    "attributeType"
})
public class Attribute2Type implements Serializable {

    // required = true is not enforced when unmarshalling without schema validation, so a missing
    // element leaves this field null.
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
