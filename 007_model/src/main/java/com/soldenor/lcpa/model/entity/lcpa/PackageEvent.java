/*
 * Records one event of a package: its type, the version, organization and user behind it, a
 * timestamp, and the list of changes it made. The event links to its package through PACKAGE_ID
 * and also keeps the package's API id as text. It cascades every persistence operation to its
 * changes. In JSON the timestamp passes through CustomDateSerializer and CustomDateDeserializer,
 * and the reader converts incoming offsets to UTC.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.utils.CustomDateDeserializer;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One event of a package (created, updated, transmitted ...) with its changes.
 */
@JsonFilter("PackageEvent")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PACKAGE_EVENT", allocationSize = 1)
@Table(name = "PACKAGE_EVENT")
public class PackageEvent extends BaseEntity {

    private static final long serialVersionUID = -2281419706154318950L;

    /**
     * The owning side of Packages.packageEvents. It is set through setPackageId and has no getter,
     * so JSON output never carries it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PACKAGE_ID", referencedColumnName = "ID")
    private Packages packages;

    /**
     * The API id of the package the event belongs to.
     */
    @Column(length = 1048576)
    private String packageEventsId;

    /**
     * Event type is free text; nothing here restricts it to a fixed set of values.
     */
    @Column(length = 1048576)
    private String eventType;

    @Column(length = 1048576)
    private String versionId;

    @Column(length = 1048576)
    private String version;

    /**
     * orgId/orgName and userId/userName are stored as given, so the names are copies that nothing
     * here refreshes.
     */
    @Column(length = 1048576)
    private String orgId;

    @Column(length = 1048576)
    private String orgName;

    @Column(length = 1048576)
    private String userId;

    @Column(length = 1048576)
    private String userName;

    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime timeStamp;

    /**
     * PackageEventChange.events owns this link.
     */
    @OneToMany(mappedBy = "events", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    private List<PackageEventChange> changes;

    /**
     * Despite its name, this takes the package entity and sets the PACKAGE_ID link.
     * PackageFileAttachment.setPackageId differs: it sets a string API id.
     */
    public void setPackageId(Packages packages) {
        this.packages = packages;
    }

    public String getPackageEventsId() {
        return packageEventsId;
    }

    public void setPackageEventsId(String packageEventsId) {
        this.packageEventsId = packageEventsId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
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

    public LocalDateTime getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(LocalDateTime timeStamp) {
        this.timeStamp = timeStamp;
    }

    public List<PackageEventChange> getChanges() {
        return changes;
    }

    /**
     * PackageEventChange.events owns the link, so each change in the list must point back to this
     * event. Otherwise its foreign key is written as null, even though cascading persists it.
     */
    public void setChanges(List<PackageEventChange> changes) {
        this.changes = changes;
    }
}
