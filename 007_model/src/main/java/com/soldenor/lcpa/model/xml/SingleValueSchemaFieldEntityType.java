package com.soldenor.lcpa.model.xml;

import com.soldenor.lcpa.model.xml.enums.DataTypeT;
import com.soldenor.lcpa.model.xml.enums.IdentifierType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Entity creation schema attributes for single field type
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SingleValueSchemaFieldEntityType", propOrder = {
                "attributes",
                "dataType",
                "fieldName",
                "identifier"
})
public class SingleValueSchemaFieldEntityType {

    // Uses AttributesEntityType rather than the AttributesType of the search fields, and has no
    // SchemaValues or ModifiedFieldName. propOrder writes Attributes, DataType, FieldName and
    // Identifier in that order.
    @XmlElement(name = "Attributes", required = true)
    protected AttributesEntityType attributes;
    @XmlElement(name = "DataType", required = true)
    protected DataTypeT dataType;
    @XmlElement(name = "FieldName", required = true)
    protected String fieldName;
    // Bound to the IdentifierType enum here, whereas MultiValueSchemaFieldType keeps its
    // identifier as free text, so only the enum's constants can be written. Its required = true is
    // not checked on unmarshalling.
    @XmlElement(name = "Identifier", required = true)
    protected IdentifierType identifier;

    /**
     * Gets the value of the attributes property.
     * 
     * @return possible object is {@link AttributesEntityType }
     * 
     */
    public AttributesEntityType getAttributes() {
        return attributes;
    }

    /**
     * Sets the value of the attributes property.
     * 
     * @param value allowed object is {@link AttributesEntityType }
     * 
     */
    public void setAttributes(AttributesEntityType value) {
        this.attributes = value;
    }

    /**
     * Gets the value of the dataType property.
     * 
     * @return possible object is {@link DataTypeT }
     * 
     */
    public DataTypeT getDataType() {
        return dataType;
    }

    /**
     * Sets the value of the dataType property.
     * 
     * @param value allowed object is {@link DataTypeT }
     * 
     */
    public void setDataType(DataTypeT value) {
        this.dataType = value;
    }

    /**
     * Gets the value of the fieldName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Sets the value of the fieldName property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setFieldName(String value) {
        this.fieldName = value;
    }

    /**
     * Gets the value of the identifier property.
     * 
     * @return possible object is {@link IdentifierType }
     * 
     */
    public IdentifierType getIdentifier() {
        return identifier;
    }

    /**
     * Sets the value of the identifier property.
     * 
     * @param value allowed object is {@link IdentifierType }
     * 
     */
    public void setIdentifier(IdentifierType value) {
        this.identifier = value;
    }

}
