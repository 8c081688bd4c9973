package com.soldenor.lcpa.sa.backend.dto.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access maps elements by their annotation names. The capitalised field name
 * ComposeMailSchema never reaches the XML and can be renamed freely.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MailResults")
public class MailResults {

    @XmlElement(name = "ComposeMailSchema")
    protected String ComposeMailSchema;
    /**
     * Both lists stay null when their elements are absent, so callers must check before iterating.
     */
    @XmlElement(name = "MultiValueSchemaField")
    protected List<MultiValueSchemaField> multiValueSchemaField;
    @XmlElement(name = "SingleValueSchemaField")
    protected List<SingleValueSchemaField> singleValueSchemaField;

    /**
     * Gets the value of the composeMailSchema property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getComposeMailSchema() {
        return ComposeMailSchema;
    }

    /**
     * Sets the value of the composeMailSchema property.
     *
     */
    public void setComposeMailSchema(String value) {
        this.ComposeMailSchema = value;
    }
    /**
     * Stores the list reference as given, so later changes to that list show through the getter.
     */
    public void setMultiValueSchemaField(List<MultiValueSchemaField> multiValueSchemaField) {
        this.multiValueSchemaField = multiValueSchemaField;
    }
    /**
     * Gets the value of the multiValueSchemaField property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot, or null if none was set.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MultiValueSchemaField }
     *
     *
     */
    public List<MultiValueSchemaField> getMultiValueSchemaField() {
        return this.multiValueSchemaField;
    }

    /**
     * Gets the value of the singleValueSchemaField property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot, or null if none was set.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SingleValueSchemaField }
     *
     *
     */
    public List<SingleValueSchemaField> getSingleValueSchemaField() {
        return singleValueSchemaField;
    }

    public void setSingleValueSchemaField(List<SingleValueSchemaField> singleValueSchemaField) {
        this.singleValueSchemaField = singleValueSchemaField;
    }

}
