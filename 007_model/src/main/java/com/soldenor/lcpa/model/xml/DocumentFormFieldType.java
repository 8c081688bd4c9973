/*
 * JAXB binding for a project field definition of a document type: identifier, label, type and
 * nested specifications, read through getters only. Unlike MailFormFieldType, it has no value
 * element.
 */
package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A project field of a document type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentFormFieldType", propOrder = { "identifier", "label", "type", "specifications" })
public class DocumentFormFieldType {
    @XmlElement(name = "Identifier")
    protected String identifier;
    @XmlElement(name = "Label")
    protected String label;
    @XmlElement(name = "Type")
    protected String type;
    // The nested Specifications element is bound to SpecificationsType; the field stays null when
    // the element is absent.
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

    public SpecificationsType getSpecifications() {
        return specifications;
    }
}
