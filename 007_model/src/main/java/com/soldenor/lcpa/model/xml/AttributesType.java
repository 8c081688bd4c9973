package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Same content as AttributesSearchType, but a distinct XML type. The empty propOrder allows both
 * elements in any order, at most once each, and both may be absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributesType", propOrder = {

})
public class AttributesType {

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
