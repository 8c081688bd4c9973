/*
 * JAXB binding for an Attributes element holding one EntityField child; with field access, the
 * annotated field carries the XML mapping.
 */
package com.soldenor.lcpa.sa.backend.dto.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Attributes")
public class Attributes {

    /**
     * Null when the XML has no EntityField child.
     */
    @XmlElement(name = "EntityField")
    protected EntityField entityField;

    /**
     * Gets the value of the entityField property.
     */
    public EntityField getEntityField() {
        return entityField;
    }

}
