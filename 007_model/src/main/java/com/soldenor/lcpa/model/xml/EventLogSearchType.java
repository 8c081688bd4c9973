package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 *
 *
 *         <p>
 *         Java class for EventLogSearchType complex type.
 *         <p>
 *         <p>
 *         The following schema fragment specifies the expected content contained within this class.
 *         <p>
 *         <pre>
 * &lt;complexType name="EventLogSearchType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="SearchResults" type="SearchEventLogResultsType"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="TotalResults" use="required" type="{http://www.w3.org/2001/XMLSchema}int" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EventLogSearchType", propOrder = { "searchResults" })
public class EventLogSearchType {

    // Required by the schema, but the setter accepts null. Callers must set it before marshalling.
    @XmlElement(name = "SearchResults", required = true)
    protected SearchEventLogResultsType searchResults;
    // Primitive int: an absent attribute leaves 0, and a value is always written. Nothing here
    // ties it to the number of entries held in searchResults.
    @XmlAttribute(name = "TotalResults", required = true)
    protected int totalResults;

    /**
     * Gets the value of the searchResults property.
     *
     * @return possible object is {@link SearchEventLogResultsType }
     *
     */
    public SearchEventLogResultsType getSearchResults() {
        return this.searchResults;
    }

    /**
     * Sets the value of the searchResults property.
     *
     * @param value
     *            allowed object is {@link SearchEventLogResultsType }
     *
     */
    public void setSearchResults(final SearchEventLogResultsType value) {
        this.searchResults = value;
    }

    /**
     * Gets the value of the totalResults property.
     *
     */
    public int getTotalResults() {
        return this.totalResults;
    }

    /**
     * Sets the value of the totalResults property.
     *
     */
    public void setTotalResults(final int value) {
        this.totalResults = value;
    }

}
