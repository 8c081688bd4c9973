package com.soldenor.lcpa.sa.backend.dto.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper that puts every SchemaValue under one SchemaValues element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SchemaValues")
public class SchemaValues {

    @XmlElement(name = "SchemaValue")
    protected List<SchemaValue> schemaValue;

    /**
     * Gets the value of the schemaValue property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot, or null if none was set.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SchemaValue }
     *
     *
     */
    public List<SchemaValue> getSchemaValue() {
        return schemaValue;
    }

    /**
     * Stores the reference as given. A null list writes no SchemaValue elements when marshalled.
     */
    public void setSchemaValue(List<SchemaValue> schemaValue) {
        this.schemaValue = schemaValue;
    }

}
