package com.soldenor.lcpa.model.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The paged mail search reply of one mail box: one page of mails and the totals over all pages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MailSearchType")
public class MailSearchType implements Serializable {
    @XmlElement(name = "SearchResults")
    protected MailSearchResultsType searchResults;
    @XmlAttribute(name = "TotalResults")
    protected int totalResults;
    @XmlAttribute(name = "TotalPages")
    protected int totalPages;

    public MailSearchResultsType getSearchResults() {
        return searchResults;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public int getTotalPages() {
        return totalPages;
    }
}
