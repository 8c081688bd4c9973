/*
 * Stores a package attachment's identity, name, type, size, sharing flag, uploader and creation
 * time, plus the path of its local copy and whether it has been fetched. It links to its package
 * entity through PACKAGE_ID and separately keeps the package's API id as text in PACKAGE_API_ID.
 * Only the package link lacks a getter, so JSON output can carry every other field, subject to the
 * "PackageFileAttachment" filter.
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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A file attached to a package and its local copy.
 */
@JsonFilter("PackageFileAttachment")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PACKAGE_FILE_ATTACHMENT", allocationSize = 1)
@Table(name = "PACKAGE_FILE_ATTACHMENT")
public class PackageFileAttachment extends BaseEntity {

    private static final long serialVersionUID = 8779158447350950270L;

    /**
     * The owning side of Packages.localFileAttachments.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PACKAGE_ID", referencedColumnName = "ID")
    private Packages packages;

    /**
     * The API id of the package.
     */
    @Column(name = "PACKAGE_API_ID", length = 1048576)
    private String packageId;

    @Column(length = 1048576)
    private String attachmentId;

    @Column(length = 1048576)
    private String fileName;

    @Column(length = 1048576)
    private String fileType;

    /**
     * An int, so sizes above 2,147,483,647 cannot be stored.
     */
    private int fileSize;

    /**
     * Primitive flags, so shared and downloaded both start as false on a new instance.
     */
    private boolean shared;

    /**
     * userId and userName are stored as given; nothing here keeps the name in step with the id.
     */
    @Column(length = 1048576)
    private String userId;

    @Column(length = 1048576)
    private String userName;

    /**
     * Written by CustomDateSerializer and read by CustomDateDeserializer. The reader turns an
     * offset time such as 09:30:00+0530 into 04:00:00 in UTC, and a blank string into null.
     */
    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime createdOn;

    @Column(length = 1048576)
    private String localFilePath;

    private boolean downloaded;

    /**
     * The only way to set the PACKAGE_ID link. Without it the attachment is saved with no package,
     * even if packageId is filled.
     */
    public void setPackages(Packages packages) {
        this.packages = packages;
    }

    public String getPackageId() {
        return packageId;
    }

    /**
     * Sets only the API id string, not the PACKAGE_ID link; PackageEvent.setPackageId, by
     * contrast, takes the entity.
     */
    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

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

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public LocalDateTime getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(LocalDateTime createdOn) {
        this.createdOn = createdOn;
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
