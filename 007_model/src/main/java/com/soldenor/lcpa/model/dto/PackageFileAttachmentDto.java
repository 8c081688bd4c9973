/*
 * Carries the JSON description of one attachment. The bean does no conversion, so code that reads
 * it must parse fileSize, shared and timestamp and cope with null or malformed text.
 */
package com.soldenor.lcpa.model.dto;

import com.soldenor.lcpa.model.xml.PackageUserType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A file attached to a package. fileSize, shared and timestamp are text as the API sends them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageFileAttachmentDto {
    private String fileId;
    private String fileName;
    private String fileSize;
    private String fileType;
    /**
     * Because shared stays text, Boolean.parseBoolean(shared) is true only for "true" in any case,
     * and it gives false for null or any other value.
     */
    private String shared;
    private String timestamp;
    /**
     * The user as a bare id and, when the reply includes them, as PackageUserType details; either
     * one may be null.
     */
    private String userId;
    private PackageUserType user;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getShared() {
        return shared;
    }

    public void setShared(String shared) {
        this.shared = shared;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public PackageUserType getUser() {
        return user;
    }

    public void setUser(PackageUserType user) {
        this.user = user;
    }
}
