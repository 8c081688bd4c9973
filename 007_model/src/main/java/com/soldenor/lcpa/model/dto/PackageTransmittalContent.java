/*
 * One transmittal record: transmittal id, package version, transmitted version id, revision and
 * links. Jackson sets each by name and skips unknown keys; PackageMetadata holds a list of these
 * as its transmittal history.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageTransmittalContent {
    private String transmittalId;
    /**
     * Version and revision are separate strings; nothing here derives one from the other or
     * compares them.
     */
    private String packageVersion;
    /**
     * Kept apart from transmittalId; the class does not relate the two.
     */
    private String transmittedVersionId;
    private String revision;
    private List<PackageLink> links;

    public String getTransmittalId() {
        return transmittalId;
    }

    public void setTransmittalId(String transmittalId) {
        this.transmittalId = transmittalId;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    public String getTransmittedVersionId() {
        return transmittedVersionId;
    }

    public void setTransmittedVersionId(String transmittedVersionId) {
        this.transmittedVersionId = transmittedVersionId;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public List<PackageLink> getLinks() {
        return links;
    }

    public void setLinks(List<PackageLink> links) {
        this.links = links;
    }
}
