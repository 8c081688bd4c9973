package com.soldenor.lcpa.model.xml;

import com.soldenor.lcpa.model.xml.enums.DataTypeT;
import com.soldenor.lcpa.model.xml.enums.IdentifierType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB reads and writes the protected fields directly, not the getters and
 * setters. propOrder fixes the element order on output and must list every bound field by its Java
 * name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SingleValueSchemaFieldSearchType", propOrder = {
	    "attributes",
	    "dataType",
	    "fieldName",
	    "identifier"
	})



public class SingleValueSchemaFieldSearchType {

	    // required = true only marks the element as mandatory in a generated schema. Unmarshalling
	    // does not reject a missing Attributes element, so the field can still be null.
	    @XmlElement(name = "Attributes", required = true)
	    protected AttributesSearchType attributes;
	    @XmlElement(name = "DataType", required = true)
	    protected DataTypeT dataType;
	    @XmlElement(name = "FieldName", required = true)
	    protected String fieldName;
	    // Identifier here is the IdentifierType enum, while SingleValueSchemaFieldType keeps it as
	    // a String. An XML value that matches no @XmlEnumValue unmarshals to null rather than
	    // failing.
	    @XmlElement(name = "Identifier", required = true)
	    protected IdentifierType identifier;

	    /**
	     * Gets the value of the attributes property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link com.soldenor.lcpa.model.xml.AttributesSearchType }
	     *     
	     */
	    public AttributesSearchType getAttributes() {
	        // May return null even though the element is declared required.
	        return attributes;
	    }

	    /**
	     * Sets the value of the attributes property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link com.soldenor.lcpa.model.xml.AttributesSearchType }
	     *     
	     */
	    public void setAttributes(AttributesSearchType value) {
	        this.attributes = value;
	    }

	    /**
	     * Gets the value of the dataType property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link com.soldenor.lcpa.model.xml.enums.DataTypeT }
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
	     *     {@link com.soldenor.lcpa.model.xml.enums.DataTypeT }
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
	     *     {@link com.soldenor.lcpa.model.xml.enums.IdentifierType }
	     *     
	     */
	    public IdentifierType getIdentifier() {
	        return identifier;
	    }

	    /**
	     * Sets the value of the identifier property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link com.soldenor.lcpa.model.xml.enums.IdentifierType }
	     *     
	     */
	    public void setIdentifier(IdentifierType value) {
	        this.identifier = value;
	    }

	}
