package com.soldenor.lcpa.sa.backend.dto.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds the repeated MultiValueSchemaField elements. With field access, JAXB writes the list
 * straight into the field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityCreationSchemaFields")
public class EntityCreationSchemaFields {

    @XmlElement(name = "MultiValueSchemaField")
    protected List<MultiValueSchemaField> multiValueSchemaField;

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
        return multiValueSchemaField;
    }

    /**
     * Stores the given list reference as is, so the caller and this object share one list.
     */
    public void setMultiValueSchemaField(List<MultiValueSchemaField> multiValueSchemaField) {
        this.multiValueSchemaField = multiValueSchemaField;
    }

}
