/*
 * Full description of one package as a Jackson-bound bean: most of PackageContent's scalar
 * properties (not packageId) plus the closing user id, and nested values for documents,
 * attachments, mails, transmittal history, distribution list, collaborators, versions, related
 * packages and package type. Each property is bound independently by name, so any subset may be
 * present and the rest stay null; unknown keys are ignored. The class only stores and returns
 * values: getters hand back the stored references and setters keep the passed ones, so nested
 * lists are shared with whoever built or reads them.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageMetadata {
    private String title;
    private String packageNumber;
    private String revision;
    private String version;
    /**
     * Both time fields are XMLGregorianCalendar; nothing here requires closingTime to follow
     * creationTime.
     */
    private XMLGregorianCalendar creationTime;
    /**
     * Flags such as transmitted and updatesAvailable are strings, so their text is kept exactly as
     * received.
     */
    private String transmitted;
    private String updatesAvailable;
    private XMLGregorianCalendar closingTime;
    /**
     * Set independently of closingTime; the class does not require both or neither.
     */
    private String closingUserId;
    private String hyperlink;
    private String state;
    /**
     * Same PackageProjectFieldMetadata element type that PackageContent uses.
     */
    private List<PackageProjectFieldMetadata> projectFields;
    /**
     * Element types differ per list: documents, file attachment DTOs and mails each have their own
     * bean.
     */
    private List<PackageDocument> documents;
    private List<PackageFileAttachmentDto> attachments;
    private List<PackageMail> mails;
    private List<PackageLink> links;
    /**
     * Uses the same PackageTransmittalContent type that PackageTransmittal wraps.
     */
    private List<PackageTransmittalContent> transmittalHistory;
    /**
     * Holds PackageDistributor elements, the same type PackageDistributorDto wraps.
     */
    private List<PackageDistributor> distributionList;
    /**
     * Collaborators use PackageCollaboratorDto, the variant that also carries user and userId.
     */
    private List<PackageCollaboratorDto> collaborators;
    /**
     * A single RelatedPackage, not a list; it in turn holds one parent and a list of children.
     */
    private RelatedPackage relatedPackages;
    private PackageType packageType;
    /**
     * Uses PackageVersionContent, the element type PackageVersionDto wraps.
     */
    private List<PackageVersionContent> versions;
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

    public List<PackageProjectFieldMetadata> getProjectFields() {
        return projectFields;
    }

    public void setProjectFields(List<PackageProjectFieldMetadata> projectFields) {
        this.projectFields = projectFields;
    }

    public List<PackageDocument> getDocuments() {
        return documents;
    }

    public void setDocuments(List<PackageDocument> documents) {
        this.documents = documents;
    }

    public List<PackageLink> getLinks() {
        return links;
    }

    public void setLinks(List<PackageLink> links) {
        this.links = links;
    }

    public XMLGregorianCalendar getClosingTime() {
        return closingTime;
    }

    public void setClosingTime(XMLGregorianCalendar closingTime) {
        this.closingTime = closingTime;
    }

    public String getClosingUserId() {
        return closingUserId;
    }

    public void setClosingUserId(String closingUserId) {
        this.closingUserId = closingUserId;
    }

    /**
     * getMails and setMails sit apart in the source but form one property for Jackson, which pairs
     * accessors by name.
     */
    public List<PackageMail> getMails() {
        return mails;
    }

    public String getTransmitted() {
        return transmitted;
    }

    public void setTransmitted(String transmitted) {
        this.transmitted = transmitted;
    }

    public String getUpdatesAvailable() {
        return updatesAvailable;
    }

    public void setUpdatesAvailable(String updatesAvailable) {
        this.updatesAvailable = updatesAvailable;
    }

    public List<PackageFileAttachmentDto> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<PackageFileAttachmentDto> attachments) {
        this.attachments = attachments;
    }

    public void setMails(List<PackageMail> mails) {
        this.mails = mails;
    }

    public List<PackageTransmittalContent> getTransmittalHistory() {
        return transmittalHistory;
    }

    public void setTransmittalHistory(List<PackageTransmittalContent> transmittalHistory) {
        this.transmittalHistory = transmittalHistory;
    }

    public List<PackageDistributor> getDistributionList() {
        return distributionList;
    }

    public void setDistributionList(List<PackageDistributor> distributionList) {
        this.distributionList = distributionList;
    }

    public List<PackageCollaboratorDto> getCollaborators() {
        return collaborators;
    }

    public void setCollaborators(List<PackageCollaboratorDto> collaborators) {
        this.collaborators = collaborators;
    }

    public RelatedPackage getRelatedPackages() {
        return relatedPackages;
    }

    public void setRelatedPackages(RelatedPackage relatedPackages) {
        this.relatedPackages = relatedPackages;
    }

    public PackageType getPackageType() {
        return packageType;
    }

    public void setPackageType(PackageType packageType) {
        this.packageType = packageType;
    }

    public List<PackageVersionContent> getVersions() {
        return versions;
    }

    public void setVersions(List<PackageVersionContent> versions) {
        this.versions = versions;
    }
}
