/*
 * Downloads one package's metadata and local attachment files through PackageService and stores
 * the results in a shared PackageData object. User IDs along the way are turned into display
 * names, first through the local store on PackageDownloadClient (fetchUser, with saveUser to add
 * entries) and then through the remote service. downloadPackageMetaData repeats
 * tryMetadataDownload until it succeeds, attempts reach DownloadParams.getDownloadMaxRetry, or an
 * exclusion marks the result not visible. downloadPackageFiles is then given that same result
 * object and fetches each listed attachment with its own bounded retry loop. Every step adds
 * messages, ApiExceptions, retry counts and a visibility flag to the PackageDataDownloadResult it
 * is given.
 */
package com.soldenor.lcpa.archive.downloader.packages;

import com.soldenor.lcpa.archive.DownloadExceptionHelper;
import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.archive.apiclient.PackageService;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;
import com.soldenor.lcpa.archive.downloader.DownloadParams;
import com.soldenor.lcpa.archive.downloader.DownloadUtils;
import com.soldenor.lcpa.model.dto.PackageChange;
import com.soldenor.lcpa.model.dto.PackageChangeContent;
import com.soldenor.lcpa.model.dto.PackageChangeObject;
import com.soldenor.lcpa.model.dto.PackageCollaboratorDto;
import com.soldenor.lcpa.model.dto.PackageContent;
import com.soldenor.lcpa.model.dto.PackageDistributor;
import com.soldenor.lcpa.model.dto.PackageEventContent;
import com.soldenor.lcpa.model.dto.PackageFileAttachmentDto;
import com.soldenor.lcpa.model.dto.PackageLink;
import com.soldenor.lcpa.model.dto.PackageLocalFileAttachment;
import com.soldenor.lcpa.model.dto.PackageMailMetadata;
import com.soldenor.lcpa.model.dto.PackageMetadata;
import com.soldenor.lcpa.model.dto.PackageProjectField;
import com.soldenor.lcpa.model.dto.PackageProjectFieldMetadata;
import com.soldenor.lcpa.model.dto.PackageTransmittal;
import com.soldenor.lcpa.model.dto.PackageType;
import com.soldenor.lcpa.model.dto.PackageVersionContent;
import com.soldenor.lcpa.model.dto.PackageVersionDto;
import com.soldenor.lcpa.model.dto.RelatedPackage;
import com.soldenor.lcpa.model.dto.mailgroup.MailGroupDto;
import com.soldenor.lcpa.model.dto.mailgroup.MailGroupUser;
import com.soldenor.lcpa.model.entity.lcpa.MailGroup;
import com.soldenor.lcpa.model.entity.lcpa.PackageUserInfo;
import com.soldenor.lcpa.model.xml.OrganizationType;
import com.soldenor.lcpa.model.xml.PackageUserType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance serves a single PackageData. The resolvedUserFields set is kept across calls, so
 * metadata retries on the same instance do not resolve the same user field twice.
 */
public class PackageDataDownloader {
    private static final Logger LOGGER = LoggerFactory.getLogger(PackageDataDownloader.class);
    /**
     * The package being downloaded. Each step reads the project and package IDs from it and writes
     * its results back into it.
     */
    private final PackageData packageData;
    private final PackageService packageService;

    /**
     * These fragments are appended to progress and error messages so that every message shows the
     * retry number, package ID and error text in the same form.
     */
    private static final String MESSAGE_PART_RETRY = ", retry: ";
    private static final String MESSAGE_PART_PACKAGE_ID = ", packageID: ";
    private static final String MESSAGE_PART_MESSAGE = ", message: ";
    /**
     * The local user and mail-group store. It is checked before any remote user lookup, and it is
     * given users that the remote service resolved.
     */
    private final PackageDownloadClient packageDownloadClient;
    /**
     * Holds the project-field objects whose user IDs have already been replaced by display
     * strings. A retry over the same transmitted list therefore skips them instead of treating
     * display strings as IDs. Membership is by reference, so it stays stable even though setValues
     * changes the object's contents after it is added.
     */
    private final Set<PackageProjectFieldMetadata> resolvedUserFields = Collections.newSetFromMap(new IdentityHashMap<>());

    public PackageDataDownloader(PackageData packageData,
                                 PackageService packageService,
                                 PackageDownloadClient packageDownloadClient) {
        this.packageData = packageData;
        this.packageService = packageService;
        this.packageDownloadClient = packageDownloadClient;
    }

    /**
     * Runs the metadata step with retries and returns the filled result. The start time is always
     * stamped, but the end time and the metadata flag are set only when the final attempt
     * succeeded and the package is still visible.
     */
    public PackageDataDownloadResult downloadPackageMetaData() throws UserActionRequiredException {
        PackageDataDownloadResult downloadResult = new PackageDataDownloadResult();
        downloadResult.setStartTime(System.currentTimeMillis());
        downloadResult.setPackageData(packageData);
        int retryCount = 0;
        boolean success = false;
        boolean metadataDownloaded = false;
        // This second timestamp is used only by the debug timing logs below.
        long startDate =  System.currentTimeMillis();
        // The second argument combines success and visibility, so the loop also stops as soon as
        // an exclusion clears the visible flag. With a maximum of 3, attempts run at counts 0, 1
        // and 2 at most.
        while (tryCheck(retryCount, (success || !downloadResult.isVisible()))) {
            success = tryMetadataDownload(downloadResult, retryCount);
            // Holds the outcome of the last attempt only. An earlier success cannot be followed by
            // a failure, because the loop stops on success.
            metadataDownloaded = success;
            retryCount++;
        }
        retryCount--; // do not take last retry into account since final one is always false
        // For example, if the first attempt fails and the second succeeds, the counter ends at 2
        // and is reduced to 1, so one retry is added to whatever count the result already held.
        downloadResult.setRetryCount(downloadResult.getRetryCount() + retryCount);
        // A package that became not visible during an attempt is treated as not downloaded, even
        // if that attempt had already stored metadata.
        if (metadataDownloaded && downloadResult.isVisible()) {
          if (metadataDownloaded && downloadResult.isVisible()) {
              downloadResult.setEndTime(System.currentTimeMillis());
              // An attempt can succeed while leaving no metadata stored. This happens when the
              // service returned null and no transmitted entry matched, and in that case the flag
              // stays false.
              if (isAllMetadataDownloaded()) {
                  downloadResult.setMetaDataDownloaded(true);
              }
              long endTime = System.currentTimeMillis();
              LOGGER.debug("Time take to download startDate Package:  " + downloadResult.getPackageData().getPackageId() + Instant.ofEpochMilli(startDate).atZone(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
              LOGGER.debug("Time take to download endTime Package:  " + downloadResult.getPackageData().getPackageId() + Instant.ofEpochMilli(endTime).atZone(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
              // The elapsed milliseconds are formatted as if they were an epoch instant in UTC. An
              // elapsed time of 65,000 ms therefore prints as 1970-01-01 00:01:05.
              LOGGER.debug("Time take to download endTime - startDate Package:  " + downloadResult.getPackageData().getPackageId() + Instant
                      .ofEpochMilli(endTime - startDate)
                      .atZone(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
              return downloadResult;
          }
        }
        // This is reached after all attempts failed or the package was excluded.
        // metaDataDownloaded stays false and no end time is set.
        return downloadResult;
    }

    /**
     * Only checks that some step stored a metadata object. It does not check which parts of the
     * metadata are filled.
     */
    private boolean isAllMetadataDownloaded() {
        return packageData.getPackageMetaData() != null;
    }

    /**
     * Fetches every file listed in the package's local attachments and adds the byte counts to the
     * result from the metadata phase. The client passed in here, not the field, is what goes to
     * getFile. The packageId parameter appears only in progress messages.
     */
    public PackageDataDownloadResult downloadPackageFiles(PackageDataDownloadResult metaDataDownloadResult, PackageDownloadClient packageDownloadClient, String packageId) throws UserActionRequiredException, InterruptedException {
        // Clears the metadata phase's exceptions so that the list afterwards holds only errors
        // from fetching files.
        metaDataDownloadResult.getApiExceptions().clear();
        int retryCount = 0;
        boolean success = false;

        // A missing list is replaced by an empty one, so the loops run zero times and only the end
        // time is set.
        if (packageData.getLocalFileAttachment() == null) {
            packageData.setLocalFileAttachment(new LinkedList<>());
        }

        LOGGER.info("Before for loop downloadPackageFiles: " + packageData.getPackageId());
        for (PackageLocalFileAttachment element: packageData.getLocalFileAttachment()){
            for (PackageFileAttachmentDto attachment: element.getContent()){
                LOGGER.info("attachment: "+attachment.getFileId());
                // Same bound as tryCheck, applied per attachment. The success flag and counter are
                // reset after each attachment, so each file gets the full number of attempts.
                while (retryCount < DownloadParams.getDownloadMaxRetry() && !success) {
                    try {

                        // The returned byte count feeds the progress message and the downloaded size.
                        long bytes = packageService.getFile(packageData.getProjectId(), packageData.getPackageId(), attachment.getFileId(), packageDownloadClient);
                        // The message is built before the running total is updated, so "currently
                        // downloaded" shows the total before this file.
                        metaDataDownloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " package local attachment file downloaded," +
                                " projectID:" + packageData.getProjectId() + "packageId: "+ packageId + MESSAGE_PART_RETRY + retryCount
                                + ", downloaded: " + bytes + " out of " +  ", all attachment size by metadata: " + metaDataDownloadResult.getFileSizeByMetaData() +
                                ", currently downloaded: " + metaDataDownloadResult.getFileSizeDownloaded());
                        success = true;
                        metaDataDownloadResult.setFileDataDownloaded(true);

                        // The total accumulates across files. For example, files of 1,000 and
                        // 2,500 bytes leave 3,500 added to the total.
                        metaDataDownloadResult.setFileSizeDownloaded(metaDataDownloadResult.getFileSizeDownloaded() + bytes);
                        metaDataDownloadResult.setLocalAttachmentSuccess(metaDataDownloadResult.getLocalAttachmentSuccess() + 1);
                    } catch (ApiException e) {
                        // Recorded before the helper runs, so the exception stays in the list even
                        // if the helper ends the method.
                        metaDataDownloadResult.getApiExceptions().add(e);
                        DownloadExceptionHelper.checkUserActionRequiredException(e);
                        metaDataDownloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " ERROR downloading package local attachment file," +
                                " url:" + e.getApiCallURL() + MESSAGE_PART_MESSAGE + e.getMessage() + MESSAGE_PART_RETRY + retryCount);
                        // An excluded attachment ends the whole method at once. Remaining
                        // attachments are skipped and no end time is set.
                        if (e.isElementExcludedFromProject()) {
                            LOGGER.info("entity excluded.", e);
                            metaDataDownloadResult.setNotVisibleAttachmentCount(metaDataDownloadResult.getNotVisibleAttachmentCount() + 1);
                            return metaDataDownloadResult;
                        }
                        // Waits before the next attempt. Only ApiException is caught here, so any
                        // other exception leaves the method without a retry.
                        DownloadUtils.waitBeforeRetry(metaDataDownloadResult, retryCount, LOGGER);
                    }
                    ++retryCount;
                }
                retryCount--; // do not take last retry into account since final one is always false
                // For example, a file fetched on the first try leaves the counter at 1, which is
                // reduced to 0, so nothing is added.
                metaDataDownloadResult.setRetryCount(metaDataDownloadResult.getRetryCount() + retryCount);
                success = false;
                retryCount = 0;
            }
        }

        metaDataDownloadResult.setEndTime(System.currentTimeMillis());
        return metaDataDownloadResult;
    }

    /**
     * Builds metadata in two stages. It first draws on the matching entry in the
     * transmitted-package list, if there is one, and then on the full metadata from the service.
     * It returns true only when every call inside the try block finished; otherwise it records the
     * error and returns false so the caller can retry.
     */
    private boolean tryMetadataDownload(PackageDataDownloadResult downloadResult, int retryCount) throws UserActionRequiredException {

        try {

            if (packageData.getTransmittedPackageList() != null) {
                // The entry is matched on the hyperlink's suffix "=" + package ID, and the first
                // match wins.
                PackageContent content = packageData.getTransmittedPackageList().stream()
                        .filter(packageObject -> packageObject.getHyperlink().endsWith("=" + packageData.getPackageId()))
                        .findFirst()
                        .orElse(null);

                // With no matching entry, only the service metadata below is used.
                if (content != null) {
                    // The summary fields are copied into a new metadata object that is stored
                    // right away. The later service metadata can take its transmitted value from
                    // here.
                    PackageMetadata metadata = new PackageMetadata();
                    metadata.setTransmitted(content.getTransmitted());
                    metadata.setClosingTime(content.getClosingTime());
                    metadata.setHyperlink(content.getHyperlink());
                    metadata.setCreationTime(content.getCreationTime());
                    metadata.setTitle(content.getTitle());
                    metadata.setPackageNumber(content.getPackageNumber());
                    metadata.setRevision(content.getRevision());
                    metadata.setVersion(content.getVersion());

                    if (content.getProjectFields() != null) {
                        for (PackageProjectFieldMetadata projectFieldMetadata : content.getProjectFields()) {
                            // A field counts as a user field only by its "_user" name suffix. It
                            // also needs at least one value and must not have been resolved on an
                            // earlier attempt.
                            if (projectFieldMetadata.getFullyQualifiedName().endsWith("_user")
                                    && projectFieldMetadata.getValues() != null && projectFieldMetadata.getValues().size() > 0
                                    && !resolvedUserFields.contains(projectFieldMetadata)) {
                                List<String> users = new ArrayList<>();
                                // Each value is treated as a user ID. The local store is tried
                                // first and the remote service second. Each resolved user becomes
                                // "name - organisation(id)".
                                for (String userId : projectFieldMetadata.getValues()) {
                                    List<PackageUserInfo> userList = packageDownloadClient.fetchUser(userId);
                                    if (userList.size() > 0) {
                                        users.add(userList.get(0).getUserName() + " - " + userList.get(0).getOrganizationName() + "(" + userId + ")");
                                    }
                                    else {
                                        LOGGER.debug("Fetching for Package User details for user Id: " + userId);
                                        // Reached only when the local store has no entry. A user
                                        // found here is saved to the local store, so later lookups
                                        // for the same ID are answered locally.
                                        PackageUserType userType =  packageService.getUserInformation(packageData.getProjectId(), userId);
                                        if(userType!=null) {
                                            PackageUserInfo userInfo = new PackageUserInfo();
                                            // The display name is title, first name and last name
                                            // joined by single spaces.
                                            userInfo.setUserName(userType.getUserTitle() + " " + userType.getUserFirstName() + " " + userType.getUserLastName());
                                            userInfo.setUserId(String.valueOf(userType.getUserId()));
                                            userInfo.setOrganizationName(userType.getOrganizationName());
                                            userInfo.setOrganizationId(userType.getOrganizationId());
                                            users.add(userInfo.getUserName() + " - " + userInfo.getOrganizationName() + "(" + userId + ")");
                                            packageDownloadClient.saveUser(userInfo);
                                        }
                                    }
                                }
                                // IDs found in neither place are left out of the new list. For
                                // example, values [a, b] with b unknown end up as a single string
                                // for a. Because the list is replaced only after the loop, an
                                // exception part-way through leaves the raw IDs in place for the
                                // next attempt.
                                projectFieldMetadata.setValues(users);
                                // Marked only after the replacement, so a field is skipped on
                                // retries only once its values really are display strings.
                                resolvedUserFields.add(projectFieldMetadata);

                            }

                        }
                        // The same field objects, now holding the resolved values, are attached to
                        // the metadata.
                        metadata.setProjectFields(content.getProjectFields());
                    }

                    metadata.setUpdatesAvailable(content.getUpdatesAvailable());
                    metadata.setState(content.getState());
                    packageData.setPackageMetaData(metadata);
                    // Takes the first link whose rel equals "package-type", ignoring case, and
                    // fetches the package type from it. That call handles its own errors, and its
                    // result is not checked here.
                    PackageLink link = content.getLinks().stream()
                            .filter(x -> x.getRel().equalsIgnoreCase("package-type"))
                            .findFirst()
                            .orElse(null);
                    if (link != null) {
                        tryPackageTypeDownload(downloadResult, link.getHref());
                    }
                }
            }
            // Fetching the full metadata is the step most likely to fail. An ApiException from it
            // goes to the catch below and leads to a retry.
            PackageMetadata packageMetadata = packageService.getPackageMetadata(packageData.getProjectId(), packageData.getPackageId());
            // Resolves user and organisation names on the events already held in packageData,
            // using a fixed retry label of 1. Its outcome does not change this method's result.
            tryPackageEventUserDetailDownload(downloadResult, 1);
            // The progress message is added even when the service returned no metadata.
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " package metadata downloaded," +
                    " projectID:" + packageData.getProjectId() + MESSAGE_PART_PACKAGE_ID + packageData.getPackageId() + MESSAGE_PART_RETRY + retryCount);
            if (packageMetadata != null) {
                // Version IDs and user details are filled in before the metadata is stored in
                // packageData.
                updateVersionId(packageMetadata, downloadResult);
                fetchUserDetails(packageMetadata, downloadResult);
                // The transmitted value from the summary entry stored above replaces whatever
                // value the service returned.
                if (packageData.getPackageMetaData() != null && packageData.getPackageMetaData().getTransmitted() != null) {
                    packageMetadata.setTransmitted(packageData.getPackageMetaData().getTransmitted());
                }
                packageData.setPackageMetaData(packageMetadata);
            }

            // The service metadata's own package-type link is followed as well. When both sources
            // have one, the type is fetched twice and the later result is kept.
            PackageLink link = packageMetadata == null ? null : packageMetadata.getLinks().stream()
                    .filter(x -> x.getRel().equalsIgnoreCase("package-type"))
                    .findFirst()
                    .orElse(null);
            if (link != null) {
                tryPackageTypeDownload(downloadResult, link.getHref());
            }

            return true;
        } catch (ApiException e) {
            // The helper gets the exception before it is recorded or any retry decision is made.
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getApiExceptions().add(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " ERROR getting metadata," +
                    " url:" + e.getApiCallURL() + MESSAGE_PART_MESSAGE + e.getMessage() + MESSAGE_PART_RETRY + retryCount + ", excluded: " + e.isElementExcludedFromProject());
            if (e.isElementExcludedFromProject()) {
                LOGGER.info("entity excluded.", e);
                // Clearing the visible flag makes the retry loop in downloadPackageMetaData stop
                // after this attempt.
                downloadResult.setVisible(false);
                return false;
            }
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
        } catch (Exception e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " GENERIC ERROR :" + e.getMessage() + MESSAGE_PART_RETRY + retryCount);
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
        }
        return false;
    }

    /**
     * Sets each version's ID to the last path segment of its link whose rel is
     * "package-versionContent". For example, "/api/versions/42" gives "42". Because split drops
     * trailing empty strings, "/x/42/" also gives "42", while "/" gives an empty array and is
     * skipped.
     */
    private void updateVersionId(PackageMetadata packageMetadata, PackageDataDownloadResult downloadResult) throws UserActionRequiredException {
        for (PackageVersionContent versionContent : packageMetadata.getVersions()) {
            PackageLink link = versionContent.getLinks().stream().filter(packageLink -> packageLink.getRel().equalsIgnoreCase("package-versionContent"))
                    .findFirst()
                    .orElse(null);

            if (link != null) {
                String[] linkAsArray = link.getHref().split("/");
                if (linkAsArray.length >= 1) {
                    String versionId = linkAsArray[linkAsArray.length - 1];
                    versionContent.setVersionId(versionId);
                }
            }

        }
    }

    /**
     * Adds user details in three passes: distributors, collaborators, then attachments. Local
     * lookups come first, and remote calls are made through fetchUser, which returns null instead
     * of throwing for ApiExceptions.
     */
    private void fetchUserDetails(PackageMetadata packageMetadata, PackageDataDownloadResult downloadResult) throws UserActionRequiredException {
        for (PackageDistributor distributor : packageMetadata.getDistributionList()) {
            // A group ID takes precedence. The distributor then gets a mail-group DTO built from
            // the local store, and its user ID is not looked at.
            if(distributor.getGroupId()!=null){
                MailGroup group = packageDownloadClient.fetchMailGroupDetails(distributor.getGroupId());
                LOGGER.info("fetch group details");
                MailGroupDto groupDto = new MailGroupDto();
                groupDto.setGroupName(group.getGroupName());
                groupDto.setId(group.getId());
                groupDto.setGroupId(group.getGroupId());
                groupDto.setGroupOwnerUserId(group.getGroupOwner().getUserId());

                PackageUserType ownerInfo = new PackageUserType();
                ownerInfo.setId(group.getGroupOwner().getId());
                // User IDs in the local store are parsed as numbers. A non-numeric ID throws
                // NumberFormatException, which reaches the generic catch in tryMetadataDownload.
                ownerInfo.setUserId(Long.parseLong(group.getGroupOwner().getUserId()));
                ownerInfo.setUserName(group.getGroupOwner().getUserName());
                ownerInfo.setOrganizationName(group.getGroupOwner().getOrganizationName());
                ownerInfo.setOrganizationId(group.getGroupOwner().getOrganizationId());

                groupDto.setGroupOwnerUserInfo(ownerInfo);

                groupDto.setUsers(new ArrayList<>());

                for(PackageUserInfo userInfo: group.getUsers()){
                    MailGroupUser userType = new MailGroupUser();
                    userType.setId(userInfo.getId());
                    userType.setUserId(Long.parseLong(userInfo.getUserId()));
                    userType.setUserName(userInfo.getUserName());
                    userType.setOrgName(userInfo.getOrganizationName());
                    userType.setOrgId(userInfo.getOrganizationId());
                    groupDto.getUsers().add(userType);
                }
                distributor.setMailGroup(groupDto);
            }
            else if (distributor.getUserId() != null) {
                // Only the first local match is used.
                List<PackageUserInfo> userList = packageDownloadClient.fetchUser(distributor.getUserId());
                if (!userList.isEmpty()) {
                    LOGGER.info("fetch user details");
                    PackageUserType user = new PackageUserType();
                    user.setId(userList.get(0).getId());
                    user.setOrganizationName(userList.get(0).getOrganizationName());
                    user.setOrganizationId(userList.get(0).getOrganizationId());
                    user.setUserId(Long.parseLong(userList.get(0).getUserId()));
                    user.setUserName(userList.get(0).getUserName());
                    distributor.setUser(user);
                }
                else {
                    // With no local match, the "user-details" link is called until a user comes
                    // back, up to the retry maximum. Failures return null without any wait, so
                    // with a maximum of 3 at most three calls are made back to back.
                    int cnt = 0;
                    boolean success = false;
                    if (distributor.getLinks() != null) {
                        PackageLink link = distributor.getLinks().stream()
                                .filter(x -> x.getRel().equalsIgnoreCase("user-details"))
                                .findFirst()
                                .orElse(null);
                        // If there is no such link, the loop does not run and the distributor
                        // keeps no user.
                        while (link != null && tryCheck(cnt, success)) {
                            PackageUserType userInfo = fetchUser(link, downloadResult);
                            if (userInfo != null) {
                                distributor.setUser(userInfo);
                                success = true;
                            }
                            cnt++;
                        }
                    }
                }
            }

        }

        // Collaborators follow the same lookup order as distributors: the local store first, then
        // the "user-details" link with retries.
        for (PackageCollaboratorDto collaborator : packageMetadata.getCollaborators()) {
            if (collaborator.getUserId() != null) {
                List<PackageUserInfo> userList = packageDownloadClient.fetchUser(collaborator.getUserId());
                if (!userList.isEmpty()) {
                    PackageUserType user = new PackageUserType();
                    user.setId(userList.get(0).getId());
                    user.setOrganizationName(userList.get(0).getOrganizationName());
                    user.setOrganizationId(userList.get(0).getOrganizationId());
                    user.setUserId(Long.parseLong(userList.get(0).getUserId()));
                    user.setUserName(userList.get(0).getUserName());
                    collaborator.setUser(user);
                }
                else {
                    int cnt = 0;
                    boolean success = false;
                    if (collaborator.getLinks() != null) {
                        PackageLink link = collaborator.getLinks().stream()
                                .filter(x -> x.getRel().equalsIgnoreCase("user-details"))
                                .findFirst()
                                .orElse(null);
                        while (link != null && tryCheck(cnt, success)) {
                            PackageUserType userInfo = fetchUser(link, downloadResult);
                            if (userInfo != null) {
                                collaborator.setUser(userInfo);
                                success = true;
                            }
                            cnt++;
                        }
                    }
                }
            }

        }
        // Attachments are looked up once each, through a path built from the project and user IDs.
        // A failed lookup stores null as the attachment's user.
        for (PackageFileAttachmentDto attachment : packageMetadata.getAttachments()) {
            if (attachment.getUserId() != null) {
                PackageLink link = new PackageLink();
                link.setHref("/api/projects/" + packageData.getProjectId() + "/users/" + attachment.getUserId());
                PackageUserType user = fetchUser(link, downloadResult);
                attachment.setUser(user);
            }
        }
    }

    /**
     * Returns the user at the given link, or null when there is none or the call failed with an
     * ApiException. An excluded entity also clears the visible flag. There is no waiting here, and
     * non-ApiException errors pass to the caller.
     */
    private PackageUserType fetchUser(PackageLink link, PackageDataDownloadResult downloadResult) throws UserActionRequiredException {
        PackageUserType user = null;
        try {
            user = packageService.getPackageUser(link.getHref());
            if (user == null) {
                return null;
            }
            return user;
        } catch (ApiException e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getApiExceptions().add(e);
            if (e.isElementExcludedFromProject()) {
                LOGGER.info("entity excluded.", e);
                downloadResult.setVisible(false);
            }
        }
        return null;
    }

    /**
     * Builds the display name from first and last name only, without the title that other lookups
     * in this code include.
     */
    private PackageUserInfo convertUserToUserInfo(PackageUserType user) {
        PackageUserInfo userInfo = new PackageUserInfo();
        userInfo.setUserName(user.getUserFirstName() + " " + user.getUserLastName());
        userInfo.setUserId(user.getUserId().toString());
        userInfo.setOrganizationId(user.getOrganizationId());
        userInfo.setOrganizationName(user.getOrganizationName());
        return userInfo;
    }

    /**
     * Stores the package's version list and then loads the project fields for each version. It
     * returns true once the list is stored, whatever the per-version step reports.
     */
    private boolean tryPackageVersionsDownload(PackageDataDownloadResult downloadResult, int retryCount) throws UserActionRequiredException {
        try {
            // Errors here follow the same pattern as the metadata step: they are recorded, an
            // exclusion clears visibility, and other failures wait before the caller retries.
            PackageVersionDto packageVersion = packageService.getPackageVersions(packageData.getProjectId(), packageData.getPackageId());
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " package versions metadata downloaded," +
                    " projectID:" + packageData.getProjectId() + MESSAGE_PART_PACKAGE_ID + packageData.getPackageId() + MESSAGE_PART_RETRY + retryCount);
            packageData.setPackageVersion(packageVersion);

            tryPackageVersionMetadataDownload(downloadResult);
            return true;
        } catch (ApiException e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getApiExceptions().add(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " ERROR getting package versions id," +
                    " url:" + e.getApiCallURL() + MESSAGE_PART_MESSAGE + e.getMessage() + MESSAGE_PART_RETRY + retryCount + ", excluded: " + e.isElementExcludedFromProject());
            if (e.isElementExcludedFromProject()) {
                LOGGER.info("entity excluded.", e);
                downloadResult.setVisible(false);
                return false;
            }
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
        } catch (Exception e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " GENERIC ERROR :" + e.getMessage() + MESSAGE_PART_RETRY + retryCount);
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
        }
        return false;
    }

    /**
     * Loads project fields for each version through its "self" link. A version without that link
     * is skipped. Errors are not retried per version: after the wait, the loop moves on to the
     * next version.
     */
    private boolean tryPackageVersionMetadataDownload(PackageDataDownloadResult downloadResult) throws UserActionRequiredException {
        for (PackageVersionContent versionContent : packageData.getPackageVersion().getContent()) {
            // The counter is reset to 1 for each version, so every wait uses the same retry
            // number.
            int retryCount = 1;
            try {
                String href = "";
                PackageLink link = versionContent.getLinks().stream()
                        .filter(x -> x.getRel().equalsIgnoreCase("self"))
                        .findFirst()
                        .orElse(null);
                if (link != null) {
                    href = link.getHref();
                    PackageVersionContent content = packageService.getPackageVersionMetadata(packageData.getProjectId(), packageData.getPackageId(), href);
                    // Only the project fields are copied onto the existing version entry. All its
                    // other data stays as it was.
                    versionContent.setProjectFields(content.getProjectFields());
                    downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " package versions metadata downloaded," +
                            " projectID:" + packageData.getProjectId() + MESSAGE_PART_PACKAGE_ID + packageData.getPackageId() + MESSAGE_PART_RETRY);

                }

            } catch (ApiException e) {
                DownloadExceptionHelper.checkUserActionRequiredException(e);
                downloadResult.getApiExceptions().add(e);
                downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " ERROR getting package versions id," +
                        " url:" + e.getApiCallURL() + MESSAGE_PART_MESSAGE + e.getMessage() + MESSAGE_PART_RETRY + ", excluded: " + e.isElementExcludedFromProject());
                // An exclusion stops the loop, so later versions are not loaded.
                if (e.isElementExcludedFromProject()) {
                    LOGGER.info("entity excluded.", e);
                    downloadResult.setVisible(false);
                    return false;
                }
                DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
            } catch (Exception e) {
                DownloadExceptionHelper.checkUserActionRequiredException(e);
                downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " GENERIC ERROR :" + e.getMessage() + MESSAGE_PART_RETRY);
                DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
            }
        }

        return false;
    }

    /**
     * Fetches the package's mail metadata into packageData. Errors are recorded, an exclusion
     * clears visibility, and other failures wait before the caller retries.
     */
    private boolean tryPackageMailDownload(PackageDataDownloadResult downloadResult, int retryCount) throws UserActionRequiredException {
        try {
            PackageMailMetadata mailMetadata = packageService.getPackageMailMetadata(packageData.getProjectId(), packageData.getPackageId());
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " package mail metadata downloaded," +
                    " projectID:" + packageData.getProjectId() + MESSAGE_PART_PACKAGE_ID + packageData.getPackageId() + MESSAGE_PART_RETRY + retryCount);
            packageData.setMailMetadata(mailMetadata);
            return true;
        } catch (ApiException e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getApiExceptions().add(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " ERROR getting package mail id," +
                    " url:" + e.getApiCallURL() + MESSAGE_PART_MESSAGE + e.getMessage() + MESSAGE_PART_RETRY + retryCount + ", excluded: " + e.isElementExcludedFromProject());
            if (e.isElementExcludedFromProject()) {
                LOGGER.info("entity excluded.", e);
                downloadResult.setVisible(false);
                return false;
            }
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
        } catch (Exception e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " GENERIC ERROR :" + e.getMessage() + MESSAGE_PART_RETRY + retryCount);
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
        }
        return false;
    }

    /**
     * Fetches the package's transmittal into packageData, using the same error handling as the
     * other single-call steps.
     */
    private boolean tryPackageTransmittalDownload(PackageDataDownloadResult downloadResult, int retryCount) throws UserActionRequiredException {
        try {
            PackageTransmittal transmittal = packageService.getPackageTransmittal(packageData.getProjectId(), packageData.getPackageId());
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " package transmittal downloaded," +
                    " projectID:" + packageData.getProjectId() + MESSAGE_PART_PACKAGE_ID + packageData.getPackageId() + MESSAGE_PART_RETRY + retryCount);

            packageData.setPackageTransmittal(transmittal);
            return true;
        } catch (ApiException e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getApiExceptions().add(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " ERROR getting package transmittal," +
                    " url:" + e.getApiCallURL() + MESSAGE_PART_MESSAGE + e.getMessage() + MESSAGE_PART_RETRY + retryCount + ", excluded: " + e.isElementExcludedFromProject());
            if (e.isElementExcludedFromProject()) {
                LOGGER.info("entity excluded.", e);
                downloadResult.setVisible(false);
                return false;
            }
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
        } catch (Exception e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " GENERIC ERROR :" + e.getMessage() + MESSAGE_PART_RETRY + retryCount);
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
        }

        return false;
    }

    /**
     * Fetches the package type from the given URL and stores it on the result's PackageData. A
     * non-excluded ApiException is recorded without a message or a wait. Any other exception waits
     * with a fixed retry number of 1 and adds no message.
     */
    private boolean tryPackageTypeDownload(PackageDataDownloadResult downloadResult, String url) throws UserActionRequiredException {
        try {
            PackageType type = packageService.getPackageTypeMetadata(url);
            downloadResult.getPackageData().setType(type);
            return true;
        } catch (ApiException e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getApiExceptions().add(e);
            if (e.isElementExcludedFromProject()) {
                LOGGER.info("entity excluded.", e);
                downloadResult.setVisible(false);
                return false;
            }
        } catch (Exception e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            DownloadUtils.waitBeforeRetry(downloadResult, 1, LOGGER);
        }
        return false;
    }

    /**
     * Stores the related-package data. When there is a parent package, its ID is also stored as
     * the parent ID.
     */
    private boolean tryRelatedPackageDownload(PackageDataDownloadResult downloadResult, int retryCount) throws UserActionRequiredException {
        try {
            RelatedPackage relatedPackageMetadata = packageService.getRelatedPackage(packageData.getProjectId(), packageData.getPackageId());
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " related package metadata downloaded," +
                    " projectID:" + packageData.getProjectId() + MESSAGE_PART_PACKAGE_ID + packageData.getPackageId() + MESSAGE_PART_RETRY + retryCount);
            packageData.setRelatedPackage(relatedPackageMetadata);
            if (relatedPackageMetadata.getParentPackage() != null) {
                packageData.setParentId(relatedPackageMetadata.getParentPackage().getPackageId());
            }
            return true;
        } catch (ApiException e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getApiExceptions().add(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " ERROR getting related package  data," +
                    " url:" + e.getApiCallURL() + MESSAGE_PART_MESSAGE + e.getMessage() + MESSAGE_PART_RETRY + retryCount + ", excluded: " + e.isElementExcludedFromProject());
            if (e.isElementExcludedFromProject()) {
                LOGGER.info("entity excluded - Related Package.", e);
                downloadResult.setVisible(false);
                return false;
            }
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
        } catch (Exception e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " GENERIC ERROR :" + e.getMessage() + MESSAGE_PART_RETRY + retryCount);
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
        }

        return false;
    }

    /**
     * Fetches the package's attachment list, replaces each attachment's user ID with a display
     * name, and appends the list to the local attachments that downloadPackageFiles goes through.
     */
    private boolean tryPackageAttachmentsDownload(PackageDataDownloadResult downloadResult, int retryCount) throws UserActionRequiredException {
        try {
            PackageLocalFileAttachment packageLocalFileAttachment = packageService.getAttachments(packageData.getProjectId(), packageData.getPackageId());
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " package attachments downloaded," +
                    " projectID:" + packageData.getProjectId() + MESSAGE_PART_PACKAGE_ID + packageData.getPackageId() + MESSAGE_PART_RETRY + retryCount);
            // The list is created on first use, so each successful call adds one more entry.
            if (packageData.getLocalFileAttachment() == null) {
                List<PackageLocalFileAttachment> attachments = new ArrayList<>();
                packageData.setLocalFileAttachment(attachments);
            }

            if (packageLocalFileAttachment != null) {
                for (PackageFileAttachmentDto attachment : packageLocalFileAttachment.getContent()) {
                    String userId = attachment.getUserId();
                    // A local match gives the stored user name. Otherwise the service name (first
                    // plus last) is used and the full user, with title, is saved locally. An ID
                    // found in neither place is kept as it is.
                    List<PackageUserInfo> userList = packageDownloadClient.fetchUser(userId);
                    if (userList.size() > 0) {
                        attachment.setUserId(userList.get(0).getUserName());
                    }
                    else {
                        PackageUserType userType =  packageService.getUserInformation(packageData.getProjectId(), userId);
                        if(userType!=null) {
                            attachment.setUserId(userType.getUserFirstName() + " " + userType.getUserLastName());
                            PackageUserInfo userInfo = new PackageUserInfo();
                            userInfo.setUserName(userType.getUserTitle() + " " + userType.getUserFirstName() + " " + userType.getUserLastName());
                            userInfo.setUserId(String.valueOf(userType.getUserId()));
                            userInfo.setOrganizationName(userType.getOrganizationName());
                            userInfo.setOrganizationId(userType.getOrganizationId());
                            packageDownloadClient.saveUser(userInfo);
                        }
                    }
                }
            }
            // Appended after the user IDs are replaced, so the stored attachments carry names
            // instead of IDs.
            packageData.getLocalFileAttachment().add(packageLocalFileAttachment);
            return true;
        } catch (ApiException e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getApiExceptions().add(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " ERROR getting package attachments data," +
                    " url:" + e.getApiCallURL() + MESSAGE_PART_MESSAGE + e.getMessage() + MESSAGE_PART_RETRY + retryCount + ", excluded: " + e.isElementExcludedFromProject());
            if (e.isElementExcludedFromProject()) {
                LOGGER.info("entity excluded - Related Package.", e);
                downloadResult.setVisible(false);
                return false;
            }
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
        } catch (Exception e) {
            e.printStackTrace();
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " GENERIC ERROR :" + e.getMessage() + MESSAGE_PART_RETRY + retryCount);
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
        }

        return false;
    }

    /**
     * Replaces user and organisation IDs on the package events with readable names. It returns
     * true right away when there are no events. An exception stops the loop, and events handled
     * before it keep their changes.
     */
    private boolean tryPackageEventUserDetailDownload(PackageDataDownloadResult downloadResult, int retryCount) throws UserActionRequiredException {
        List<PackageEventContent> events = downloadResult.getPackageData().getPackageEvents();

        try {
            if (events != null) {
                for (PackageEventContent eventContent : events) {
                    String userId = eventContent.getUserId();
                    List<PackageUserInfo> userList = packageDownloadClient.fetchUser(userId);
                    // A local match supplies both the user name and the organisation name.
                    // Otherwise the user comes from the service if found, and the organisation is
                    // always looked up from the event's organisation ID.
                    if (userList.size() > 0) {
                        eventContent.setUserName(userList.get(0).getUserName());
                        eventContent.setOrganizationName(userList.get(0).getOrganizationName());
                    }
                    else {
                        PackageUserType userType =  packageService.getUserInformation(packageData.getProjectId(), eventContent.getUserId());
                        if (userType != null) {
                            eventContent.setUserName(userType.getUserTitle()+ " " + userType.getUserFirstName() + " " + userType.getUserLastName());
                        }
                        OrganizationType orgType = packageService.getOrgInformation(eventContent.getOrganizationId());
                        eventContent.setOrganizationName(orgType.getOrganizationName());
                    }
                    downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " User Detailds downloaded," +
                            " projectID:" + packageData.getProjectId() + MESSAGE_PART_PACKAGE_ID + packageData.getPackageId() + MESSAGE_PART_RETRY + retryCount);

                    // For events of type "EDITOR_ADDED", every change content named "id" has its
                    // value replaced by "title first last(userId)-organisation" for that user.
                    if(eventContent.getEventType().equalsIgnoreCase("EDITOR_ADDED")) {
                        for (PackageChange change : eventContent.getChanges()) {
                            for (PackageChangeObject obj : change.getObjectIds()) {
                                for (PackageChangeContent content : obj.getContent()){
                                    if (content.getName().equalsIgnoreCase("id")) {
                                        PackageUserType user = packageService.getUserInformation(packageData.getProjectId(), content.getValue());
                                        content.setValue(user.getUserTitle() + " " + user.getUserFirstName() + " " + user.getUserLastName() + "(" + user.getUserId() + ")-" + user.getOrganizationName());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return true;
        } catch (ApiException e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getApiExceptions().add(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " ERROR getting package attachments data," +
                    " url:" + e.getApiCallURL() + MESSAGE_PART_MESSAGE + e.getMessage() + MESSAGE_PART_RETRY + retryCount + ", excluded: " + e.isElementExcludedFromProject());
            if (e.isElementExcludedFromProject()) {
                LOGGER.info("entity excluded - Related Package.", e);
                downloadResult.setVisible(false);
                return false;
            }
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
        } catch (Exception e) {
            e.printStackTrace();
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " GENERIC ERROR :" + e.getMessage() + MESSAGE_PART_RETRY + retryCount);
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
        }

        return false;
    }

    /**
     * Fetches the package's project fields into packageData, using the same error handling as the
     * other single-call steps.
     */
    private boolean tryProjectFieldsDownload(PackageDataDownloadResult downloadResult, int retryCount) throws UserActionRequiredException {
        try {
            PackageProjectField projectField = packageService.getPackageProjectField(packageData.getProjectId(), packageData.getPackageId());
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " package mail metadata downloaded," +
                    " projectID:" + packageData.getProjectId() + MESSAGE_PART_PACKAGE_ID + packageData.getPackageId() + MESSAGE_PART_RETRY + retryCount);
            packageData.setPackageProjectField(projectField);
            return true;
        } catch (ApiException e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getApiExceptions().add(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " ERROR getting related package  data," +
                    " url:" + e.getApiCallURL() + MESSAGE_PART_MESSAGE + e.getMessage() + MESSAGE_PART_RETRY + retryCount + ", excluded: " + e.isElementExcludedFromProject());
            if (e.isElementExcludedFromProject()) {
                LOGGER.info("entity excluded - Related Package.", e);
                downloadResult.setVisible(false);
                return false;
            }
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
        } catch (Exception e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " GENERIC ERROR :" + e.getMessage() + MESSAGE_PART_RETRY + retryCount);
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
        }

        return false;
    }

    /**
     * True while attempts remain and no success has been seen. With a maximum of 3: (0, false)
     * gives true, (3, false) gives false, and (1, true) gives false.
     */
    private boolean tryCheck(int retryCount, boolean success) {
        return retryCount < DownloadParams.getDownloadMaxRetry() && !success;
    }


}
