/*
 * Binds the SearchResults XML type, whose User elements become a list of PackageUserType;
 * GroupUser nests it under SearchResults.
 */
package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchResults")
public class UserSearchResult {

    /**
     * Each repeated User child is one entry, with no wrapper element around them.
     */
    @XmlElement(name = "User")
    private List<PackageUserType> users;

    public List<PackageUserType> getUsers() {
        return users;
    }

    public void setUsers(List<PackageUserType> users) {
        this.users = users;
    }
}
