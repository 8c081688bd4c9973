package com.soldenor.lcpa.model.xml;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Each AttributeTypeName element becomes one list entry, in document order. No setter exists, so
 * entries can be added only through the returned list, and only once it is non-null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeTypeNamesType", propOrder = {
    "attributeTypeName"
})
public class AttributeTypeNamesType implements Serializable {

    @XmlElement(name = "AttributeTypeName")
    protected List<String> attributeTypeName;

    /**
     * Gets the value of the attributeTypeName property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the attributeTypeName property.
     * The list is null until it has been populated.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getAttributeTypeName() {
        return this.attributeTypeName;
    }

}
