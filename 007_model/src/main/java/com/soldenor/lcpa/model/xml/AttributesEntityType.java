package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a single EntityField element. It is required in the schema but can still be null after
 * unmarshalling input that lacks it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributesEntityType", propOrder = {
    "entityField"
})
public class AttributesEntityType {

    @XmlElement(name = "EntityField", required = true)
    protected EntityFieldType entityField;

    /**
     * Gets the value of the entityField property.
     * 
     * @return
     *     possible object is
     *     {@link EntityFieldType }
     *     
     */
    public EntityFieldType getEntityField() {
        return entityField;
    }

    /**
     * Sets the value of the entityField property.
     * 
     * @param value
     *     allowed object is
     *     {@link EntityFieldType }
     *     
     */
    public void setEntityField(EntityFieldType value) {
        this.entityField = value;
    }

}
