/*
 * A JSON-mapped record of one package event: which organization and user, by id and by name, did
 * which eventType to which package version, when it happened, and the list of changes. Unknown
 * JSON fields are ignored. Nothing is validated or defaulted, so any field may be null, including
 * changes.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * One event of a package as the API lists it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageEventContent {
    private String packageId;
    /**
     * Plain text rather than an enum, so event types not known here still parse without error.
     */
    private String eventType;
    private String organizationId;
    private String organizationName;
    private String userId;
    private String userName;
    /**
     * Both the version label and the version's id are carried, as separate strings.
     */
    private String version;
    private String versionId;
    /**
     * The same calendar type as PackageVersionContent.creationTime, unlike the LocalDateTime used
     * by the entities, so a conversion is needed when the two are compared or copied.
     */
    private XMLGregorianCalendar timestamp;
    /**
     * Each entry is a PackageChange. The list is null, not empty, when the reply has no changes
     * field.
     */
    private List<PackageChange> changes;

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public XMLGregorianCalendar getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(XMLGregorianCalendar timestamp) {
        this.timestamp = timestamp;
    }

    public List<PackageChange> getChanges() {
        return changes;
    }

    public void setChanges(List<PackageChange> changes) {
        this.changes = changes;
    }
}
