package com.soldenor.lcpa.model.xml;

import com.soldenor.lcpa.model.xml.enums.ApprovalStatusType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p/>
 * Java class for MailType complex type.
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MailType")
public class MailType {

    /**
     * No propOrder is given, so the element order is not fixed by annotation, and reordering these
     * fields may reorder the output. FIELD access binds the fields directly, so the accessors
     * below are not used by JAXB. required=true affects only a generated schema. Without schema
     * validation, any missing required element leaves its field null.
     */
    @XmlElement(name = "ActionNote", required = true)
    protected String actionNote;
    /**
     * Bound to an enum. ApprovalStatus text that matches no constant is not kept as a string.
     */
    @XmlElement(name = "ApprovalStatus", required = true)
    protected ApprovalStatusType approvalStatus;
    @XmlElement(name = "Attachments", required = true)
    protected AttachmentsType attachments;
    /**
     * Attribute1 through Attribute4 are optional, and each has its own type. Any of them may be
     * null.
     */
    @XmlElement(name = "Attribute1")
    protected Attribute1Type attribute1;
    @XmlElement(name = "Attribute2")
    protected Attribute2Type attribute2;
    @XmlElement(name = "Attribute3")
    protected Attribute3Type attribute3;
    @XmlElement(name = "Attribute4")
    protected Attribute4Type attribute4;
    @XmlElement(name = "MailData", required = true)
    protected String mailData;
    /**
     * Primitive short: it reads as 0 when the element is absent, and it is always written, even if
     * never set.
     */
    @XmlElement(name = "ConfidentialFlag")
    protected short confidentialFlag;
    @XmlElement(name = "CorrespondenceType", required = true)
    protected String correspondenceType;
    @XmlElement(name = "ToUsers", required = true)
    protected ToUsersType toUsers;
    @XmlElement(name = "MailNo", required = true)
    protected String mailNo;
    @XmlElement(name = "Fax", required = true)
    protected String fax;
    @XmlElement(name = "Footer", required = true)
    protected String footer;
    @XmlElement(name = "FromUserDetails", required = true)
    protected FromUserDetailsType fromUserDetails;
    /**
     * Optional, unlike ThreadId. Stays null when the InRefToMailId element is absent.
     */
    @XmlElement(name = "InRefToMailId")
    protected String inRefToMailId;
    @XmlElement(name = "Notes", required = true)
    protected NotesType notes;
    /**
     * Held as a String here, while MailSchemaType holds projectId as a Long attribute. Moving an
     * id from one to the other needs parsing.
     */
    @XmlElement(name = "ProjectId")
    protected String projectId;
    @XmlElement(name = "ReasonForIssue", required = true)
    protected String reasonForIssue;
    /**
     * Optional, though most neighbouring fields are required. Stays null when absent.
     */
    @XmlElement(name = "ResponseRequired")
    protected ResponseRequiredType responseRequired;
    /**
     * RichText and FaxLog are primitive booleans. Both are always written and read as false when
     * missing, so an absent element and an explicit false cannot be told apart.
     */
    @XmlElement(name = "RichText")
    protected boolean richText;
    @XmlElement(name = "SentDate", required = true)
    protected XMLGregorianCalendar sentDate;
    @XmlElement(name = "Status", required = true)
    protected String status;
    @XmlElement(name = "Subject", required = true)
    protected String subject;
    /**
     * The only attribute of this type. A null value leaves MailId out, whereas MailAttachmentType
     * carries MailId as an element.
     */
    @XmlAttribute(name = "MailId")
    protected String mailId;
    @XmlElement(name = "ThreadId", required = true)
    protected String threadId;
    @XmlElement(name = "FaxLog")
    protected boolean faxLog;
    /**
     * MailFormFields, RestrictedFields, ProjectDetails, MailRegistrationDetails and
     * ClosedOutDetails are optional. Each is null when absent, so callers must check before
     * reading into them.
     */
    @XmlElement(name = "MailFormFields")
    protected MailFormFieldsType mailFormFields;
    @XmlElement(name = "RestrictedFields")
    protected RestrictedFieldsType restrictedFields;
     @XmlElement(name = "ProjectDetails")
    protected ProjectDetailsType projectDetails;
    @XmlElement(name = "MailRegistrationDetails")
    protected MailRegistrationDetailsType mailRegistrationDetails;
           @XmlElement(name = "ClosedOutDetails")
    protected ClosedOutDetails closedOutDetails;

    /**
     * Gets the value of the actionNote property.
     * 
     * @return possible object is {@link String }
     */
    public String getActionNote() {
        return this.actionNote;
    }

    /**
     * Sets the value of the actionNote property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setActionNote(String value) {
        this.actionNote = value;
    }

    /**
     * Gets the value of the approvalStatus property.
     * 
     * @return possible object is {@link ApprovalStatusType }
     */
    public ApprovalStatusType getApprovalStatus() {
        // May be null when ApprovalStatus was missing or matched no constant.
        return this.approvalStatus;
    }

    /**
     * Sets the value of the approvalStatus property.
     * 
     * @param value
     *            allowed object is {@link ApprovalStatusType }
     */
    public void setApprovalStatus(ApprovalStatusType value) {
        this.approvalStatus = value;
    }

    /**
     * Gets the value of the attachments property.
     * 
     * @return possible object is {@link AttachmentsType }
     */
    public AttachmentsType getAttachments() {
        return this.attachments;
    }

    /**
     * Sets the value of the attachments property.
     * 
     * @param value
     *            allowed object is {@link AttachmentsType }
     */
    public void setAttachments(AttachmentsType value) {
        this.attachments = value;
    }

    /**
     * Gets the value of the attribute1 property.
     * 
     * @return possible object is {@link Attribute1Type }
     */
    public Attribute1Type getAttribute1() {
        return this.attribute1;
    }

    /**
     * Sets the value of the attribute1 property.
     * 
     * @param value
     *            allowed object is {@link Attribute1Type }
     */
    public void setAttribute1(Attribute1Type value) {
        this.attribute1 = value;
    }

    /**
     * Gets the value of the attribute2 property.
     * 
     * @return possible object is {@link Attribute2Type }
     */
    public Attribute2Type getAttribute2() {
        return this.attribute2;
    }

    /**
     * Sets the value of the attribute2 property.
     * 
     * @param value
     *            allowed object is {@link Attribute2Type }
     */
    public void setAttribute2(Attribute2Type value) {
        this.attribute2 = value;
    }

    /**
     * Gets the value of the attribute3 property.
     * 
     * @return possible object is {@link Attribute3Type }
     */
    public Attribute3Type getAttribute3() {
        return this.attribute3;
    }

    /**
     * Sets the value of the attribute3 property.
     * 
     * @param value
     *            allowed object is {@link Attribute3Type }
     */
    public void setAttribute3(Attribute3Type value) {
        this.attribute3 = value;
    }

    /**
     * Gets the value of the attribute4 property.
     * 
     * @return possible object is {@link Attribute4Type }
     */
    public Attribute4Type getAttribute4() {
        return this.attribute4;
    }

    /**
     * Sets the value of the attribute4 property.
     * 
     * @param value
     *            allowed object is {@link Attribute4Type }
     */
    public void setAttribute4(Attribute4Type value) {
        this.attribute4 = value;
    }

    /**
     * Gets the value of the mailData property.
     * 
     * @return the value of the mailData property.
     */
    public String getMailData() {
        return this.mailData;
    }

    /**
     * Sets the value of the mailData property.
     * 
     * @param value
     *            the new value of the mailData property.
     */
    public void setMailData(String value) {
        this.mailData = value;
    }

    /**
     * Gets the value of the confidentialFlag property.
     * 
     */
    public short getConfidentialFlag() {
        // Returns 0 both when the flag was absent and when it was sent as 0.
        return this.confidentialFlag;
    }

    /**
     * Sets the value of the confidentialFlag property.
     * 
     */
    public void setConfidentialFlag(short value) {
        this.confidentialFlag = value;
    }

    /**
     * Gets the value of the correspondenceType property.
     * 
     * @return possible object is {@link String }
     */
    public String getCorrespondenceType() {
        return this.correspondenceType;
    }

    /**
     * Sets the value of the correspondenceType property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setCorrespondenceType(String value) {
        this.correspondenceType = value;
    }

    /**
     * Gets the value of the toUsers property.
     * 
     * @return possible object is {@link ToUsersType }
     */
    public ToUsersType getToUsers() {
        return this.toUsers;
    }

    /**
     * Sets the value of the toUsers property.
     * 
     * @param value
     *            allowed object is {@link ToUsersType }
     */
    public void setToUsers(ToUsersType value) {
        this.toUsers = value;
    }

    /**
     * Gets the value of the mailNo property.
     * 
     * @return possible object is {@link String }
     */
    public String getMailNo() {
        return this.mailNo;
    }

    /**
     * Sets the value of the mailNo property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setMailNo(String value) {
        this.mailNo = value;
    }

    /**
     * Gets the value of the fax property.
     * 
     * @return possible object is {@link String }
     */
    public String getFax() {
        return this.fax;
    }

    /**
     * Sets the value of the fax property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setFax(String value) {
        this.fax = value;
    }

    /**
     * Gets the value of the footer property.
     * 
     * @return possible object is {@link String }
     */
    public String getFooter() {
        return this.footer;
    }

    /**
     * Sets the value of the footer property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setFooter(String value) {
        this.footer = value;
    }

    /**
     * Gets the value of the fromUserDetails property.
     * 
     * @return possible object is {@link FromUserDetailsType }
     */
    public FromUserDetailsType getFromUserDetails() {
        return this.fromUserDetails;
    }

    /**
     * Sets the value of the fromUserDetails property.
     * 
     * @param value
     *            allowed object is {@link FromUserDetailsType }
     */
    public void setFromUserDetails(FromUserDetailsType value) {
        this.fromUserDetails = value;
    }

    /**
     * Gets the value of the inRefToMailId property.
     * 
     * @return possible object is {@link String }
     */
    public String getInRefToMailId() {
        return this.inRefToMailId;
    }

    /**
     * Sets the value of the inRefToMailId property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setInRefToMailId(String value) {
        this.inRefToMailId = value;
    }

    /**
     * Gets the value of the notes property.
     * 
     * @return possible object is {@link NotesType }
     */
    public NotesType getNotes() {
        return this.notes;
    }

    /**
     * Sets the value of the notes property.
     * 
     * @param value
     *            allowed object is {@link NotesType }
     */
    public void setNotes(NotesType value) {
        this.notes = value;
    }

    /**
     * Gets the value of the reasonForIssue property.
     * 
     * @return possible object is {@link String }
     */
    public String getReasonForIssue() {
        return this.reasonForIssue;
    }

    /**
     * Sets the value of the reasonForIssue property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setReasonForIssue(String value) {
        this.reasonForIssue = value;
    }

    /**
     * Gets the value of the responseRequired property.
     * 
     * @return possible object is {@link ResponseRequiredType }
     */
    public ResponseRequiredType getResponseRequired() {
        return this.responseRequired;
    }

    /**
     * Sets the value of the responseRequired property.
     * 
     * @param value
     *            allowed object is {@link ResponseRequiredType }
     */
    public void setResponseRequired(ResponseRequiredType value) {
        this.responseRequired = value;
    }

    /**
     * Gets the value of the richText property.
     */
    public boolean isRichText() {
        return this.richText;
    }

    /**
     * Sets the value of the richText property.
     */
    public void setRichText(boolean value) {
        this.richText = value;
    }

    /**
     * Gets the value of the sentDate property.
     * 
     * @return possible object is {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getSentDate() {
        // Returns the stored mutable calendar itself, not a copy.
        return this.sentDate;
    }

    /**
     * Sets the value of the sentDate property.
     * 
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     */
    public void setSentDate(XMLGregorianCalendar value) {
        this.sentDate = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return possible object is {@link String }
     */
    public String getStatus() {
        return this.status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setStatus(String value) {
        this.status = value;
    }

    /**
     * Gets the value of the subject property.
     * 
     * @return possible object is {@link String }
     */
    public String getSubject() {
        return this.subject;
    }

    /**
     * Sets the value of the subject property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setSubject(String value) {
        this.subject = value;
    }

    /**
     * Gets the value of the mailId property.
     * 
     * @return possible object is {@link String }
     */
    public String getMailId() {
        return this.mailId;
    }

    /**
     * Sets the value of the mailId property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setMailId(String value) {
        this.mailId = value;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public boolean isFaxLog() {
        return faxLog;
    }

    public void setFaxLog(boolean faxLog) {
        this.faxLog = faxLog;
    }

    public MailFormFieldsType getMailFormFields() {
        return mailFormFields;
    }

    public void setMailFormFields(MailFormFieldsType mailFormFields) {
        this.mailFormFields = mailFormFields;
    }

    public RestrictedFieldsType getRestrictedFields() {
        return restrictedFields;
    }

    public void setRestrictedFields(RestrictedFieldsType restrictedFields) {
        this.restrictedFields = restrictedFields;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public ProjectDetailsType getProjectDetails() {
        return projectDetails;
    }

    public void setProjectDetails(ProjectDetailsType projectDetails) {
        this.projectDetails = projectDetails;
    }

    public MailRegistrationDetailsType getMailRegistrationDetails() {
        return mailRegistrationDetails;
    }

    public void setMailRegistrationDetails(MailRegistrationDetailsType mailRegistrationDetails) {
        this.mailRegistrationDetails = mailRegistrationDetails;
    }

    public ClosedOutDetails getClosedOutDetails() {
        return closedOutDetails;
    }

    public void setClosedOutDetails(ClosedOutDetails closedOutDetails) {
        this.closedOutDetails = closedOutDetails;
    }
    
}
