/*
 * Holds one row of archive progress for a project: its status and type, mail and document counts
 * in three families (totals, successes, attempted/completed), stored percentages, date markers and
 * display fields. The class is a plain JPA entity with no logic of its own, and each accessor
 * reads or writes exactly one field. Nothing here computes a percentage from the counts, so
 * whoever updates the counts must also set the matching percentage fields. Hibernate persists it
 * to ARCHIVE_STATUS, and Jackson writes it through a named property filter.
 */
package com.soldenor.lcpa.model.entity.info;

import com.soldenor.lcpa.model.entity.lcpa.BaseEntity;
import com.soldenor.lcpa.model.utils.CustomDateDeserializer;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Type;

@JsonFilter("ArchiveStatus")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_ARCHIVE_STATUS", allocationSize = 1)
@Table(name = "ARCHIVE_STATUS")
public class ArchiveStatus extends BaseEntity {

    /**
     * Fixes the Java serialization form; changing it makes instances serialized under the old
     * value unreadable.
     */
    private static final long serialVersionUID = 2535775430100202811L;

    @Column(name = "STATUS")
    private String status;

    private String archiveType;

    @Column(name = "PROJECT_ID")
    private String projectId;

    /**
     * The length only shapes generated DDL; Hibernate does not cut or reject longer strings on
     * insert.
     */
    @Column(name = "PROJECT_NAME", length = 1048576)
    private String projectName;

    /**
     * JSON conversion goes through the project's own date serializer pair, not Jackson's default
     * LocalDateTime handling.
     */
    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime date;

    /**
     * Primitive long, so a new instance starts at 0 and the column must not hold NULL when a row
     * is loaded, because Hibernate cannot put null into a primitive and fails the load. The seven
     * count fields that follow work the same way.
     */
    @Column(name = "MAIL_METADATA_COUNT")
    private long mailMetaDataCount;

    @Column(name = "DOC_METADATA_COUNT")
    private long docMetaDataCount;

    @Column(name = "MAIL_FILE_COUNT")
    private long mailFileCount;

    @Column(name = "DOC_FILE_COUNT")
    private long docFileCount;

    @Column(name = "MAIL_METADATA_SUCCESS_COUNT")
    private long mailMetaDataSuccessCount;

    @Column(name = "DOC_METADATA_SUCCESS_COUNT")
    private long docMetaDataSuccessCount;

    @Column(name = "MAIL_FILE_SUCCESS_COUNT")
    private long mailFileSuccessCount;

    @Column(name = "DOC_FILE_SUCCESS_COUNT")
    private long docFileSuccessCount;

    /**
     * Boxed Long, unlike the counts above, so null is legal and is what a new instance holds. Code
     * that does arithmetic on it must check for null first, or unboxing throws a
     * NullPointerException. The seven attempted/completed fields below work the same way.
     */
    @Column(name = "MAIL_METADATA_ATTEMPTED")
    private Long mailMetaDataAttempted;

    @Column(name = "MAIL_METADATA_COMPLETED")
    private Long mailMetaDataCompleted;

    @Column(name = "DOC_METADATA_ATTEMPTED")
    private Long docMetaDataAttempted;

    @Column(name = "DOC_METADATA_COMPLETED")
    private Long docMetaDataCompleted;

    @Column(name = "MAIL_FILE_ATTEMPTED")
    private Long mailFileAttempted;

    @Column(name = "MAIL_FILE_COMPLETED")
    private Long mailFileCompleted;

    @Column(name = "DOC_FILE_ATTEMPTED")
    private Long docFileAttempted;

    @Column(name = "DOC_FILE_COMPLETED")
    private Long docFileCompleted;

    private double documentMetadataPercentage;

    private double documentFilePercentage;

    private double mailMetadataPercentage;

    private double mailFilePercentage;

    private double totalArchivePercentage;

    private String projectLogoLocalPath;

    private String archiveUpdateMessage;

    /**
     * Read and written through getFromDate and setFromDate, not through accessors named after this
     * field.
     */
    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime archiveFromDate;

    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime archiveToDate;

    /**
     * Uses the same custom date conversion as date; null until set.
     */
    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime nextUpdateFromDate;

    /**
     * Hibernate's true_false type stores the value as a single character, T or F; a null Boolean
     * stays NULL in the column.
     */
    @Type(type = "true_false")
    private Boolean viewable;

    /**
     * As with projectName, the length only affects generated DDL.
     */
    @Column(name = "PROJECT_PRODUCT", length = 1048576)
    private String projectProduct;

    @SuppressWarnings("unused")
	public String getStatus() {
        return status;
    }

    @SuppressWarnings("unused")
	public Long getDocFileCompleted() {
        return docFileCompleted;
    }

    public void setDocFileCompleted(final Long docFileCompleted) {
        this.docFileCompleted = docFileCompleted;
    }

    @SuppressWarnings("unused")
	public Long getMailFileCompleted() {
        return mailFileCompleted;
    }

    public void setMailFileCompleted(final Long mailFileCompleted) {
        this.mailFileCompleted = mailFileCompleted;
    }

    @SuppressWarnings("unused")
	public Long getDocFileAttempted() {
        return docFileAttempted;
    }

    public void setDocFileAttempted(final Long docFileAttempted) {
        this.docFileAttempted = docFileAttempted;
    }

    @SuppressWarnings("unused")
	public Long getMailFileAttempted() {
        return mailFileAttempted;
    }

    public void setMailFileAttempted(final Long mailFileAttempted) {
        this.mailFileAttempted = mailFileAttempted;
    }

    @SuppressWarnings("unused")
	public Long getDocMetaDataCompleted() {
        return docMetaDataCompleted;
    }

    public void setDocMetaDataCompleted(final Long docMetaDataCompleted) {
        this.docMetaDataCompleted = docMetaDataCompleted;
    }

    @SuppressWarnings("unused")
	public Long getDocMetaDataAttempted() {
        return docMetaDataAttempted;
    }

    public void setDocMetaDataAttempted(final Long docMetaDataAttempted) {
        this.docMetaDataAttempted = docMetaDataAttempted;
    }

    @SuppressWarnings("unused")
	public Long getMailMetaDataCompleted() {
        return mailMetaDataCompleted;
    }

    public void setMailMetaDataCompleted(final Long mailMetaDataCompleted) {
        this.mailMetaDataCompleted = mailMetaDataCompleted;
    }

    @SuppressWarnings("unused")
	public Long getMailMetaDataAttempted() {
        return mailMetaDataAttempted;
    }

    public void setMailMetaDataAttempted(final Long mailMetaDataAttempted) {
        this.mailMetaDataAttempted = mailMetaDataAttempted;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    @SuppressWarnings("unused")
	public LocalDateTime getDate() {
        return date;
    }

    public void setDate(final LocalDateTime date) {
        this.date = date;
    }

    /**
     * Returns 0, not null, for a row whose count was never set.
     */
    @SuppressWarnings("unused")
	public long getMailMetaDataCount() {
        return mailMetaDataCount;
    }

    public void setMailMetaDataCount(final long mailMetaDataCount) {
        this.mailMetaDataCount = mailMetaDataCount;
    }

    @SuppressWarnings("unused")
	public long getDocMetaDataCount() {
        return docMetaDataCount;
    }

    public void setDocMetaDataCount(final long docMetaDataCount) {
        this.docMetaDataCount = docMetaDataCount;
    }

    @SuppressWarnings("unused")
	public long getMailFileCount() {
        return mailFileCount;
    }

    public void setMailFileCount(final long mailFileCount) {
        this.mailFileCount = mailFileCount;
    }

    @SuppressWarnings("unused")
	public long getDocFileCount() {
        return docFileCount;
    }

    public void setDocFileCount(final long docFileCount) {
        this.docFileCount = docFileCount;
    }

    @SuppressWarnings("unused")
	public long getMailMetaDataSuccessCount() {
        return mailMetaDataSuccessCount;
    }

    public void setMailMetaDataSuccessCount(final long mailMetaDataSuccessCount) {
        this.mailMetaDataSuccessCount = mailMetaDataSuccessCount;
    }

    @SuppressWarnings("unused")
	public long getDocMetaDataSuccessCount() {
        return docMetaDataSuccessCount;
    }

    public void setDocMetaDataSuccessCount(final long docMetaDataSuccessCount) {
        this.docMetaDataSuccessCount = docMetaDataSuccessCount;
    }

    @SuppressWarnings("unused")
	public long getMailFileSuccessCount() {
        return mailFileSuccessCount;
    }

    public void setMailFileSuccessCount(final long mailFileSuccessCount) {
        this.mailFileSuccessCount = mailFileSuccessCount;
    }

    @SuppressWarnings("unused")
	public long getDocFileSuccessCount() {
        return docFileSuccessCount;
    }

    public void setDocFileSuccessCount(final long docFileSuccessCount) {
        this.docFileSuccessCount = docFileSuccessCount;
    }

    @SuppressWarnings("unused")
	public double getDocumentMetadataPercentage() {
        return documentMetadataPercentage;
    }

    public void setDocumentMetadataPercentage(final double documentMetadataPercentage) {
        this.documentMetadataPercentage = documentMetadataPercentage;
    }

    @SuppressWarnings("unused")
	public double getDocumentFilePercentage() {
        return documentFilePercentage;
    }

    public void setDocumentFilePercentage(final double documentFilePercentage) {
        this.documentFilePercentage = documentFilePercentage;
    }

    @SuppressWarnings("unused")
	public double getMailMetadataPercentage() {
        return mailMetadataPercentage;
    }

    public void setMailMetadataPercentage(final double mailMetadataPercentage) {
        this.mailMetadataPercentage = mailMetadataPercentage;
    }

    @SuppressWarnings("unused")
	public double getMailFilePercentage() {
        return mailFilePercentage;
    }

    public void setMailFilePercentage(final double mailFilePercentage) {
        this.mailFilePercentage = mailFilePercentage;
    }

    @SuppressWarnings("unused")
	public double getTotalArchivePercentage() {
        return totalArchivePercentage;
    }

    public void setTotalArchivePercentage(final double totalArchivePercentage) {
        this.totalArchivePercentage = totalArchivePercentage;
    }

    /**
     * May return null, so unboxing the result straight into a boolean throws a
     * NullPointerException.
     */
    @SuppressWarnings("unused")
	public Boolean getViewable() {
        return viewable;
    }

    public void setViewable(final Boolean viewable) {
        this.viewable = viewable;
    }

    @SuppressWarnings("unused")
	public String getProjectId() {
        return projectId;
    }

    public void setProjectId(final String projectId) {
        this.projectId = projectId;
    }

    @SuppressWarnings("unused")
	public String getProjectName() {
        return projectName;
    }

    public void setProjectName(final String projectName) {
        this.projectName = projectName;
    }

    @SuppressWarnings("unused")
	public String getProjectLogoLocalPath() {
        return projectLogoLocalPath;
    }

    public void setProjectLogoLocalPath(final String projectLogoLocalPath) {
        this.projectLogoLocalPath = projectLogoLocalPath;
    }

    @SuppressWarnings("unused")
	public String getArchiveType() {
        return archiveType;
    }

    public void setArchiveType(final String archiveType) {
        this.archiveType = archiveType;
    }

    /**
     * The accessor pair is named for fromDate while the field is archiveFromDate, so tools that
     * work through getters and setters see a property called fromDate; only tools that read fields
     * directly see the field name.
     */
    @SuppressWarnings("unused")
	public LocalDateTime getFromDate() {
        return archiveFromDate;
    }

    public void setFromDate(final LocalDateTime fromDate) {
    	this.archiveFromDate = fromDate;
    }

    @SuppressWarnings("unused")
	public LocalDateTime getToDate() {
        return archiveToDate;
    }

    /**
     * Same naming split as setFromDate: it writes the field archiveToDate under the property name
     * toDate.
     */
    public void setToDate(final LocalDateTime toDate) {
    	this.archiveToDate = toDate;
    }

    @SuppressWarnings("unused")
	public String getProjectProduct() {
        return projectProduct;
    }

    public void setProjectProduct(final String projectProduct) {
        this.projectProduct = projectProduct;
    }

    /**
     * Returns null until a message is set; nothing here clears an older message when the counts
     * change.
     */
    public String getArchiveUpdateMessage() {
		return archiveUpdateMessage;
	}

	public void setArchiveUpdateMessage(String archiveUpdateMessage) {
		this.archiveUpdateMessage = archiveUpdateMessage;
	}

	/**
	 * Returns the value last stored by setNextUpdateFromDate; nothing in this class derives it
	 * from archiveFromDate or archiveToDate.
	 */
	public LocalDateTime getNextUpdateFromDate() {
		return nextUpdateFromDate;
	}

	public void setNextUpdateFromDate(LocalDateTime nextUpdateFromDate) {
		this.nextUpdateFromDate = nextUpdateFromDate;
	}
}
