/*
 * Read-only JAXB view of a mail's project block. With field access, each child element fills the
 * field of the matching name. propOrder fixes the element sequence when marshalling, so a new
 * field must be listed there as well or JAXB rejects the class. No field has a setter, so values
 * are set only by unmarshalling, and an absent element leaves its field null.
 */
package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The project name, address and logo of a mail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProjectDetailsType", propOrder = { "name", "address1", "address2", "address3", "city", "country", "postCode", "state", "logoPath" })
public class ProjectDetailsType {
    @XmlElement(name = "Name")
    protected String name;
    @XmlElement(name = "Address1")
    protected String address1;
    @XmlElement(name = "Address2")
    protected String address2;
    @XmlElement(name = "Address3")
    protected String address3;
    @XmlElement(name = "City")
    protected String city;
    @XmlElement(name = "Country")
    protected String country;
    @XmlElement(name = "PostCode")
    protected String postCode;
    @XmlElement(name = "State")
    protected String state;
    // The logo arrives here as a plain string element, not as a LogoPathType.
    @XmlElement(name = "LogoPath")
    protected String logoPath;

    public String getName() {
        return name;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getPostCode() {
        return postCode;
    }

    public String getState() {
        return state;
    }

    public String getLogoPath() {
        return logoPath;
    }
}
