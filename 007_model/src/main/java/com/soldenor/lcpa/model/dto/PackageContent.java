/*
 * One package summary as delivered in JSON: identity, numbering, timestamps, status strings, links
 * and project field metadata. Jackson sets each property by name through the setters, ignores keys
 * it does not know, and leaves absent ones null. The class holds no logic; every getter returns
 * the stored value or list reference as is. Timestamps use XMLGregorianCalendar rather than a
 * java.time type, so callers convert when they need one.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageContent {
    private String packageId;
    private String title;
    private String packageNumber;
    private String revision;
    private String version;
    /**
     * Keeps whatever time zone and precision the parsed value carried; no normalisation happens in
     * this class.
     */
    private XMLGregorianCalendar creationTime;
    private String hyperlink;
    /**
     * State is a raw string, not an enum, so any value the source sends is accepted.
     */
    private String state;
    /**
     * Kept as a String rather than a boolean, so the textual form from the input is preserved
     * unchanged.
     */
    private String updatesAvailable;
    private String transmitted;
    private List<PackageLink> links;
    private List<PackageProjectFieldMetadata> projectFields;
    /**
     * Declared last, which has no effect on binding; it may be null, for example when the JSON
     * carries no closing time.
     */
    private XMLGregorianCalendar closingTime;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPackageNumber() {
        return packageNumber;
    }

    public void setPackageNumber(String packageNumber) {
        this.packageNumber = packageNumber;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public XMLGregorianCalendar getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(XMLGregorianCalendar creationTime) {
        this.creationTime = creationTime;
    }

    public String getHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(String hyperlink) {
        this.hyperlink = hyperlink;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUpdatesAvailable() {
        return updatesAvailable;
    }

    public void setUpdatesAvailable(String updatesAvailable) {
        this.updatesAvailable = updatesAvailable;
    }

    public String getTransmitted() {
        return transmitted;
    }

    public void setTransmitted(String transmitted) {
        this.transmitted = transmitted;
    }

    public List<PackageLink> getLinks() {
        return links;
    }

    public void setLinks(List<PackageLink> links) {
        this.links = links;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public XMLGregorianCalendar getClosingTime() {
        return closingTime;
    }

    public void setClosingTime(XMLGregorianCalendar closingTime) {
        this.closingTime = closingTime;
    }

    public List<PackageProjectFieldMetadata> getProjectFields() {
        return projectFields;
    }

    public void setProjectFields(List<PackageProjectFieldMetadata> projectFields) {
        this.projectFields = projectFields;
    }
}
