/*
 * Holds one archive's project name, product name, folder path, date and project link for the
 * archive list, with a plain getter and setter for each field and no checks.
 */
package com.soldenor.lcpa.ap.backend.dto;

import com.soldenor.lcpa.model.utils.CustomDateSerializer;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

/**
 * One archive found beside the running one, as listed to the UI.
 */
public class ArchiveInfoDto {
    private String projectName;
    private String productName;
    private String folderPath;
    /**
     * Jackson writes this date through CustomDateSerializer instead of its default LocalDateTime
     * form. The value has no zone or offset attached.
     */
    @JsonSerialize(using = CustomDateSerializer.class)
    private LocalDateTime date;
    /**
     * Stored as given. Nothing here builds the link or checks it against folderPath.
     */
    private String projectLink;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public void setDate(LocalDateTime date) {
        this.date = date;
    }

    public String getProjectLink() {
        return projectLink;
    }

    public void setProjectLink(String projectLink) {
        this.projectLink = projectLink;
    }
}
