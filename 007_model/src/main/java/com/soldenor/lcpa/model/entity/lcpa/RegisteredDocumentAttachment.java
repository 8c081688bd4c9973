/*
 * JPA entity for the REGISTERED_DOCUMENT_ATTACHMENT table that stores the metadata of one
 * attachment: the external attachment and document ids, the document number, file name and size,
 * revision and revision date, registration label, status, title, and confidential and downloaded
 * flags. It also links lazily to a Mail and a Document entity. The string documentId and the
 * document association are independent columns, so callers must keep them in step. Ids come from
 * ID_SEQ_REGISTERED_DOCUMENT_ATTACHMENT one value per insert.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.utils.CustomDateDeserializer;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "REGISTERED_DOCUMENT_ATTACHMENT")
@JsonFilter("RegisteredDocumentAttachment")
@DynamicUpdate
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_REGISTERED_DOCUMENT_ATTACHMENT", allocationSize = 1)
public class RegisteredDocumentAttachment extends BaseEntity {

    private static final long serialVersionUID = -3594850705517389323L;

    /**
     * Held as a string identifier and kept apart from the entity associations below.
     */
    @Column(length = 1048576)
    private String attachmentId;

    /**
     * The Boolean flags here and in downloaded may be null, a state distinct from false; callers
     * that unbox them must handle null.
     */
    private Boolean confidential;

    /**
     * This plain string column is not derived from the document association, and setting either
     * one leaves the other unchanged.
     */
    @Column(length = 1048576)
    private String documentId;

    @Column(length = 1048576)
    private String documentNo;

    @Column(length = 1048576)
    private String fileName;

    /**
     * Nullable Long that is never computed here; callers supply it from the file they register.
     */
    private Long fileSize;

    @Column(length = 1048576)
    private String revision;

    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime revisionDate;

    @Column(length = 1048576)
    private String registeredAs;

    /**
     * Free text, unlike MailUser, which uses a dictionary reference for status, so no set of
     * allowed values is enforced here.
     */
    @Column(length = 1048576)
    private String status;

    @Column(length = 1048576)
    private String title;

    private Boolean downloaded;

    /**
     * The join column has no explicit name, so JPA derives it from the field name and Mail's key
     * column. No cascade is set, so the Mail must already be persistent when this row is flushed.
     * Lazy loading returns a proxy that fails if first touched outside an open persistence
     * context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Mail mail;

    /**
     * Same rules as mail: the join column is named by default, there is no cascade, and loading is
     * lazy, so the Document must already be saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Document document;

    public Mail getMail() {
        return mail;
    }

    public void setMail(Mail mail) {
        this.mail = mail;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public Boolean getConfidential() {
        return confidential;
    }

    public void setConfidential(Boolean confidential) {
        this.confidential = confidential;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getDocumentNo() {
        return documentNo;
    }

    public void setDocumentNo(String documentNo) {
        this.documentNo = documentNo;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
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

    public String getRegisteredAs() {
        return registeredAs;
    }

    public void setRegisteredAs(String registeredAs) {
        this.registeredAs = registeredAs;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Sets only the association; documentId and documentNo keep their old values unless the caller
     * updates them too.
     */
    public void setDocument(Document document) {
        this.document = document;
    }

}
