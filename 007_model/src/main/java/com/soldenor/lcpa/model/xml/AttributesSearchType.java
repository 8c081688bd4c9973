package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An empty propOrder maps to an unordered xs:all group, so SearchableField and SearchResultField
 * may appear in either order, each at most once. Neither is required, so either getter may return
 * null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributesSearchType", propOrder = {

})
public class AttributesSearchType {

    @XmlElement(name = "SearchableField")
    protected SearchableFieldType searchableField;
    @XmlElement(name = "SearchResultField")
    protected SearchResultFieldType searchResultField;

    /**
     * Gets the value of the searchableField property.
     * 
     * @return
     *     possible object is
     *     {@link SearchableFieldType }
     *     
     */
    public SearchableFieldType getSearchableField() {
        return searchableField;
    }

    /**
     * Sets the value of the searchableField property.
     * 
     * @param value
     *     allowed object is
     *     {@link SearchableFieldType }
     *     
     */
    public void setSearchableField(SearchableFieldType value) {
        this.searchableField = value;
    }

    /**
     * Gets the value of the searchResultField property.
     * 
     * @return
     *     possible object is
     *     {@link SearchResultFieldType }
     *     
     */
    public SearchResultFieldType getSearchResultField() {
        return searchResultField;
    }

    /**
     * Sets the value of the searchResultField property.
     * 
     * @param value
     *     allowed object is
     *     {@link SearchResultFieldType }
     *     
     */
    public void setSearchResultField(SearchResultFieldType value) {
        this.searchResultField = value;
    }

}
