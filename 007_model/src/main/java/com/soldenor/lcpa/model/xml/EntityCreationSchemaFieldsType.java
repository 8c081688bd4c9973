package com.soldenor.lcpa.model.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for EntityCreationSchemaFieldsType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="EntityCreationSchemaFieldsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice maxOccurs="unbounded" minOccurs="0">
 *         &lt;element ref="MultiValueSchemaField"/>
 *         &lt;element ref="SingleValueSchemaField"/>
 *       &lt;/choice>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityCreationSchemaFieldsType", propOrder = { "multiValueSchemaFieldAndSingleValueSchemaField" })
public class EntityCreationSchemaFieldsType {

    // One list holds both element kinds in document order. On marshal, JAXB picks the element name
    // from each item's runtime class, so an item of any class other than these two has no element
    // name to be written under.
    @XmlElements({
            @XmlElement(name = "MultiValueSchemaField", type = MultiValueSchemaFieldType.class),
            @XmlElement(name = "SingleValueSchemaField", type = SingleValueSchemaFieldType.class) })
    protected List<Object> multiValueSchemaFieldAndSingleValueSchemaField;

    /**
     * Gets the value of the multiValueSchemaFieldAndSingleValueSchemaField property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     *    getMultiValueSchemaFieldAndSingleValueSchemaField().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link MultiValueSchemaFieldType } {@link SingleValueSchemaFieldType }
     *
     *
     */
    public List<Object> getMultiValueSchemaFieldAndSingleValueSchemaField() {
        // Returns the field itself, first creating an empty list if it has not been set or filled
        // by unmarshalling. Items must be tested with instanceof to tell the two kinds apart.
        if (this.multiValueSchemaFieldAndSingleValueSchemaField == null) {
            this.multiValueSchemaFieldAndSingleValueSchemaField = new ArrayList<Object>();
        }
        return this.multiValueSchemaFieldAndSingleValueSchemaField;
    }

    public void setMultiValueSchemaFieldAndSingleValueSchemaField(final List<Object> multiValueSchemaFieldAndSingleValueSchemaField) {
        this.multiValueSchemaFieldAndSingleValueSchemaField = multiValueSchemaFieldAndSingleValueSchemaField;
    }
}
