/*
 * Maps the UserResults XML type: a TotalResults attribute plus a nested SearchResults element that
 * holds the user list. JAXB binds the fields directly, so the getters and setters serve only
 * callers.
 */
package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserResults")
public class GroupUser {

    /**
     * Stays 0 when the attribute is absent, since an int cannot be null.
     */
    @XmlAttribute(name = "TotalResults")
    private int totalResults;

    /**
     * Stays null when no SearchResults element is present.
     */
    @XmlElement(name = "SearchResults")
    private UserSearchResult searchResults;

    public int getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(int totalResults) {
        this.totalResults = totalResults;
    }

    public UserSearchResult getSearchResults() {
        return searchResults;
    }

    public void setSearchResults(UserSearchResult searchResults) {
        this.searchResults = searchResults;
    }
}
