/*
 * Binds one page of a register search. The results are a child element, while TotalResults and
 * TotalPages are attributes of the same element. The totals are primitive ints, so a reply without
 * them reads as 0 rather than null.
 */
package com.soldenor.lcpa.model.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The paged register search reply: one page of documents and the totals over all pages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegisterSearchType")
public class RegisterSearchType implements Serializable {
    @XmlElement(name = "SearchResults")
    protected SearchResultsType searchResults;
    @XmlAttribute(name = "TotalResults")
    protected int totalResults;
    @XmlAttribute(name = "TotalPages")
    protected int totalPages;

    public SearchResultsType getSearchResults() {
        return searchResults;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public int getTotalPages() {
        return totalPages;
    }
}
