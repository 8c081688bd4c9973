/*
 * Carries one package API user for both XML and JSON. JAXB binds each element to its protected
 * field and writes the elements in the propOrder sequence when marshalling, so a new field must
 * also be added to propOrder or JAXB rejects the class. Jackson skips JSON properties this class
 * does not declare. The ids, user name and organization name have setters and can be changed after
 * reading. First name, last name and title have only getters, so only unmarshalling sets them.
 */
package com.soldenor.lcpa.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A user as the package API returns it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PackageUserType", propOrder = { "id", "userId", "userName", "userFirstName", "userLastName", "userTitle", "organizationId", "organizationName" })
public class PackageUserType {
    // Id and UserId are bound from separate elements; neither is derived from the other here.
    @XmlElement(name = "Id")
    protected Long id;
    @XmlElement(name = "UserId")
    protected Long userId;
    @XmlElement(name = "UserName")
    protected String userName;
    @XmlElement(name = "UserFirstName")
    protected String userFirstName;
    @XmlElement(name = "UserLastName")
    protected String userLastName;
    @XmlElement(name = "UserTitle")
    protected String userTitle;
    // The organization's id and name sit on the user itself, so a user carries them without a
    // separate OrganizationType.
    @XmlElement(name = "OrganizationId")
    protected Long organizationId;
    @XmlElement(name = "OrganizationName")
    protected String organizationName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public String getUserTitle() {
        return userTitle;
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }
}
