package com.soldenor.lcpa.sa.backend.dto.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The signed-in user as the instance's /api/user call returns it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserType")
public class UserType {

    @XmlElement(name = "UserName")
    protected String userName;

    public String getUserName() {
        return userName;
    }
}
