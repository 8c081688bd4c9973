package com.soldenor.lcpa.model.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Same shape as Attribute1Type, bound as XML type Attribute4Type; the propOrder keeps
 * AttributeTypeNames ahead of AttributeType.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Attribute4Type", propOrder = {
    "attributeTypeNames",
    "attributeType"
})
public class Attribute4Type implements Serializable {

    // required = true affects generated schema and marshalling only; without schema validation,
    // missing elements unmarshal to null fields.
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
