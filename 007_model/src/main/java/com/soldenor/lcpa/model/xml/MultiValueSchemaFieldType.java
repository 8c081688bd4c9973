package com.soldenor.lcpa.model.xml;

import com.soldenor.lcpa.model.xml.enums.DataTypeT;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Fields that can hold multiple values from a "preset" list
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MultiValueSchemaFieldType", propOrder = {
    "attributes",
    "dataType",
    "fieldName",
    "identifier",
    "schemaValues",
    "modifiedFieldName"
})
public class MultiValueSchemaFieldType {

    // Fields are bound directly (FIELD access), so JAXB never calls these accessors. propOrder
    // lists field names, not element names, so renaming a field means updating propOrder too.
    @XmlElement(name = "Attributes", required = true)
    protected AttributesType attributes;
    @XmlElement(name = "DataType", required = true)
    protected DataTypeT dataType;
    @XmlElement(name = "FieldName", required = true)
    protected String fieldName;
    @XmlElement(name = "Identifier", required = true)
    protected String identifier;
    // SchemaValues holds the preset list this field draws its values from. required = true only
    // shapes a generated schema; unmarshalling does not reject input that lacks it.
    @XmlElement(name = "SchemaValues", required = true)
    protected SchemaValuesType schemaValues;
    // ModifiedFieldName is optional and last in propOrder. It is written after SchemaValues and
    // left out entirely when null.
    @XmlElement(name = "ModifiedFieldName", required = false)
    protected String modifiedFieldName;

    /**
     * Gets the value of the attributes property.
     * 
     * @return
     *     possible object is
     *     {@link AttributesType }
     *     
     */
    public AttributesType getAttributes() {
        return attributes;
    }

    /**
     * Sets the value of the attributes property.
     * 
     * @param value
     *     allowed object is
     *     {@link AttributesType }
     *     
     */
    public void setAttributes(AttributesType value) {
        this.attributes = value;
    }

    /**
     * Gets the value of the dataType property.
     * 
     * @return
     *     possible object is
     *     {@link DataTypeT }
     *     
     */
    public DataTypeT getDataType() {
        return dataType;
    }

    /**
     * Sets the value of the dataType property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataTypeT }
     *     
     */
    public void setDataType(DataTypeT value) {
        this.dataType = value;
    }

    /**
     * Gets the value of the fieldName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Sets the value of the fieldName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFieldName(String value) {
        this.fieldName = value;
    }

    /**
     * Gets the value of the identifier property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Sets the value of the identifier property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdentifier(String value) {
        this.identifier = value;
    }

    /**
     * Gets the value of the schemaValues property.
     * 
     * @return
     *     possible object is
     *     {@link SchemaValuesType }
     *     
     */
    public SchemaValuesType getSchemaValues() {
        return schemaValues;
    }

    /**
     * Sets the value of the schemaValues property.
     * 
     * @param value
     *     allowed object is
     *     {@link SchemaValuesType }
     *     
     */
    public void setSchemaValues(SchemaValuesType value) {
        this.schemaValues = value;
    }

    // Returns null when the input had no ModifiedFieldName element.
    public String getModifiedFieldName() {
        return modifiedFieldName;
    }

    public void setModifiedFieldName(String modifiedFieldName) {
        this.modifiedFieldName = modifiedFieldName;
    }

}
