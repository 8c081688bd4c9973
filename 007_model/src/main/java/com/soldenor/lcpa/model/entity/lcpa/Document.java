/*
 * Stores one document record as a JPA entity in the DOCUMENT table and carries the same fields to
 * and from Jackson JSON. Scalar metadata lives in columns of that row. Package numbers, contract
 * numbers and confidential user ids sit in their own element-collection tables, and event logs and
 * keyed project field values are child entities that point back through their own document field.
 * Confidential users are linked through a join table that this side writes. The class has no logic
 * beyond plain accessors, so all of its rules are in the mapping annotations, and IndexingListener
 * is registered to receive the entity's JPA lifecycle callbacks.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "DOCUMENT")
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_DOCUMENT", allocationSize = 1)
@JsonFilter("Document")
@DynamicUpdate
@EntityListeners(IndexingListener.class)
public class Document extends BaseEntity {

    /**
     * Version stamp for Java serialization; changing it stops earlier serialized instances from
     * being read back.
     */
    private static final long serialVersionUID = 3547352019075778855L;

    /**
     * The column name is pinned to DOCUMENT_ID and it is an ordinary string column. A length of
     * 1048576 is 1024 × 1024 characters, and it only shapes generated DDL: nothing on the Java
     * side truncates or rejects a longer value, so the database decides.
     */
    @Column(name = "DOCUMENT_ID", length = 1048576)
    private String documentId;

    /**
     * The wrapper type lets a flag hold null as a third state, separate from false. The same
     * applies to every Boolean field here, and callers must check for null before unboxing.
     */
    private Boolean asBuiltRequired;

    @Column(length = 1048576)
    private String author;

    @Column(length = 1048576)
    private String authorisedBy;

    @Column(length = 1048576)
    private String category;

    private Boolean check1;

    private Boolean check2;

    /**
     * An explicit name fixes the column to COMMENTS whatever naming strategy is active, and
     * COMMENTS2 likewise stays apart from it.
     */
    @Column(name = "COMMENTS", length = 1048576)
    private String comments;

    @Column(name = "COMMENTS2", length = 1048576)
    private String comments2;

    private Boolean confidential;

    private Boolean contractDeliverable;

    @Column(length = 1048576)
    private String contractorDocumentNumber;

    @Column(length = 1048576)
    private String contractorRevision;

    /**
     * Every LocalDateTime field in this class carries this serializer and deserializer pair, so
     * its JSON text format is set by those classes, not by Jackson's defaults. A new date field
     * needs the same pair to match the others.
     */
    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime date1;

    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime date2;

    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime dateCreated;

    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime dateForReview;

    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime dateModified;

    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime dateReviewed;

    @Column(length = 1048576)
    private String discipline;

    @Column(length = 1048576)
    private String documentNumber;

    @Column(length = 1048576)
    private String documentStatus;

    @Column(length = 1048576)
    private String documentType;

    private Long fileSize;

    @Column(length = 1048576)
    private String filename;

    /**
     * The three download flags are set separately, and nothing in this class keeps them consistent
     * with each other or with the local path fields.
     */
    private Boolean filesAreDownloaded;

    private Boolean fileIsDownloaded;

    private Boolean markupFileIsDownloaded;

    /**
     * Each string becomes one row in DOCUMENT_PACKAGE_NUMBER keyed to this document. Being a Set,
     * duplicate values collapse to one. It is loaded lazily by JPA default and stays null on a new
     * instance until it is set.
     */
    @CollectionTable(name = "DOCUMENT_PACKAGE_NUMBER")
    @ElementCollection(targetClass = String.class)
    private Set<String> packageNumber;

    @Column(length = 1048576)
    private String percentComplete;

    @Column(length = 1048576)
    private String printSize;

    /**
     * These three are plain string columns. They are separate from the keyed projectFields map,
     * and nothing here keeps the two in step.
     */
    @Column(length = 1048576)
    private String projectField1;

    @Column(length = 1048576)
    private String projectField2;

    @Column(length = 1048576)
    private String projectField3;

    @Column(length = 1048576)
    private String reference;

    @Column(length = 1048576)
    private String reviewSource;

    @Column(length = 1048576)
    private String reviewStatus;

    @Column(length = 1048576)
    private String revision;

    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime revisionDate;

    @Column(length = 1048576)
    private String scale;

    /**
     * Each select list field holds a single string. Nothing in this class limits it to a set of
     * choices.
     */
    @Column(length = 1048576)
    private String selectList1;

    @Column(length = 1048576)
    private String selectList2;

    @Column(length = 1048576)
    private String selectList3;

    @Column(length = 1048576)
    private String selectList4;

    @Column(length = 1048576)
    private String selectList5;

    @Column(length = 1048576)
    private String selectList6;

    @Column(length = 1048576)
    private String selectList7;

    @Column(length = 1048576)
    private String selectList8;

    @Column(length = 1048576)
    private String selectList9;

    @Column(length = 1048576)
    private String selectList10;

    @Column(length = 1048576)
    private String tagNumber;

    @Column(length = 1048576)
    private String title;

    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime toClientDate;

    @Column(length = 1048576)
    private String vdrcode;

    @Column(length = 1048576)
    private String vendorDocumentNumber;

    @Column(length = 1048576)
    private String vendorRevision;

    private Boolean current;

    @Column(length = 1048576)
    private String fileType;

    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime markupLastModifiedDate;

    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime milestonedate;

    /**
     * A stored count that nothing here derives from markup data, so callers must keep it up to
     * date.
     */
    private Integer numberOfMarkups;

    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime plannedSubmissionDate;

    @Column(length = 1048576)
    private String trackingId;

    private Long versionNumber;

    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime dateApproved;

    /**
     * A stored path string only; nothing here checks that the file exists or matches the download
     * flags.
     */
    @Column(length = 1048576)
    private String localDocumentFilePath;

    @Column(length = 1048576)
    private String localMarkupFilePath;

    /**
     * mappedBy means DocumentEventLog.document owns the foreign key. Adding a log to this list
     * writes no link unless that log's document field also points here. CascadeType.ALL carries
     * persist, merge and remove from this document to every log in the list.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "document")
    private List<DocumentEventLog> documentEventLog;

    /**
     * Child FieldValue rows point back through their document field, and the map key is read from
     * and written to their MAPKEY column, which may be null. Starting with an empty HashMap keeps
     * the getter non-null on a fresh instance until a setter replaces it. Cascade ALL persists and
     * removes values with the document, and LAZY defers loading until first access inside a
     * session.
     */
    @OneToMany(mappedBy="document", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @MapKeyColumn(name="MAPKEY", nullable=true)
    private Map<String, FieldValue> projectFields = new HashMap<>();

    /**
     * Four plain string columns; nothing here parses or validates their content.
     */
    @Column(length = 1048576)
    private String attribute1TypeNames;

    @Column(length = 1048576)
    private String attribute2TypeNames;

    @Column(length = 1048576)
    private String attribute3TypeNames;

    @Column(length = 1048576)
    private String attribute4TypeNames;

    /**
     * Returns the live map, not a copy, so puts and removes on a managed document are flushed
     * through the cascade.
     */
    public Map<String, FieldValue> getProjectFields() {
        return projectFields;
    }

    public void setProjectFields(Map<String, FieldValue> projectFields) {
        this.projectFields = projectFields;
    }

    /**
     * Returns the live list, which is null on a new instance until it is set.
     */
    public List<DocumentEventLog> getDocumentEventLog() {
        return documentEventLog;
    }

    public void setDocumentEventLog(List<DocumentEventLog> documentEventLog) {
        this.documentEventLog = documentEventLog;
    }

    /**
     * Each user id string becomes one row in DOCUMENT_CONFIDENTIAL_USER_IDS. This set is stored
     * independently of confidentialUserAccessList, and nothing here keeps the two in agreement.
     */
    @CollectionTable(name = "DOCUMENT_CONFIDENTIAL_USER_IDS")
    @ElementCollection(targetClass = String.class)
    private Set<String> confidentialUserIdAccessList;


    /**
     * Without mappedBy, this side owns DOCUMENT_TO_CONF_USER. DOCUMENT_ID there holds this
     * entity's key and CONF_USER_ID holds the user's key, and neither column accepts null. No
     * cascade is declared, so users must already be persisted before they are linked. The set
     * loads lazily and is null on a new instance.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(
            name = "DOCUMENT_TO_CONF_USER",
            joinColumns = { @JoinColumn(name = "DOCUMENT_ID", nullable = false) },
            inverseJoinColumns = { @JoinColumn(name = "CONF_USER_ID", nullable = false) }
    )

    private Set<ConfidentialUser> confidentialUserAccessList;

    /**
     * One row per distinct contract number in DOCUMENT_CONTRACT_NUMBER, loaded lazily.
     */
    @CollectionTable(name = "DOCUMENT_CONTRACT_NUMBER")
    @ElementCollection(targetClass = String.class)
    private Set<String> contractNumber;

    public String getLocalDocumentFilePath() {
        return localDocumentFilePath;
    }

    /**
     * The setters only assign. They do no trimming, null checks or length checks.
     */
    public void setLocalDocumentFilePath(String localDocumentFilePath) {
        this.localDocumentFilePath = localDocumentFilePath;
    }

    public String getLocalMarkupFilePath() {
        return localMarkupFilePath;
    }

    public void setLocalMarkupFilePath(String localMarkupFilePath) {
        this.localMarkupFilePath = localMarkupFilePath;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public Boolean getAsBuiltRequired() {
        return asBuiltRequired;
    }

    public void setAsBuiltRequired(Boolean asBuiltRequired) {
        this.asBuiltRequired = asBuiltRequired;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorisedBy() {
        return authorisedBy;
    }

    public void setAuthorisedBy(String authorisedBy) {
        this.authorisedBy = authorisedBy;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Boolean getCheck1() {
        return check1;
    }

    public void setCheck1(Boolean check1) {
        this.check1 = check1;
    }

    public Boolean getCheck2() {
        return check2;
    }

    public void setCheck2(Boolean check2) {
        this.check2 = check2;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getComments2() {
        return comments2;
    }

    public void setComments2(String comments2) {
        this.comments2 = comments2;
    }

    public Boolean getConfidential() {
        return confidential;
    }

    public void setConfidential(Boolean confidential) {
        this.confidential = confidential;
    }

    public Boolean getContractDeliverable() {
        return contractDeliverable;
    }

    public void setContractDeliverable(Boolean contractDeliverable) {
        this.contractDeliverable = contractDeliverable;
    }

    /**
     * Returns the live element collection; outside an open session, first access to an unloaded
     * lazy set fails in Hibernate.
     */
    public Set<String> getContractNumber() {
        return contractNumber;
    }

    public void setContractNumber(Set<String> contractNumber) {
        this.contractNumber = contractNumber;
    }

    public String getContractorDocumentNumber() {
        return contractorDocumentNumber;
    }

    public void setContractorDocumentNumber(String contractorDocumentNumber) {
        this.contractorDocumentNumber = contractorDocumentNumber;
    }

    public String getContractorRevision() {
        return contractorRevision;
    }

    public void setContractorRevision(String contractorRevision) {
        this.contractorRevision = contractorRevision;
    }

    public LocalDateTime getDate1() {
        return date1;
    }

    public void setDate1(LocalDateTime date1) {
        this.date1 = date1;
    }

    public LocalDateTime getDate2() {
        return date2;
    }

    public void setDate2(LocalDateTime date2) {
        this.date2 = date2;
    }

    public LocalDateTime getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(LocalDateTime dateCreated) {
        this.dateCreated = dateCreated;
    }

    public LocalDateTime getDateForReview() {
        return dateForReview;
    }

    public void setDateForReview(LocalDateTime dateForReview) {
        this.dateForReview = dateForReview;
    }

    public LocalDateTime getDateModified() {
        return dateModified;
    }

    public void setDateModified(LocalDateTime dateModified) {
        this.dateModified = dateModified;
    }

    public LocalDateTime getDateReviewed() {
        return dateReviewed;
    }

    public void setDateReviewed(LocalDateTime dateReviewed) {
        this.dateReviewed = dateReviewed;
    }

    public String getDiscipline() {
        return discipline;
    }

    public void setDiscipline(String discipline) {
        this.discipline = discipline;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public String getDocumentStatus() {
        return documentStatus;
    }

    public void setDocumentStatus(String documentStatus) {
        this.documentStatus = documentStatus;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Returns the live set; mutating it changes the stored rows on the next flush.
     */
    public Set<String> getPackageNumber() {
        return packageNumber;
    }

    public void setPackageNumber(Set<String> packageNumber) {
        this.packageNumber = packageNumber;
    }

    public String getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(String percentComplete) {
        this.percentComplete = percentComplete;
    }

    public String getPrintSize() {
        return printSize;
    }

    public void setPrintSize(String printSize) {
        this.printSize = printSize;
    }

    public String getProjectField1() {
        return projectField1;
    }

    public void setProjectField1(String projectField1) {
        this.projectField1 = projectField1;
    }

    public String getProjectField2() {
        return projectField2;
    }

    public void setProjectField2(String projectField2) {
        this.projectField2 = projectField2;
    }

    public String getProjectField3() {
        return projectField3;
    }

    public void setProjectField3(String projectField3) {
        this.projectField3 = projectField3;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getReviewSource() {
        return reviewSource;
    }

    public void setReviewSource(String reviewSource) {
        this.reviewSource = reviewSource;
    }

    public String getReviewStatus() {
        return reviewStatus;
    }

    public void setReviewStatus(String reviewStatus) {
        this.reviewStatus = reviewStatus;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public LocalDateTime getRevisionDate() {
        return revisionDate;
    }

    public void setRevisionDate(LocalDateTime revisionDate) {
        this.revisionDate = revisionDate;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public String getSelectList1() {
        return selectList1;
    }

    public void setSelectList1(String selectList1) {
        this.selectList1 = selectList1;
    }

    public String getSelectList2() {
        return selectList2;
    }

    public void setSelectList2(String selectList2) {
        this.selectList2 = selectList2;
    }

    public String getSelectList3() {
        return selectList3;
    }

    public void setSelectList3(String selectList3) {
        this.selectList3 = selectList3;
    }

    public String getSelectList4() {
        return selectList4;
    }

    public void setSelectList4(String selectList4) {
        this.selectList4 = selectList4;
    }

    public String getSelectList5() {
        return selectList5;
    }

    public void setSelectList5(String selectList5) {
        this.selectList5 = selectList5;
    }

    public String getSelectList6() {
        return selectList6;
    }

    public void setSelectList6(String selectList6) {
        this.selectList6 = selectList6;
    }

    public String getSelectList7() {
        return selectList7;
    }

    public void setSelectList7(String selectList7) {
        this.selectList7 = selectList7;
    }

    public String getSelectList8() {
        return selectList8;
    }

    public void setSelectList8(String selectList8) {
        this.selectList8 = selectList8;
    }

    public String getSelectList9() {
        return selectList9;
    }

    public void setSelectList9(String selectList9) {
        this.selectList9 = selectList9;
    }

    public String getSelectList10() {
        return selectList10;
    }

    public void setSelectList10(String selectList10) {
        this.selectList10 = selectList10;
    }

    public String getTagNumber() {
        return tagNumber;
    }

    public void setTagNumber(String tagNumber) {
        this.tagNumber = tagNumber;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public LocalDateTime getToClientDate() {
        return toClientDate;
    }

    public void setToClientDate(LocalDateTime toClientDate) {
        this.toClientDate = toClientDate;
    }

    public String getVdrcode() {
        return vdrcode;
    }

    public void setVdrcode(String vdrcode) {
        this.vdrcode = vdrcode;
    }

    public String getVendorDocumentNumber() {
        return vendorDocumentNumber;
    }

    public void setVendorDocumentNumber(String vendorDocumentNumber) {
        this.vendorDocumentNumber = vendorDocumentNumber;
    }

    public String getVendorRevision() {
        return vendorRevision;
    }

    public void setVendorRevision(String vendorRevision) {
        this.vendorRevision = vendorRevision;
    }

    public Boolean getCurrent() {
        return current;
    }

    public void setCurrent(Boolean current) {
        this.current = current;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public LocalDateTime getMarkupLastModifiedDate() {
        return markupLastModifiedDate;
    }

    public void setMarkupLastModifiedDate(LocalDateTime markupLastModifiedDate) {
        this.markupLastModifiedDate = markupLastModifiedDate;
    }

    public LocalDateTime getMilestonedate() {
        return milestonedate;
    }

    public void setMilestonedate(LocalDateTime milestonedate) {
        this.milestonedate = milestonedate;
    }

    public Integer getNumberOfMarkups() {
        return numberOfMarkups;
    }

    public void setNumberOfMarkups(Integer numberOfMarkups) {
        this.numberOfMarkups = numberOfMarkups;
    }

    public LocalDateTime getPlannedSubmissionDate() {
        return plannedSubmissionDate;
    }

    public void setPlannedSubmissionDate(LocalDateTime plannedSubmissionDate) {
        this.plannedSubmissionDate = plannedSubmissionDate;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public Long getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(Long versionNumber) {
        this.versionNumber = versionNumber;
    }

    public LocalDateTime getDateApproved() {
        return dateApproved;
    }

    public void setDateApproved(LocalDateTime dateApproved) {
        this.dateApproved = dateApproved;
    }

    public Boolean getFileIsDownloaded() {
        return fileIsDownloaded;
    }

    public void setFileIsDownloaded(Boolean fileIsDownloaded) {
        this.fileIsDownloaded = fileIsDownloaded;
    }

    public Boolean getMarkupFileIsDownloaded() {
        return markupFileIsDownloaded;
    }

    public void setMarkupFileIsDownloaded(Boolean markupFileIsDownloaded) {
        this.markupFileIsDownloaded = markupFileIsDownloaded;
    }

    public Set<String> getConfidentialUserIdAccessList() {
        return confidentialUserIdAccessList;
    }

    public void setConfidentialUserIdAccessList(Set<String> confidentialUserIdAccessList) {
        this.confidentialUserIdAccessList = confidentialUserIdAccessList;
    }

    /**
     * Reading this lazy set outside a session, before it has been loaded, fails in Hibernate.
     */
    public Set<ConfidentialUser> getConfidentialUserAccessList() {
        return confidentialUserAccessList;
    }

    /**
     * Because this side owns the join table, replacing or changing this set is what rewrites the
     * document's rows in DOCUMENT_TO_CONF_USER.
     */
    public void setConfidentialUserAccessList(Set<ConfidentialUser> confidentialUserAccessList) {
        this.confidentialUserAccessList = confidentialUserAccessList;
    }

    public Boolean getFilesAreDownloaded() {
        return filesAreDownloaded;
    }

    /**
     * Nothing updates this when fileIsDownloaded or markupFileIsDownloaded changes.
     */
    public void setFilesAreDownloaded(Boolean filesAreDownloaded) {
        this.filesAreDownloaded = filesAreDownloaded;
    }

    public String getAttribute1TypeNames() {
        return attribute1TypeNames;
    }

    public void setAttribute1TypeNames(String attribute1TypeNames) {
        this.attribute1TypeNames = attribute1TypeNames;
    }

    public String getAttribute2TypeNames() {
        return attribute2TypeNames;
    }

    public void setAttribute2TypeNames(String attribute2TypeNames) {
        this.attribute2TypeNames = attribute2TypeNames;
    }

    public String getAttribute3TypeNames() {
        return attribute3TypeNames;
    }

    public void setAttribute3TypeNames(String attribute3TypeNames) {
        this.attribute3TypeNames = attribute3TypeNames;
    }

    public String getAttribute4TypeNames() {
        return attribute4TypeNames;
    }

    public void setAttribute4TypeNames(String attribute4TypeNames) {
        this.attribute4TypeNames = attribute4TypeNames;
    }
}
