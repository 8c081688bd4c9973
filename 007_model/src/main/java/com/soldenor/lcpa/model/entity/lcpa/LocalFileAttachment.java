/*
 * Stores a mail attachment's identifiers, name and size, together with where its local copy sits
 * and whether it has been fetched. All state is plain columns with getters and setters, and the
 * entity holds no reference back to its mail.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.fasterxml.jackson.annotation.JsonFilter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A file attached to a mail and its local copy. Mail.localFileAttachments owns the link through
 * the MAIL_ID column.
 */
@JsonFilter("LocalFileAttachment")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_LOCAL_FILE_ATTACHMENT", allocationSize = 1)
@Table(name = "LOCAL_FILE_ATTACHMENT")
public class LocalFileAttachment extends BaseEntity {

    private static final long serialVersionUID = -6529405342158866071L;

    @Column(length = 1048576)
    private String attachmentId;

    @Column(length = 1048576)
    private String fileName;

    /**
     * An int holds at most 2,147,483,647, so a larger size cannot be stored here.
     */
    private int fileSize;

    @Column(length = 1048576)
    private String localFilePath;

    /**
     * This is a primitive, so a new attachment reports false until setDownloaded(true) is called.
     */
    private boolean downloaded;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
