/*
 * JAXB binding for a mail form field with its identifier, label, type, data type, value, value
 * identifier and specifications. JAXB fills it by field access, and the values are read through
 * getters only.
 */
package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A mail form field and its value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MailFormFieldType", propOrder = { "identifier", "label", "type", "dataType", "value", "valueIdentifier", "specifications" })
public class MailFormFieldType {
    @XmlElement(name = "Identifier")
    protected String identifier;
    @XmlElement(name = "Label")
    protected String label;
    @XmlElement(name = "Type")
    protected String type;
    // dataType sits beside type, and propOrder places DataType between Type and Value.
    @XmlElement(name = "DataType")
    protected String dataType;
    // Value and ValueIdentifier are separate strings. Either can be absent, leaving null, and
    // nothing here checks that they agree.
    @XmlElement(name = "Value")
    protected String value;
    @XmlElement(name = "ValueIdentifier")
    protected String valueIdentifier;
    @XmlElement(name = "Specifications")
    protected SpecificationsType specifications;

    public String getIdentifier() {
        return identifier;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getDataType() {
        return dataType;
    }

    public String getValue() {
        return value;
    }

    public String getValueIdentifier() {
        return valueIdentifier;
    }

    public SpecificationsType getSpecifications() {
        return specifications;
    }
}
