package com.soldenor.lcpa.sa.backend.dto.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The schema type name ProjectResults differs from the class name, and the XML follows the
 * annotation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProjectResults")
public class ProjectResultsType {

    /**
     * Kept as text. Nothing here parses it, so a non-numeric value is stored unchanged.
     */
    @XmlElement(name = "TotalResults")
    protected String totalResults;
    @XmlElement(name = "SearchResults")
    protected SearchResultsType searchResults;

    /**
     * Gets the value of the totalResults property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getTotalResults() {
        return totalResults;
    }

    /**
     * Sets the value of the totalResults property.
     *
     */
    public void setTotalResults(String value) {
        this.totalResults = value;
    }

    /**
     * Gets the value of the searchResults property.
     */
    public SearchResultsType getSearchResults() {
        return searchResults;
    }

    /**
     * Sets the value of the searchResults property.
     *
     */
    public void setSearchResults(SearchResultsType value) {
        this.searchResults = value;
    }

}
