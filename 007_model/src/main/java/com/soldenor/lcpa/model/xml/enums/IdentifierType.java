/*
 * Names the items a schema field entry can refer to, pairing each constant with the exact text
 * JAXB uses for it. The casing of that text is not uniform: earlier entries use capitalised words
 * such as "MailSubject", while later ones mostly use lowercase run-together text such as "docno".
 * The text therefore cannot be derived from the constant name. fromValue reverses the mapping by
 * scanning every constant.
 */
package com.soldenor.lcpa.model.xml.enums;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "IdentifierType")
@XmlEnum
public enum IdentifierType {

    @XmlEnumValue("TotalAttachmentCount")
    TOTAL_ATTACHMENT_COUNT("TotalAttachmentCount"),
    @XmlEnumValue("AttachedDocId")
    ATTACHED_DOC_ID("AttachedDocId"),
    @XmlEnumValue("MailSubject")
    MAIL_SUBJECT("MailSubject"),
    @XmlEnumValue("MailBody")
    MAIL_BODY("MailBody"),
    @XmlEnumValue("MailTypeId")
    MAIL_TYPE_ID("MailTypeId"),
    /**
     * ToUserId, CcUserId and BccUserId run parallel to the TO, CC and BCC kinds in
     * DistributionTypeT, though no code here links them.
     */
    @XmlEnumValue("ToUserId")
    TO_USER_ID("ToUserId"),
    @XmlEnumValue("CcUserId")
    CC_USER_ID("CcUserId"),
    @XmlEnumValue("BccUserId")
    BCC_USER_ID("BccUserId"),
    @XmlEnumValue("ReasonForIssue")
    REASON_FOR_ISSUE("ReasonForIssue"),
    @XmlEnumValue("ResponseRequired")
    RESPONSE_REQUIRED("ResponseRequired"),
    @XmlEnumValue("ResponseRequiredDate")
    RESPONSE_REQUIRED_DATE("ResponseRequiredDate"),
    @XmlEnumValue("Attribute1")
    ATTRIBUTE_1("Attribute1"),
    @XmlEnumValue("Attribute2")
    ATTRIBUTE_2("Attribute2"),
    @XmlEnumValue("Attribute3")
    ATTRIBUTE_3("Attribute3"),
    @XmlEnumValue("Attribute4")
    ATTRIBUTE_4("Attribute4"),
    /**
     * These lowercase texts must be matched exactly, so "ToUserFullName" would not resolve to
     * TOUSERFULLNAME.
     */
    @XmlEnumValue("touserfullname")
    TOUSERFULLNAME("touserfullname"),
    @XmlEnumValue("fromUserDetails")
    FROM_USER_DETAILS("fromUserDetails"),
    @XmlEnumValue("tostatusid")
    TOSTATUSID("tostatusid"),
    @XmlEnumValue("totalAttachmentsSize")
    TOTAL_ATTACHMENTS_SIZE("totalAttachmentsSize"),
    @XmlEnumValue("sentdate")
    SENTDATE("sentdate"),
    @XmlEnumValue("reasonforissueid")
    REASONFORISSUEID("reasonforissueid"),
    @XmlEnumValue("confidential")
    CONFIDENTIAL("confidential"),
    @XmlEnumValue("fromtradingname")
    FROMTRADINGNAME("fromtradingname"),
    @XmlEnumValue("docno")
    DOCNO("docno"),
    @XmlEnumValue("subject")
    SUBJECT("subject"),
    @XmlEnumValue("responsedate")
    RESPONSEDATE("responsedate"),
    @XmlEnumValue("corrtypeid")
    CORRTYPEID("corrtypeid"),
    @XmlEnumValue("corrdata")
    CORRDATA("corrdata"),
    @XmlEnumValue("fromuserfullname")
    FROMUSERFULLNAME("fromuserfullname"),
    @XmlEnumValue("totradingname")
    TOTRADINGNAME("totradingname"),
    @XmlEnumValue("mailRecipients")
    MAIL_RECIPIENTS("mailRecipients");
    private final String value;

    IdentifierType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Performs an exact, case-sensitive comparison in declaration order. Unknown or null input
     * throws IllegalArgumentException carrying that input, and null is never returned.
     */
    public static IdentifierType fromValue(String v) {
        for (IdentifierType c: IdentifierType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
