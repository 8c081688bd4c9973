package com.soldenor.lcpa.sa.backend.dto.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MultiValueSchemaField")
public class MultiValueSchemaField {
	@XmlElement(name = "DataType")
	protected String dataType;
	@XmlElement(name = "FieldName")
	protected String fieldName;
	@XmlElement(name = "Identifier")
	protected String identifier;
	/**
	 * SchemaValues wraps the value list, and an absent element leaves this field null.
	 */
	@XmlElement(name = "SchemaValues")
	protected SchemaValues schemaValues;
	@XmlElement(name = "Attributes")
	protected Attributes attributes;

	public Attributes getAttributes() {
		return attributes;
	}

	/**
	 * All three of Attributes, its EntityField and MandatoryStatus must be present. Any missing
	 * one throws NullPointerException instead of returning false.
	 */
	public boolean isMandatory() {
		return getAttributes().getEntityField().getMandatoryStatus().equals(EntityField.MANDATORY);
	}
	/**
	 * Has the same null requirements as isMandatory. MANDATORY and NOT_MANDATORY both give false
	 * here.
	 */
	public boolean isConditional() {
		return getAttributes().getEntityField().getMandatoryStatus().equals(EntityField.CONDITIONAL);
	}
	/**
	 * Gets the value of the dataType property.
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * Sets the value of the dataType property.
	 *
	 */
	public void setDataType(String value) {
		this.dataType = value;
	}

	/**
	 * Gets the value of the fieldName property.
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Sets the value of the fieldName property.
	 *
	 */
	public void setFieldName(String value) {
		this.fieldName = value;
	}

	/**
	 * Gets the value of the identifier property.
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Sets the value of the identifier property.
	 *
	 */
	public void setIdentifier(String value) {
		this.identifier = value;
	}

	/**
	 * Gets the value of the schemaValues property.
	 */
	public SchemaValues getSchemaValues() {
		return schemaValues;
	}

	/**
	 * Sets the value of the schemaValues property.
	 *
	 */
	public void setSchemaValues(SchemaValues value) {
		this.schemaValues = value;
	}

}
