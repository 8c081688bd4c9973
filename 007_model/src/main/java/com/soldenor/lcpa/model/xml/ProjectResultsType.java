package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The SearchResults container with a TotalResults element
 *
 * <p>Java class for ProjectResults complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="ProjectResults"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="TotalResults" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="SearchResults" type="{}SearchResultsType"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProjectResults")
public class ProjectResultsType {

    /**
     * Starts as the text "0", so TotalResults is written even when never set. JAXB builds
     * instances through the no-arg constructor, so input lacking the element also keeps "0". The
     * count is held as text and callers parse it themselves.
     */
    @XmlElement(name = "TotalResults")
    protected String totalResults = "0";
    /**
     * Null unless set or unmarshalled; a null value is left out of the output.
     */
    @XmlElement(name = "SearchResults")
    protected SearchResultsType searchResults;

    /**
     * Gets the value of the totalResults property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTotalResults() {
        return totalResults;
    }

    /**
     * Sets the value of the totalResults property.
     *
     * @param totalResults allowed object is
     *                     {@link String }
     */
    public void setTotalResults(String totalResults) {
        this.totalResults = totalResults;
    }

    /**
     * Gets the value of the searchResults property.
     *
     * @return possible object is
     * {@link SearchResultsType }
     */
    public SearchResultsType getSearchResults() {
        return searchResults;
    }

    /**
     * Sets the value of the searchResults property.
     *
     * @param searchResults allowed object is
     *                      {@link SearchResultsType }
     */
    public void setSearchResults(SearchResultsType searchResults) {
        this.searchResults = searchResults;
    }

}
