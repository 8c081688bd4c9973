/*
 * JAXB binding for a list of user ids, each read from a repeated UserId element.
 */
package com.soldenor.lcpa.model.xml;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The ids of the users that may see a confidential document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfidentialUserIdListType")
public class ConfidentialUserIdListType implements Serializable {
    /**
     * Bound by field access, so JAXB fills it without a setter. getUserIds returns this same list,
     * so edits by a caller change the object.
     */
    @XmlElement(name = "UserId")
    protected List<String> userIds;

    public List<String> getUserIds() {
        return userIds;
    }
}
