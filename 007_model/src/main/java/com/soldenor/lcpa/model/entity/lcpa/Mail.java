/*
 * JPA entity for one mail, stored in the MAIL table. It holds the header fields, the CLOB body,
 * flags for the inbox, sent and draft boxes, and links to the sender, recipients, notes,
 * attachments, project and registration details. Form field values are held in two keyed maps, and
 * @Where clauses decide which FieldValue rows each map loads. @DynamicUpdate makes Hibernate write
 * only the changed columns in each UPDATE, and IndexingListener's callbacks run on the entity's
 * lifecycle events. Jackson looks up the filter registered as "Mail" when serializing. The getters
 * hand back the live field objects, so changes made to a returned set or map are what Hibernate
 * flushes.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.indexing.IndexingListener;
import com.soldenor.lcpa.model.utils.CustomDateDeserializer;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Where;

/**
 * Persists Mail details.
 */
@JsonFilter("Mail")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_MAIL", allocationSize = 1)
@Table(name = "MAIL")
@EntityListeners(IndexingListener.class)
public class Mail extends BaseEntity {

    private static final long serialVersionUID = 6049842753268297326L;
    /**
     * Most string columns here declare length 1048576, which only shapes generated DDL; it sets no
     * runtime check on the Java side.
     */
    @Column(length = 1048576) private String approvalStatus;

    /**
     * RegisteredDocumentAttachment.mail owns this link, so adding an attachment to this set alone
     * stores no foreign key; its mail field must point back here. The set is loaded eagerly, and
     * every operation on the mail cascades to it.
     */
    @OneToMany(mappedBy = "mail", fetch = FetchType.EAGER, cascade = CascadeType.ALL) private Set<RegisteredDocumentAttachment> documentAttachments;
    
    
    /**
     * Unidirectional link whose PARENT_MAIL_ID column lives in MAIL_ATTACHMENT and cannot be null.
     * It is a separate column from ATTACHED_MAIL_ID, which MailAttachment.mail uses. The set is
     * lazy, so reading it after the session closes raises Hibernate's lazy initialization error.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "PARENT_MAIL_ID", referencedColumnName = "ID", nullable = false)
    private Set<MailAttachment> mailAttachments;
    /**
     * The MAIL_ID join column sits in the local file attachment table and is NOT NULL, so each row
     * there must belong to a mail.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @JoinColumn(name = "MAIL_ID", referencedColumnName = "ID", nullable = false)
    private Set<LocalFileAttachment> localFileAttachments;
    /**
     * The box flags are Boolean wrappers, so a row never given a value reads back as null rather
     * than false. Callers must test for null before unboxing.
     */
    @Column(columnDefinition = "BOOLEAN")private Boolean inInBox;
    @Column(columnDefinition = "BOOLEAN")private Boolean inSentBox;
    @Column(columnDefinition = "BOOLEAN")private Boolean inDraftBox;
    /**
     * Each of the four attribute slots pairs an eagerly loaded set of strings, kept in its own
     * collection table, with a single string column.
     */
    @Column @ElementCollection(targetClass = String.class, fetch = FetchType.EAGER) private Set<String> attribute1TypeNames;
    @Column(length = 1048576) private String attribute1Type;
    @Column @ElementCollection(targetClass = String.class, fetch = FetchType.EAGER) private Set<String> attribute2TypeNames;
    @Column(length = 1048576) private String attribute2Type;
    @Column @ElementCollection(targetClass = String.class, fetch = FetchType.EAGER) private Set<String> attribute3TypeNames;
    @Column(length = 1048576) private String attribute3Type;
    @Column @ElementCollection(targetClass = String.class, fetch = FetchType.EAGER) private Set<String> attribute4TypeNames;
    @Column(length = 1048576) private String attribute4Type;
    /**
     * A primitive field, so a new mail starts as non-confidential and a null can never be stored.
     */
    private boolean confidentialFlag;
    @Column(length = 1048576) private String correspondenceType;
    /**
     * The body must be present: optional=false and the NOT NULL column make an insert with a null
     * mailData fail. LAZY on a basic field is only a hint, which Hibernate honours only with
     * bytecode enhancement.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY, optional = false)
    @Column(name = "MAIL_DATA", columnDefinition = "CLOB NOT NULL")
    private String mailData;
    /**
     * MailUser rows carry MAIL_ID. The set is loaded eagerly, and saving or deleting the mail
     * cascades to every recipient.
     */
    @OneToMany(
        fetch = FetchType.EAGER,
        cascade = CascadeType.ALL
    )
    @JoinColumn(name = "MAIL_ID", referencedColumnName = "ID")
    private Set<MailUser> mailRecipients;
    /**
     * Persist and merge cascade, so a new details object is saved together with the mail. There is
     * no remove cascade, so deleting the mail leaves the details row in place. The NOT NULL join
     * column means a mail cannot be inserted without project details.
     */
    @ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
    @JoinColumn(
        name = "MAIL_PROJECT_DETAILS_ID", referencedColumnName = "ID", nullable = false
    )
    private MailProjectDetails projectDetails;
    @Column(length = 1048576) private String mailNo;
    /**
     * String identifier held in the MAIL table's own MAIL_ID column and kept unique, so a second
     * mail with the same value fails on insert. It is a different column from the MAIL_ID foreign
     * keys in the recipient, note and local file tables.
     */
    @Column(unique = true, name = "MAIL_ID", length = 1048576) private String mailId;
    @Column(length = 1048576) private String actionNote;
    @Column(length = 1048576) private String fax;
    @Column(length = 1048576) private String footer;
    /**
     * Nullable wrapper; null means the value was never set.
     */
    private Boolean filesAreDownloaded;
    /**
     * The sender record is loaded eagerly and shares every operation on the mail. FROM_USER_ID is
     * NOT NULL, so a mail needs a sender before it can be inserted.
     */
    @OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
        @JoinColumn(name = "FROM_USER_ID", referencedColumnName = "ID", nullable = false) private MailUserInfo fromUserDetails;
    /**
     * Notes are joined through MAIL_ID in their own table and cascade with the mail.
     */
    @OneToMany(
        fetch = FetchType.EAGER,
        cascade = CascadeType.ALL
    )
    @JoinColumn(name = "MAIL_ID", referencedColumnName = "ID")
    private Set<Note> notes;
    /**
     * Stored as a plain string, independent of the projectDetails link.
     */
    @Column(length = 1048576) private String projectId;
    @Column(length = 1048576) private String reasonForIssue;
    /**
     * The JSON form of this date is produced and read by the custom serializer pair rather than by
     * Jackson's default LocalDateTime handling. The same applies to sentDate and closedoutDate.
     */
    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class) private LocalDateTime responseRequiredDate;
    @Column(length = 1048576) private String responseRequiredMessage;
    private Boolean richMailText;
    /**
     * Optional link, since no nullable=false is set. It cascades persist and merge only.
     */
    @ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
    @JoinColumn(name = "MAIL_REGISTRATION_DETAILS_ID", referencedColumnName = "ID")
    private MailRegistrationDetails mailRegistrationDetails;
    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class) private LocalDateTime sentDate;
    @Column(length = 1048576) private String status;
    @Column(length = 1048576) private String subject;
    @Column(length = 1048576) private String threadId;
    /**
     * A primitive boolean, so it defaults to false.
     */
    @Column(length = 1048576) private boolean faxLog;
    /**
     * The Java name and the column name INREFTOMAILID differ; queries written in SQL must use the
     * column name.
     */
    @Column(name = "INREFTOMAILID", length = 1048576) private String inRefToMailNo;
    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class) private LocalDateTime closedoutDate;
    @OneToMany(mappedBy = "mail", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @MapKeyColumn(name = "MAPKEY", nullable = true)
    @Where(clause = "FIELD_TYPE_ID IN (SELECT FIELD_TYPE.ID FROM ARCHIVE.FIELD_TYPE WHERE FIELD_TYPE.FIELDTYPECLASS = 'MAILFORMFIELD')")
    private Map<String, FieldValue> mailFormFields = new HashMap<String, FieldValue>();
    /**
     * Uses the same FieldValue.mail link and MAPKEY column as mailFormFields; each map loads only
     * the values whose field type is of its own class.
     */
    @OneToMany(mappedBy = "mail", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @MapKeyColumn(name = "MAPKEY", nullable = true)
    @Where(clause = "FIELD_TYPE_ID IN (SELECT FIELD_TYPE.ID FROM ARCHIVE.FIELD_TYPE WHERE FIELD_TYPE.FIELDTYPECLASS = 'RESTRICTEDFIELD')")
    private Map<String, FieldValue> restrictedFields = new HashMap<String, FieldValue>();
    
  /**
   * The EML and PDF flags are primitives that start false. Each flag is set apart from its path,
   * and nothing here keeps a flag and its path in step.
   */
  private boolean emlGenerated;
    
    private String emlFilePath;
    
    private boolean pdfGenerated;
    
    private String pdfFilePath;
    
    
    /**
     * Returns the stored flag only; no file is checked.
     */
    public boolean isPdfGenerated() {
		return pdfGenerated;
	}

	public void setPdfGenerated(boolean pdfGenerated) {
		this.pdfGenerated = pdfGenerated;
	}

	public String getPdfFilePath() {
		return pdfFilePath;
	}

	public void setPdfFilePath(String pdfFilePath) {
		this.pdfFilePath = pdfFilePath;
	}

	public boolean isEmlGenerated() {
		return emlGenerated;
	}

	public void setEmlGenerated(boolean emlGenerated) {
		this.emlGenerated = emlGenerated;
	}

	public String getEmlFilePath() {
		return emlFilePath;
	}

	public void setEmlFilePath(String emlFilePath) {
		this.emlFilePath = emlFilePath;
	}

	public String getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(String approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public Set<RegisteredDocumentAttachment> getDocumentAttachments() {
        return documentAttachments;
    }

    public void setDocumentAttachments(Set<RegisteredDocumentAttachment> documentAttachments) {
        this.documentAttachments = documentAttachments;
    }
    
    

    public Set<MailAttachment> getMailAttachments() {
		return mailAttachments;
	}

	public void setMailAttachments(Set<MailAttachment> mailAttachments) {
		this.mailAttachments = mailAttachments;
	}

	public Set<String> getAttribute1TypeNames() {
        return attribute1TypeNames;
    }

    public void setAttribute1TypeNames(Set<String> attribute1TypeNames) {
        this.attribute1TypeNames = attribute1TypeNames;
    }

    public String getAttribute1Type() {
        return attribute1Type;
    }

    public void setAttribute1Type(String attribute1Type) {
        this.attribute1Type = attribute1Type;
    }

    public Set<String> getAttribute2TypeNames() {
        return attribute2TypeNames;
    }

    public void setAttribute2TypeNames(Set<String> attribute2TypeNames) {
        this.attribute2TypeNames = attribute2TypeNames;
    }

    public String getAttribute2Type() {
        return attribute2Type;
    }

    public void setAttribute2Type(String attribute2Type) {
        this.attribute2Type = attribute2Type;
    }

    public Set<String> getAttribute3TypeNames() {
        return attribute3TypeNames;
    }

    public void setAttribute3TypeNames(Set<String> attribute3TypeNames) {
        this.attribute3TypeNames = attribute3TypeNames;
    }

    public String getAttribute3Type() {
        return attribute3Type;
    }

    public void setAttribute3Type(String attribute3Type) {
        this.attribute3Type = attribute3Type;
    }

    public Set<String> getAttribute4TypeNames() {
        return attribute4TypeNames;
    }

    public void setAttribute4TypeNames(Set<String> attribute4TypeNames) {
        this.attribute4TypeNames = attribute4TypeNames;
    }

    public String getAttribute4Type() {
        return attribute4Type;
    }

    public void setAttribute4Type(String attribute4Type) {
        this.attribute4Type = attribute4Type;
    }

    /**
     * A boolean property with a get prefix, so bean tools see it as confidentialFlag through this
     * getter.
     */
    public boolean getConfidentialFlag() {
        return confidentialFlag;
    }

    public void setConfidentialFlag(boolean confidentialFlag) {
        this.confidentialFlag = confidentialFlag;
    }

    public String getCorrespondenceType() {
        return correspondenceType;
    }

    public void setCorrespondenceType(String correspondenceType) {
        this.correspondenceType = correspondenceType;
    }

    public Set<MailUser> getMailRecipients() {
        return mailRecipients;
    }

    public void setMailRecipients(Set<MailUser> mailRecipients) {
        this.mailRecipients = mailRecipients;
    }

    public String getMailNo() {
        return mailNo;
    }

    public void setMailNo(String mailNo) {
        this.mailNo = mailNo;
    }
    
    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public MailUserInfo getFromUserDetails() {
        return fromUserDetails;
    }

    public void setFromUserDetails(MailUserInfo fromUserInfo) {
        this.fromUserDetails = fromUserInfo;
    }

    public Set<Note> getNotes() {
        return notes;
    }

    public void setNotes(Set<Note> notes) {
        this.notes = notes;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getReasonForIssue() {
        return reasonForIssue;
    }

    public void setReasonForIssue(String reasonForIssue) {
        this.reasonForIssue = reasonForIssue;
    }

    public LocalDateTime getResponseRequiredDate() {
        return responseRequiredDate;
    }

    public void setResponseRequiredDate(LocalDateTime responseRequiredDate) {
        this.responseRequiredDate = responseRequiredDate;
    }

    public String getResponseRequiredMessage() {
        return responseRequiredMessage;
    }

    public void setResponseRequiredMessage(String responseRequiredMessage) {
        this.responseRequiredMessage = responseRequiredMessage;
    }

    /**
     * May return null when the flag was never set.
     */
    public Boolean getRichMailText() {
        return richMailText;
    }

    public void setRichMailText(Boolean richMailText) {
        this.richMailText = richMailText;
    }

    public LocalDateTime getSentDate() {
        return sentDate;
    }

    public void setSentDate(LocalDateTime sentDate) {
        this.sentDate = sentDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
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

    /**
     * Returns the live map; entries added here are saved through the cascade once their
     * FieldValue.mail points at this mail.
     */
    public Map<String, FieldValue> getMailFormFields() {
        return mailFormFields;
    }

    /**
     * Replaces the whole map reference. The entries it holds still need their FieldValue.mail set,
     * or no link is stored.
     */
    public void setMailFormFields(Map<String, FieldValue> mailFormFields) {
        this.mailFormFields = mailFormFields;
    }

    public Map<String, FieldValue> getRestrictedFields() {
        return restrictedFields;
    }

    public void setRestrictedFields(Map<String, FieldValue> restrictedFields) {
        this.restrictedFields = restrictedFields;
    }

    public String getActionNote() {
        return actionNote;
    }

    public void setActionNote(String actionNote) {
        this.actionNote = actionNote;
    }
    
    
    
    public Set<LocalFileAttachment> getLocalFileAttachments() {
		return localFileAttachments;
	}

	public void setLocalFileAttachments(Set<LocalFileAttachment> localFileAttachments) {
		this.localFileAttachments = localFileAttachments;
	}

	/**
	 * When lazy basic loading is active, this first read may trigger a separate query and needs an
	 * open session.
	 */
	public String getMailData() {
        return mailData;
    }

    public void setMailData(String mailData) {
        this.mailData = mailData;
    }

    public String getMailId() {
        return mailId;
    }

    public void setMailId(String mailId) {
        this.mailId = mailId;
    }

    public MailProjectDetails getProjectDetails() {
        return projectDetails;
    }

    public void setProjectDetails(MailProjectDetails projectDetails) {
        this.projectDetails = projectDetails;
    }

    public MailRegistrationDetails getMailRegistrationDetails() {
        return mailRegistrationDetails;
    }

    public void setMailRegistrationDetails(MailRegistrationDetails mailRegistrationDetails) {
        this.mailRegistrationDetails = mailRegistrationDetails;
    }

    
    /**
     * Returns null rather than false for an unset box flag; the same holds for the sent and draft
     * getters.
     */
    public Boolean getInInBox() {
		return inInBox;
	}

	public void setInInBox(Boolean inInBox) {
		this.inInBox = inInBox;
	}

	public Boolean getInSentBox() {
		return inSentBox;
	}

	public void setInSentBox(Boolean inSentBox) {
		this.inSentBox = inSentBox;
	}

	public Boolean getInDraftBox() {
		return inDraftBox;
	}

	public void setInDraftBox(Boolean inDraftBox) {
		this.inDraftBox = inDraftBox;
	}

	/**
	 * May return null when the download state was never recorded.
	 */
	public Boolean getFilesAreDownloaded() {
        return filesAreDownloaded;
    }

    public void setFilesAreDownloaded(Boolean filesAreDownloaded) {
        this.filesAreDownloaded = filesAreDownloaded;
    }

    /**
     * Null until a close-out date is set.
     */
    public LocalDateTime getClosedoutDate() {
        return closedoutDate;
    }

    public void setClosedoutDate(LocalDateTime closedoutDate) {
        this.closedoutDate = closedoutDate;
    }

    public String getInRefToMailNo() {
        return inRefToMailNo;
    }

    public void setInRefToMailNo(String inRefToMailNo) {
        this.inRefToMailNo = inRefToMailNo;
    }
}
