/*
 * Read-only JAXB holder for one option: field access binds the Value child element straight to the
 * field, so unmarshalling needs no setter.
 */
package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One option of a specification.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OptionType")
public class OptionType {
    @XmlElement(name = "Value")
    protected String value;

    public String getValue() {
        return value;
    }
}
