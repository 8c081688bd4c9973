package com.soldenor.lcpa.sa.backend.dto.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound to the schema type User. With field access only the annotation name UserId reaches the
 * XML, not the capitalised field name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "User")
public class UserInfo {

    @XmlElement(name = "UserId")
    protected String UserId;
    @XmlElement(name = "OrganizationName")
    protected String organizationName;

    /**
     * Gets the value of the userId property.
     */
    public String getUserId() {
        return UserId;
    }

    /**
     * Sets the value of the userId property.
     *
     */
    public void setUserId(String value) {
        this.UserId = value;
    }

    /**
     * Gets the value of the organizationName property.
     */
    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * Sets the value of the organizationName property.
     *
     */
    public void setOrganizationName(String value) {
        this.organizationName = value;
    }

}
