package com.soldenor.lcpa.sa.backend.dto.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SingleValueSchemaField")
public class SingleValueSchemaField {
    /**
     * This is a plain text element, unlike the EntityField object inside Attributes, and the two
     * hold separate data.
     */
    @XmlElement(name = "EntityField")
    protected String entityField;
    /**
     * An attribute of this element. isMandatory and isConditional never read it.
     */
    @XmlAttribute(name = "MandatoryStatus")
    protected String mandatoryStatus;
    @XmlElement(name = "DataType")
    protected String dataType;
    @XmlElement(name = "FieldName")
    protected String fieldName;
    @XmlElement(name = "Identifier")
    protected String identifier;
    @XmlElement(name = "Attributes")
    protected Attributes attributes;

    public Attributes getAttributes() {
        return attributes;
    }

	/**
	 * Reads the status from Attributes and then EntityField, not from the mandatoryStatus
	 * attribute above, so the two can disagree. Throws NullPointerException if Attributes,
	 * EntityField or its status is missing.
	 */
	public boolean isMandatory() {
		return getAttributes().getEntityField().getMandatoryStatus().equals(EntityField.MANDATORY);
	}
	/**
	 * Uses the same source and has the same null requirements as isMandatory.
	 */
	public boolean isConditional() {
		return getAttributes().getEntityField().getMandatoryStatus().equals(EntityField.CONDITIONAL);
	}

    /**
     * Gets the value of the dataType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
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
     */
    public void setIdentifier(String value) {
        this.identifier = value;
    }

    /**
     * Gets the value of the entityField property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEntityField() {
        return entityField;
    }

    /**
     * Sets the value of the entityField property.
     * 
     */
    public void setEntityField(String value) {
        this.entityField = value;
    }

    /**
     * Gets the value of the mandatoryStatus property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMandatoryStatus() {
        return mandatoryStatus;
    }

    /**
     * Sets the value of the mandatoryStatus property.
     * 
     */
    public void setMandatoryStatus(String value) {
        this.mandatoryStatus = value;
    }

}
