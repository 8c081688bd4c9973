package com.soldenor.lcpa.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * The SearchSchemaFields element is a container for both the "SingleValue" and "MultipleValue" type
 * objects. It represents the "Search" fields in a Document Register Schema
 * 
 * <p>
 * Java class for SearchSchemaFieldsType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SearchSchemaFieldsType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;choice maxOccurs="unbounded"&gt;
 *           &lt;element name="MultiValueSchemaField" type="{}MultiValueSchemaFieldType"/&gt;
 *           &lt;element name="SingleValueSchemaField" type="{}SingleValueSchemaFieldType"/&gt;
 *         &lt;/choice&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchSchemaFieldsType", propOrder = {
    "multiValueSchemaFieldAndSingleValueSchemaField"
})
public class SearchSchemaFieldsType {

    // Models the schema's unbounded choice as one mixed list holding both field kinds in document
    // order. Each entry is written under the element name mapped to its class, so only these two
    // classes have a name here.
    @XmlElements({
        @XmlElement(name = "MultiValueSchemaField", type = MultiValueSchemaFieldType.class),
        @XmlElement(name = "SingleValueSchemaField", type = SingleValueSchemaFieldType.class)
    })
    protected List<Object> multiValueSchemaFieldAndSingleValueSchemaField;

    /**
     * Gets the value of the multiValueSchemaFieldAndSingleValueSchemaField property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot, or null if no
     * fields were set.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link MultiValueSchemaFieldType }
     * {@link SingleValueSchemaFieldType }
     * 
     * 
     */
    public List<Object> getMultiValueSchemaFieldAndSingleValueSchemaField() {
        // Null until unmarshalled with at least one field, since there is no setter or lazy
        // creation. Callers tell the two kinds apart with instanceof.
        return multiValueSchemaFieldAndSingleValueSchemaField;
    }

}
