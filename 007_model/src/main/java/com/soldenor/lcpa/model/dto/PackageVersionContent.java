/*
 * A JSON bean for one package version: its id and numbering, title, creation time, the documents
 * it holds, its project field values and its links. Unknown fields are ignored and nothing is
 * defaulted, so any list that is absent from the reply stays null rather than empty.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * One version of a package.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageVersionContent {
    /**
     * The API id of the version; version and revision are separate text labels, kept exactly as
     * sent.
     */
    private String versionId;
    private String version;
    private String revision;
    private String packageNumber;
    private String title;
    private XMLGregorianCalendar creationTime;
    /**
     * Holds only document ids (PackageDocument), not the files themselves.
     */
    private List<PackageDocument> documents;
    /**
     * Each entry pairs a field name with possibly several values.
     */
    private List<PackageProjectFieldMetadata> projectFields;
    /**
     * Related resources are found here by their rel, see PackageLink.
     */
    private List<PackageLink> links;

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

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getPackageNumber() {
        return packageNumber;
    }

    public void setPackageNumber(String packageNumber) {
        this.packageNumber = packageNumber;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public XMLGregorianCalendar getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(XMLGregorianCalendar creationTime) {
        this.creationTime = creationTime;
    }

    public List<PackageDocument> getDocuments() {
        return documents;
    }

    public void setDocuments(List<PackageDocument> documents) {
        this.documents = documents;
    }

    public List<PackageProjectFieldMetadata> getProjectFields() {
        return projectFields;
    }

    public void setProjectFields(List<PackageProjectFieldMetadata> projectFields) {
        this.projectFields = projectFields;
    }

    public List<PackageLink> getLinks() {
        return links;
    }

    public void setLinks(List<PackageLink> links) {
        this.links = links;
    }
}
