/*
 * Holds the local archive process's type, target user, instance, project id and name, fulfillment
 * id, date range and size text. All of it is exposed through getters only.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import java.time.LocalDateTime;

/**
 * State of the archive process running in this folder, as ArchiveDetails copies it.
 */
public class LocalArchivePlusStateService {
    private String archiveType;
    private String targetUserName;
    private String instance;
    private String projectId;
    private String projectName;
    private String fulfillmentId;
    /**
     * fromDate and toDate are LocalDateTime values with no zone attached.
     */
    private LocalDateTime fromDate;
    private LocalDateTime toDate;
    /**
     * The size is kept as ready-made text rather than a number, so it cannot be summed or compared
     * here.
     */
    private String archiveSizeString;

    public String getArchiveType() {
        return archiveType;
    }

    public String getTargetUserName() {
        return targetUserName;
    }

    public String getInstance() {
        return instance;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getFulfillmentId() {
        return fulfillmentId;
    }

    public LocalDateTime getFromDate() {
        return fromDate;
    }

    public LocalDateTime getToDate() {
        return toDate;
    }

    public String getArchiveSizeString() {
        return archiveSizeString;
    }
}
