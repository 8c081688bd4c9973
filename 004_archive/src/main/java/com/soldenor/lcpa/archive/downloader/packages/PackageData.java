/*
 * Holds everything gathered about one package during a download, from ids and type to metadata,
 * people, mail, version and attachment details. The constructor fixes the package id and the event
 * and transmitted-package lists. Every other field starts null and is filled through its setter as
 * each part of the package arrives. Callers then read the collected parts back through the
 * getters.
 */
package com.soldenor.lcpa.archive.downloader.packages;

import com.soldenor.lcpa.model.dto.PackageCollaboratorDto;
import com.soldenor.lcpa.model.dto.PackageContent;
import com.soldenor.lcpa.model.dto.PackageDistributorContentDto;
import com.soldenor.lcpa.model.dto.PackageEventContent;
import com.soldenor.lcpa.model.dto.PackageLocalFileAttachment;
import com.soldenor.lcpa.model.dto.PackageMailMetadata;
import com.soldenor.lcpa.model.dto.PackageMetadata;
import com.soldenor.lcpa.model.dto.PackageProjectField;
import com.soldenor.lcpa.model.dto.PackageTransmittal;
import com.soldenor.lcpa.model.dto.PackageType;
import com.soldenor.lcpa.model.dto.PackageVersionDto;
import com.soldenor.lcpa.model.dto.RelatedPackage;

import java.util.List;

public class PackageData {
    /**
     * Fixed at construction from the package content; it has no setter.
     */
    private String packageId;
    private String projectId;
    private String parentId;
    /**
     * The type as received in DTO form. typeFromDb is a different class with the same simple name,
     * so both are written fully qualified and can't be assigned to each other.
     */
    private com.soldenor.lcpa.model.dto.PackageType type;
    /**
     * The entity form of the type, kept apart from the DTO type above.
     */
    private com.soldenor.lcpa.model.entity.lcpa.PackageType typeFromDb;
    /**
     * Null until setPackageMetaData runs, like every other field the constructor leaves out.
     */
    private PackageMetadata packageMetaData;
    private List<PackageCollaboratorDto> collaborators;
    private List<PackageDistributorContentDto> distributorList;
    private PackageMailMetadata mailMetadata;
    private PackageTransmittal packageTransmittal;
    private PackageVersionDto packageVersion;
    private RelatedPackage relatedPackage;
    private PackageProjectField packageProjectField;
    /**
     * Exposed through setLocalFileAttachment and getLocalFileAttachment, whose names are singular
     * even though this is a list.
     */
    private List<PackageLocalFileAttachment> localFileAttachments;
    /**
     * Set by the constructor and replaceable later through setPackageEvents.
     */
    private List<PackageEventContent> packageEvents;
    /**
     * Set only by the constructor and never replaced, because there is no setter.
     */
    private List<PackageContent> transmittedPackageList;

    /**
     * Reads only the package id from packageContent and keeps nothing else of that object; a null
     * packageContent throws NullPointerException. The two lists are stored as the same references
     * the caller passed, so later changes to them show through the getters.
     */
    public PackageData(PackageContent packageContent, String projectId, List<PackageEventContent> packageEvents,
                       List<PackageContent> transmittedPackageList) {
        this.packageId = packageContent.getPackageId();
        this.projectId = projectId;
        this.packageEvents = packageEvents;
        this.transmittedPackageList = transmittedPackageList;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setLocalFileAttachment(List<PackageLocalFileAttachment> localFileAttachments) {
        this.localFileAttachments = localFileAttachments;
    }

    public List<PackageLocalFileAttachment> getLocalFileAttachment() {
        return localFileAttachments;
    }

    public PackageMetadata getPackageMetaData() {
        return packageMetaData;
    }

    public void setPackageMetaData(PackageMetadata packageMetaData) {
        this.packageMetaData = packageMetaData;
    }

    public PackageMailMetadata getMailMetadata() {
        return mailMetadata;
    }

    public void setMailMetadata(PackageMailMetadata mailMetadata) {
        this.mailMetadata = mailMetadata;
    }

    public RelatedPackage getRelatedPackage() {
        return relatedPackage;
    }

    public void setRelatedPackage(RelatedPackage relatedPackage) {
        this.relatedPackage = relatedPackage;
    }

    public PackageProjectField getPackageProjectField() {
        return packageProjectField;
    }

    public void setPackageProjectField(PackageProjectField packageProjectField) {
        this.packageProjectField = packageProjectField;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public List<PackageCollaboratorDto> getCollaborators() {
        return collaborators;
    }

    public void setCollaborators(List<PackageCollaboratorDto> collaborators) {
        this.collaborators = collaborators;
    }

    public com.soldenor.lcpa.model.dto.PackageType getType() {
        return type;
    }

    public void setType(com.soldenor.lcpa.model.dto.PackageType type) {
        this.type = type;
    }

    public com.soldenor.lcpa.model.entity.lcpa.PackageType getTypeFromDb() {
        return typeFromDb;
    }

    public void setTypeFromDb(com.soldenor.lcpa.model.entity.lcpa.PackageType typeFromDb) {
        this.typeFromDb = typeFromDb;
    }

    public PackageVersionDto getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(PackageVersionDto packageVersion) {
        this.packageVersion = packageVersion;
    }

    public List<PackageDistributorContentDto> getDistributorList() {
        return distributorList;
    }

    public void setDistributorList(List<PackageDistributorContentDto> distributorList) {
        this.distributorList = distributorList;
    }

    public PackageTransmittal getPackageTransmittal() {
        return packageTransmittal;
    }

    public void setPackageTransmittal(PackageTransmittal packageTransmittal) {
        this.packageTransmittal = packageTransmittal;
    }

    public List<PackageEventContent> getPackageEvents() {
        return packageEvents;
    }

    public void setPackageEvents(List<PackageEventContent> packageEvents) {
        this.packageEvents = packageEvents;
    }

    public List<PackageContent> getTransmittedPackageList() {
        return transmittedPackageList;
    }

}
