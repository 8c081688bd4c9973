/*
 * Maps the five approval states to and from their XML text. Each constant stores the exact string
 * JAXB writes and reads, including the apostrophe in "Don't Process".
 */
package com.soldenor.lcpa.model.xml.enums;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ApprovalStatusType")
@XmlEnum
public enum ApprovalStatusType {

    @XmlEnumValue("Don't Process")
    DON_T_PROCESS("Don't Process"),
    @XmlEnumValue("Error")
    ERROR("Error"),
    @XmlEnumValue("Waiting Approval")
    WAITING_APPROVAL("Waiting Approval"),
    @XmlEnumValue("Approved")
    APPROVED("Approved"),
    @XmlEnumValue("Rejected")
    REJECTED("Rejected");
    private final String value;

    ApprovalStatusType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Compares the stored text exactly and case-sensitively. Input such as "approved", or null,
     * matches no constant and throws IllegalArgumentException carrying that input.
     */
    public static ApprovalStatusType fromValue(String v) {
        for (ApprovalStatusType c: ApprovalStatusType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
