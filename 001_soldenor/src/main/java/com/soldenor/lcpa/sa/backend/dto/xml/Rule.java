package com.soldenor.lcpa.sa.backend.dto.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One entry of MandatoryRules that pairs an Identifier with its SchemaValues. Either is null when
 * its element is absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Rule")
public class Rule {

    @XmlElement(name = "Identifier")
    protected String identifier;
    @XmlElement(name = "SchemaValues")
    protected SchemaValues schemaValues;

    /**
     * Gets the value of the identifier property.
     */
    public String getIdentifier() {
        return identifier;
    }


    /**
     * Gets the value of the schemaValues property.
     */
    public SchemaValues getSchemaValues() {
        return schemaValues;
    }


}
