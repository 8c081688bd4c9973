/*
 * Carries one archive folder's status for display: type, requester email, date range, fulfillment,
 * instance, project, stage, target user, start date, pod and its URL, stage change date, status,
 * and whether it is the current archive. Every value except current is a String. Each field has a
 * plain getter and setter with no checks.
 */
package com.soldenor.lcpa.ap.backend.dto;

/**
 * Status of one pod archive folder, read from its status_* files. All values are kept as read.
 */
public class ArchiveStatusDto {
    private String archiveType;
    private String email;
    /**
     * fromDate, toDate, archiveStartDate and stageChangeDate are plain Strings. Nothing here
     * parses, orders or validates them, and a value that was never set stays null.
     */
    private String fromDate;
    private String toDate;
    private String fulfillmentId;
    private String instance;
    private String projectId;
    private String projectName;
    private String stage;
    private String targetUsername;
    private String archiveStartDate;
    private String podUrl;
    private String stageChangeDate;
    /**
     * status and stage are free text too, and no set of allowed values is enforced here.
     */
    private String status;
    /**
     * pod and podUrl are set independently, so nothing keeps them consistent with each other.
     */
    private String pod;
    /**
     * This is a primitive boolean, so it reads false until setCurrent(true) is called. The String
     * fields, by contrast, start as null.
     */
    private boolean current;

    public String getArchiveType() {
        return archiveType;
    }

    public void setArchiveType(String archiveType) {
        this.archiveType = archiveType;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public String getFulfillmentId() {
        return fulfillmentId;
    }

    public void setFulfillmentId(String fulfillmentId) {
        this.fulfillmentId = fulfillmentId;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getTargetUsername() {
        return targetUsername;
    }

    public void setTargetUsername(String targetUsername) {
        this.targetUsername = targetUsername;
    }

    public String getArchiveStartDate() {
        return archiveStartDate;
    }

    public void setArchiveStartDate(String archiveStartDate) {
        this.archiveStartDate = archiveStartDate;
    }

    public String getPodUrl() {
        return podUrl;
    }

    public void setPodUrl(String podUrl) {
        this.podUrl = podUrl;
    }

    public String getStageChangeDate() {
        return stageChangeDate;
    }

    public void setStageChangeDate(String stageChangeDate) {
        this.stageChangeDate = stageChangeDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPod() {
        return pod;
    }

    public void setPod(String pod) {
        this.pod = pod;
    }

    public boolean isCurrent() {
        return current;
    }

    /**
     * current is the only field with no null state, so callers cannot tell "never set" apart from
     * false.
     */
    public void setCurrent(boolean current) {
        this.current = current;
    }
}
