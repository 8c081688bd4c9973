package com.soldenor.lcpa.model.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MailSearchSchemaType", propOrder = {
        "multiValueSchemaFieldAndSingleValueSchemaField"
})
public class MailSearchSchemaType {

    // The element name selects the class, so the list holds both kinds in document order.
    // Marshalling fails if the list holds an object of any other class.
    @XmlElements({
            @XmlElement(name = "MultiValueSchemaField", type = MultiValueSchemaFieldType.class),
            @XmlElement(name = "SingleValueSchemaField", type = SingleValueSchemaFieldType.class)
    })
    protected List<Object> multiValueSchemaFieldAndSingleValueSchemaField;

    /**
     * Gets the value of the multiValueSchemaFieldAndSingleValueSchemaField
     * property.
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link MultiValueSchemaFieldType }
     * {@link SingleValueSchemaFieldType }
     * 
     * 
     */
    public List<Object> getMultiValueSchemaFieldAndSingleValueSchemaField() {
        // There is no setter; the list is created here on first access so callers can add to it.
        if (multiValueSchemaFieldAndSingleValueSchemaField == null) {
            multiValueSchemaFieldAndSingleValueSchemaField = new ArrayList<Object>();
        }
        return this.multiValueSchemaFieldAndSingleValueSchemaField;
    }

}
