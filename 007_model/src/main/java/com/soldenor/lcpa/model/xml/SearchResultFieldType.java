package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The SearchResult type is similar to Search, except it has a sortability attribute
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchResultFieldType")
public class SearchResultFieldType {

    /**
     * A required attribute held as a primitive: a missing sortable attribute reads as false, and
     * the attribute is always written.
     */
    @XmlAttribute(name = "sortable", required = true)
    protected boolean sortable;

    /**
     * Gets the value of the sortable property.
     * 
     */
    public boolean isSortable() {
        return sortable;
    }

    /**
     * Sets the value of the sortable property.
     * 
     */
    public void setSortable(boolean value) {
        this.sortable = value;
    }

}
