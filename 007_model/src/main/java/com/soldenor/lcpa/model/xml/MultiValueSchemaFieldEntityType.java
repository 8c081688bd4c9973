package com.soldenor.lcpa.model.xml;

import com.soldenor.lcpa.model.xml.enums.DataTypeT;
import com.soldenor.lcpa.model.xml.enums.IdentifierType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p/>
 * Java class for MultiValueSchemaFieldEntityType complex type.
 * </p>
 * <p/>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * </p>
 * <p/>
 * 
 * <pre>
 * &lt;complexType name="MultiValueSchemaFieldEntityType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Attributes" type="AttributesEntityType"/>
 *         &lt;element name="DataType" type="Data_TypeT"/>
 *         &lt;element name="FieldName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Identifier" type="Identifier_Type"/>
 *         &lt;element name="SchemaValues" type="SchemaValuesType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MultiValueSchemaFieldEntityType", propOrder = { "attributes", "dataType", "fieldName", "identifier",
        "schemaValues" })
public class MultiValueSchemaFieldEntityType {

    // propOrder lists all five fields and fixes their output order. A new bound field that is left
    // out of propOrder makes the JAXB context fail to build. This type mirrors
    // MultiValueSchemaFieldSearchType except that attributes uses AttributesEntityType. The two
    // are separate classes, so a change to one does not carry over to the other.
    @XmlElement(name = "Attributes", required = true)
    protected AttributesEntityType attributes;
    // Bound to an enum. DataType text that matches no constant is not kept as a string.
    @XmlElement(name = "DataType", required = true)
    protected DataTypeT dataType;
    @XmlElement(name = "FieldName", required = true)
    protected String fieldName;
    // Same enum rule as dataType: unmatched Identifier text is not kept.
    @XmlElement(name = "Identifier", required = true)
    protected IdentifierType identifier;
    // Every element here is required. Without schema validation, though, a missing one simply
    // leaves its field null, so callers should not assume any field is set.
    @XmlElement(name = "SchemaValues", required = true)
    protected SchemaValuesType schemaValues;

    /**
     * Gets the value of the attributes property.
     * 
     * @return possible object is {@link AttributesEntityType }
     */
    public AttributesEntityType getAttributes() {
        return this.attributes;
    }

    /**
     * Sets the value of the attributes property.
     * 
     * @param value
     *            allowed object is {@link AttributesEntityType }
     */
    public void setAttributes(AttributesEntityType value) {
        this.attributes = value;
    }

    /**
     * Gets the value of the dataType property.
     * 
     * @return possible object is {@link DataTypeT }
     */
    public DataTypeT getDataType() {
        return this.dataType;
    }

    /**
     * Sets the value of the dataType property.
     * 
     * @param value
     *            allowed object is {@link DataTypeT }
     */
    public void setDataType(DataTypeT value) {
        this.dataType = value;
    }

    /**
     * Gets the value of the fieldName property.
     * 
     * @return possible object is {@link String }
     */
    public String getFieldName() {
        return this.fieldName;
    }

    /**
     * Sets the value of the fieldName property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setFieldName(String value) {
        this.fieldName = value;
    }

    /**
     * Gets the value of the identifier property.
     * 
     * @return possible object is {@link IdentifierType }
     */
    public IdentifierType getIdentifier() {
        return this.identifier;
    }

    /**
     * Sets the value of the identifier property.
     * 
     * @param value
     *            allowed object is {@link IdentifierType }
     */
    public void setIdentifier(IdentifierType value) {
        this.identifier = value;
    }

    /**
     * Gets the value of the schemaValues property.
     * 
     * @return possible object is {@link SchemaValuesType }
     */
    public SchemaValuesType getSchemaValues() {
        return this.schemaValues;
    }

    /**
     * Sets the value of the schemaValues property.
     * 
     * @param value
     *            allowed object is {@link SchemaValuesType }
     */
    public void setSchemaValues(SchemaValuesType value) {
        this.schemaValues = value;
    }

}
