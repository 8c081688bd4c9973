package com.soldenor.lcpa.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SchemaValuesType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SchemaValuesType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="SchemaValue" type="{}SchemaValueType" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SchemaValuesType", propOrder = {
                "schemaValue"
})
public class SchemaValuesType {

    // There is no setter and no lazy creation, so the list is non-null only after unmarshalling
    // input with at least one SchemaValue. Code building this object cannot add values through
    // getSchemaValue.
    @XmlElement(name = "SchemaValue")
    protected List<SchemaValueType> schemaValue;

    /**
     * Gets the value of the schemaValue property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot, or null if no
     * values were set.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link SchemaValueType }
     * 
     * 
     */
    public List<SchemaValueType> getSchemaValue() {
        // Callers must handle null; when present, the returned list is live.
        return schemaValue;
    }

}
