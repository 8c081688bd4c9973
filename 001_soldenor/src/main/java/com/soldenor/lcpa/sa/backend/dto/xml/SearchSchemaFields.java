/*
 * JAXB binding for a SearchSchemaFields element, collecting each repeated MultiValueSchemaField
 * child into one list.
 */
package com.soldenor.lcpa.sa.backend.dto.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchSchemaFields")
public class SearchSchemaFields {

    @XmlElement(name = "MultiValueSchemaField")
    protected List<MultiValueSchemaField> multiValueSchemaField;

    /**
     * Returns the live list, not a copy, or null when nothing was unmarshalled or set.
     */
    public List<MultiValueSchemaField> getMultiValueSchemaField() {
        return multiValueSchemaField;
    }

   /**
    * Stores the given reference as is, without copying it.
    */
   public void setMultiValueSchemaField(List<MultiValueSchemaField> multiValueSchemaField) {
        this.multiValueSchemaField = multiValueSchemaField;
    }

}
