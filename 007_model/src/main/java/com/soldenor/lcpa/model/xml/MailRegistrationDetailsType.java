/*
 * Carries whether a mail is registered and by which user, bound to XML through its fields, so the
 * getter and setter names play no part in the element names.
 */
package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MailRegistrationDetailsType")
public class MailRegistrationDetailsType {

    /**
     * As a primitive boolean, an absent IsRegistered element unmarshals as false, and the element
     * is always written, even when false.
     */
    @XmlElement(name = "IsRegistered")
    protected boolean isRegistered;

    /**
     * A null value in either user field is left out of the marshalled XML.
     */
    @XmlElement(name = "RegisteredByUserFullName")
    protected String registeredByUserFullName;
    @XmlElement(name = "RegisteredByUserId")
    protected String registeredByUserId;

    public boolean isRegistered() {
        return isRegistered;
    }

    public void setRegistered(boolean isRegistered) {
        this.isRegistered = isRegistered;
    }

    public String getRegisteredByUserFullName() {
        return registeredByUserFullName;
    }

    public void setRegisteredByUserFullName(String registeredByUserFullName) {
        this.registeredByUserFullName = registeredByUserFullName;
    }

    public String getRegisteredByUserId() {
        return registeredByUserId;
    }

    public void setRegisteredByUserId(String registeredByUserId) {
        this.registeredByUserId = registeredByUserId;
    }

}
