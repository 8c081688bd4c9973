/*
 * The persistence side of the package download. It extends ApiFileWriter with lookups of what is
 * already stored and with saves of package types, metadata, field types, users and mail groups.
 * Downloaders call these methods to read what is already stored and to store each item they
 * receive.
 */
package com.soldenor.lcpa.archive.downloader.packages;

import com.soldenor.lcpa.archive.apiclient.ApiFileWriter;
import com.soldenor.lcpa.archive.exception.DownloadClientException;
import com.soldenor.lcpa.model.dto.mailgroup.MailGroup;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.PackageFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.PackageType;
import com.soldenor.lcpa.model.entity.lcpa.PackageUserInfo;
import com.soldenor.lcpa.model.entity.lcpa.Packages;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;

import java.util.List;
import java.util.Set;

public interface PackageDownloadClient extends ApiFileWriter {
    Set<String> getPackageIdsWithoutFiles() throws DownloadClientException;

    /**
     * Rows come back as untyped Object arrays, so callers must read each column by its position.
     */
    List<Object[]> getAlreadyDownloadedMetadataIds() throws DownloadClientException;

    List<PackageFileAttachment> getAttachmentIdAndFileSizeForPackage(String packageId) throws DownloadClientException;

    void persistPackageTypes(PackageType type);

    PackageType fetchPackageType(String typeFromDocControl);

    /**
     * Takes the download result alongside the entity, so an implementation can read or update it
     * while storing the metadata.
     */
    boolean packageMetaDataReceived(Packages dto, PackageDataDownloadResult result) throws DownloadClientException;

    Set<String> getPackageList();

    boolean packageFieldTypeReceived(FieldType dto, FieldTypeClass fieldTypeEnum) throws DownloadClientException;

    Set<String> getDownloadedLocalAttachments() throws DownloadClientException;

    Set<String> getLocalAttachments() throws DownloadClientException;

    List<PackageUserInfo> fetchUser(String userId);

    void saveUser(PackageUserInfo packageUserInfo);

    void deletePackage(String packageId);

    /**
     * Takes the DTO MailGroup, while fetchMailGroupDetails returns the entity class with the same
     * simple name, which is why that return type is fully qualified.
     */
    void saveMailGroups(MailGroup mailGroup);

    com.soldenor.lcpa.model.entity.lcpa.MailGroup fetchMailGroupDetails(String mailGroupId);
}
