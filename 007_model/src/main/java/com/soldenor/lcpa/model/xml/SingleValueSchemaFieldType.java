package com.soldenor.lcpa.model.xml;

import com.soldenor.lcpa.model.xml.enums.DataTypeT;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SingleValueSchemaFieldType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SingleValueSchemaFieldType", propOrder = {
    "attributes",
    "dataType",
    "fieldName",
    "identifier",
    "modifiedFieldName"
})
public class SingleValueSchemaFieldType {

    // AttributesType is a different class from the AttributesSearchType used by the search
    // variant, so the two field classes are not interchangeable.
    @XmlElement(name = "Attributes", required = true)
    protected AttributesType attributes;
    @XmlElement(name = "DataType", required = true)
    protected DataTypeT dataType;
    @XmlElement(name = "FieldName", required = true)
    protected String fieldName;
    // Identifier is a free String here, so any text is accepted, not only the values that
    // IdentifierType defines.
    @XmlElement(name = "Identifier", required = true)
    protected String identifier;
    // This is the only optional element, and it comes last in propOrder. When the field is null,
    // no ModifiedFieldName element is written on marshal.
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

	// Returns null when the element was absent from the input XML.
	public String getModifiedFieldName() {
		return modifiedFieldName;
	}

	public void setModifiedFieldName(String modifiedFieldName) {
		this.modifiedFieldName = modifiedFieldName;
	}

}
