/*
 * Downloads one document's data from the document service in two phases that run in order. First,
 * downloadDocumentMetaData fills the shared documentData with the metadata, each confidential
 * user's project info, the single search-list record and the event log. Then downloadDocumentFiles
 * fetches the file, and the markup file when the first phase found markups, writing both through
 * the supplied client. Each step is a loop bounded by DownloadParams.getDownloadMaxRetry() around
 * a try method that returns true on success. Each try method records every ApiException and
 * progress message on the DocumentDataDownloadResult, and a step can mark the document invisible,
 * which ends its loop early.
 */
package com.soldenor.lcpa.archive.downloader.document;

import com.soldenor.lcpa.archive.DownloadExceptionHelper;
import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.archive.apiclient.DocumentService;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;
import com.soldenor.lcpa.archive.downloader.ArchiveDownloadResult;
import com.soldenor.lcpa.archive.downloader.DownloadParams;
import com.soldenor.lcpa.archive.downloader.DownloadUtils;
import com.soldenor.lcpa.model.xml.ConfidentialUserType;
import com.soldenor.lcpa.model.xml.DocumentEventLogType;
import com.soldenor.lcpa.model.xml.DocumentType;
import com.soldenor.lcpa.model.xml.RegisterSearchType;

import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one document: both phases read and fill the same documentData, and
 * downloadDocumentFiles relies on the flags set in the result that downloadDocumentMetaData
 * returned.
 */
public class DocumentDataDownloader {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentDataDownloader.class);
    /**
     * Mutated by the try methods as each piece arrives; isAllMetadataDownloaded later checks three
     * of those pieces to decide whether metadata is complete.
     */
    private final DocumentData documentData;
    private final DocumentService documentService;

    private static final String MESSAGE_PART_RETRY = ", retry: ";
    private static final String MESSAGE_PART_DOCUMENTID = ", documentID: ";
    private static final String MESSAGE_PART_MESSAGE = ", message: ";

    public DocumentDataDownloader(DocumentService documentService) {
        this(null, documentService);
    }

    public DocumentDataDownloader(DocumentData documentData, DocumentService documentService) {
        this.documentData = documentData;
        this.documentService = documentService;
    }

    /**
     * Runs metadata, confidential users, document list and event log in that order. A failed or
     * excluded metadata step ends the call early, after copying the collected exceptions to
     * archiveDownloadResult's report list, and so does a failed or empty document-list step.
     * Confidential-user and event-log failures do not stop it. metaDataDownloaded is set to true
     * only when metadata, search record and event log are all present. A
     * UserActionRequiredException from any step propagates out at once.
     */
    public DocumentDataDownloadResult downloadDocumentMetaData(ArchiveDownloadResult archiveDownloadResult) throws UserActionRequiredException {
        int retryCount = 0;
        boolean success = false;
        boolean metadataDownloaded = false;
        DocumentDataDownloadResult downloadResult = new DocumentDataDownloadResult();

        // The end time is stamped only at the bottom of this method, not on the early returns
        // below.
        downloadResult.setStartTime(System.currentTimeMillis());
        downloadResult.setDocumentData(documentData);

        // The loop runs while attempts remain and the step has neither succeeded nor marked the
        // document invisible; with a maximum of 3 and a failure each time, tryMetadataDownload
        // runs three times.
        while (tryCheck(retryCount, success || !downloadResult.isVisible())) {
            success = tryMetadataDownload(downloadResult, retryCount);
            metadataDownloaded = success;
            retryCount++;
        }
        // retryCount ends at the number of attempts, so decrementing turns it into a retry count:
        // success on the first try adds 0, three attempts add 2.
        retryCount--;
        downloadResult.setRetryCount(downloadResult.getRetryCount() + retryCount);
        if (metadataDownloaded && downloadResult.isVisible()) {
            // A successful metadata download takes this id off the archive's retry list; an id
            // that was not there is only logged.
            if (!archiveDownloadResult.getRetryDocIds().remove(documentData.getDocumentId())) {
                LOGGER.warn("doc id not removed from download list - should not happend");
            }
            // Exceptions from earlier failed attempts are dropped once the step succeeds, so they
            // are never reported.
            downloadResult.getApiExceptions().clear();
        } else {
            // An excluded document is reported here too, because tryMetadataDownload records the
            // exclusion exception before it marks the result invisible.
            archiveDownloadResult.getApiErrorsToReport().addAll(downloadResult.getApiExceptions());

            return downloadResult;
        }

        retryCount = 0;
        // Reads the metadata just stored by tryMetadataDownload; a null user id list skips this
        // step entirely.
        if (documentData.getDocumentMetaData().getConfidentialUserAccessList().getUserIds() != null) {
            for (String confidentialUserId : documentData.getDocumentMetaData().getConfidentialUserAccessList().getUserIds()) {
                success = false;
                // Visibility is reset for each user, so an excluded user ends only that user's
                // loop and the next user still gets attempts. Failures here neither stop the
                // method nor clear apiExceptions.
                downloadResult.setVisible(true);
                while (tryCheck(retryCount, success || !downloadResult.isVisible())) {
                    success = tryConfidentialUserDownload(downloadResult, retryCount, confidentialUserId);
                    retryCount++;
                }
                retryCount--;
                downloadResult.setRetryCount(downloadResult.getRetryCount() + retryCount);
                retryCount = 0;
            }
        }
        // The size is copied only when the metadata reports one; otherwise the result keeps its
        // existing value.
        if (documentData.getDocumentMetaData().getFileSize() != null) {
            downloadResult.setFileSizeByMetaData(documentData.getDocumentMetaData().getFileSize());
        }

        // Reset because the confidential-user loop may have left visible false.
        downloadResult.setVisible(true);
        success = false;
        // For an empty search, tryDocumentListDownload returns true with visible false, so this
        // loop ends after one attempt.
        while (tryCheck(retryCount, success || !downloadResult.isVisible())) {
            success = tryDocumentListDownload(downloadResult, retryCount);
            retryCount++;
        }

        // An empty search lands in the else branch: success is true but visible is false, so the
        // document is reported and dropped. Exceptions still held from confidential-user attempts
        // are reported here along with the document-list ones, or cleared on success.
        if (success && downloadResult.isVisible()) {
            downloadResult.getApiExceptions().clear();
        } else {
            archiveDownloadResult.getApiErrorsToReport().addAll(downloadResult.getApiExceptions());
            return downloadResult;
        }

        // This step's retries are added only on the path that goes on to the event log.
        retryCount--;
        downloadResult.setRetryCount(downloadResult.getRetryCount() + retryCount);
        retryCount = 0;
        success = false;
        downloadResult.setVisible(true);
        while (tryCheck(retryCount, success || !downloadResult.isVisible())) {
            success = tryEventLogDownload(downloadResult, retryCount);
            retryCount++;
        }
        // An event-log failure is reported but does not abort; if no event log was stored,
        // isAllMetadataDownloaded then fails and metaDataDownloaded is not set.
        if (!success) {
            archiveDownloadResult.getApiErrorsToReport().addAll(downloadResult.getApiExceptions());
        }
        // Forced back to visible with no pending exceptions, whatever the event-log outcome,
        // before the result is returned.
        downloadResult.setVisible(true);
        downloadResult.getApiExceptions().clear();
        retryCount--;
        downloadResult.setRetryCount(downloadResult.getRetryCount() + retryCount);


        // A null search record, stored when the service returned no RegisterSearchType, also fails
        // this check, which keeps isMarkupDownloadNeeded from dereferencing it.
        if (isAllMetadataDownloaded()) {
            downloadResult.setMetaDataDownloaded(true);
            downloadResult.setMarkupFileDownloadNeeded(isMarkupDownloadNeeded(downloadResult));
        }

        downloadResult.setEndTime(System.currentTimeMillis());


        return downloadResult;

    }

    /**
     * The second argument means stop: the loop ends when it is true or retryCount reaches the
     * maximum; with a maximum of 3, attempts run at retryCount 0, 1 and 2.
     */
    private boolean tryCheck(int retryCount, boolean success) {
        return retryCount < DownloadParams.getDownloadMaxRetry() && !success;
    }

    /**
     * Returns false without waiting when the API marks the document as excluded from the project,
     * setting visible false so the caller's loop stops. Any other ApiException is recorded,
     * checked for a required user action (thrown out of this method), logged as a message and
     * followed by waitBeforeRetry.
     */
    private boolean tryMetadataDownload(DocumentDataDownloadResult downloadResult, int retryCount) throws UserActionRequiredException {
        boolean result;
        try {
            documentData.setDocumentMetaData(documentService
                    .getDocumentMetadata(documentData.getProjectId(), documentData.getDocumentId()));
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " document metadata downloaded" +
                    ", projectID:" + documentData.getProjectId() + MESSAGE_PART_DOCUMENTID + documentData.getDocumentId() +
                    MESSAGE_PART_RETRY + retryCount);

            result = true;
        } catch (ApiException e) {
            // Recorded before the user-action check, so the exception stays in the result even
            // when UserActionRequiredException is thrown.
            downloadResult.getApiExceptions().add(e);
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " ERROR getting metadata" +
                    ", url:" + e.getApiCallURL() + MESSAGE_PART_MESSAGE + e.getMessage() +
                    MESSAGE_PART_RETRY + retryCount);
            if (e.isElementExcludedFromProject()) {
                LOGGER.info("entity excluded.", e);
                downloadResult.setVisible(false);
                return false;
            }
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
            result = false;
        }

        return result;
    }

    /**
     * Searches the register by document id for a fixed field list with history and accepts only a
     * single match, which becomes documentSearchData. A total of zero results returns true with
     * visible false. A non-zero total with an empty list, or more than one match, raises an
     * ApiException that this method's own catch records and retries.
     */
    private boolean tryDocumentListDownload(DocumentDataDownloadResult downloadResult, int retryCount) throws UserActionRequiredException {
        List<DocumentType> documentList = null;
        boolean result;
        DocumentType documentSearchData = null;
        try {
            StringBuilder s = new StringBuilder("&search_query=id:");
            s.append(documentData.getDocumentId());
            s.append("&return_fields=");
            s.append("approved,asBuiltRequired,attribute1,attribute2,attribute3,attribute4,author,authorisedBy,category,check1,check2,comments,comments2,confidential,contractDeliverable,contractnumber,contractordocumentnumber,contractorrev,current,date1,date2,discipline,docno,doctype,filename,fileSize,forreview,markupLastModifiedDate,milestonedate,numberOfMarkups,packagenumber,percentComplete,plannedsubmissiondate,printSize,projectField1,projectField2,projectField3,received,reference,registered,reviewed,reviewSource,reviewstatus,revision,revisiondate,scale,statusid,tagNumber,title,toclient,versionnumber,vdrcode,vendordocumentnumber,vendorrev,trackingid,selectlist1,selectlist2,selectlist3,selectlist4,selectlist5,selectlist6,selectlist7,selectlist8,selectlist9,selectlist10,fileType");
            s.append("&search_type=NUMBER_LIMITED&search_result_size=75&sort_field=docno&sort_direction=ASC&show_document_history=true");
            RegisterSearchType registerSearchType = documentService.getDocumentList(documentData.getProjectId(), s.toString());
            // A null response skips every check below and stores a null search record while still
            // returning true.
            if (registerSearchType != null) {
                if (registerSearchType.getTotalResults() == 0) {
                    LOGGER.warn("getDocumentList empty, excluding this document.");
                    downloadResult.setVisible(false);
                    return true;
                }

                documentList = registerSearchType.getSearchResults().getDocument();
                if (documentList == null || documentList.isEmpty()) {
                    throw new ApiException(new Exception("getDocumentList empty or null, api call: " + documentData.getProjectId() + "&search_query=id:" + documentData.getDocumentId()), "");
                }
                documentSearchData = documentList.get(0);
            }


            // When set, documentList is never empty here, so this rejects two or more matches; for
            // example, 2 rows give the message returned 2 elements instead of 1.
            if (documentList != null && documentList.size() != 1) {
                throw new ApiException(new Exception("getDocumentList returned " + documentList.size() + " elements instead of 1"), "");
            }

            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " document search/list downloaded" +
                    ", projectID:" + documentData.getProjectId() + MESSAGE_PART_DOCUMENTID + documentData.getDocumentId() +
                    MESSAGE_PART_RETRY + retryCount);
            documentData.setDocumentSearchData(documentSearchData);
            result = true;

        } catch (ApiException e) {
            downloadResult.getApiExceptions().add(e);
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " ERROR getting document search/list" +
                    ", url:" + e.getApiCallURL() + MESSAGE_PART_MESSAGE + e.getMessage() +
                    MESSAGE_PART_RETRY + retryCount);

            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
            result = false;
        }


        return result;
    }

    /**
     * Unlike the metadata and user lookups, exclusion is not treated specially here: every
     * ApiException is recorded, waited on and retried.
     */
    private boolean tryEventLogDownload(DocumentDataDownloadResult downloadResult, int retryCount) throws UserActionRequiredException {
        boolean result;
        try {
            List<DocumentEventLogType> documentEventLog = documentService.getDocumentEventLog(documentData.getProjectId(), documentData.getDocumentId());
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " document event log downloaded" +
                    ", projectID:" + documentData.getProjectId() + MESSAGE_PART_DOCUMENTID + documentData.getDocumentId() +
                    MESSAGE_PART_RETRY + retryCount);
            documentData.setDocumentEventLog(documentEventLog);
            result = true;
        } catch (ApiException e) {
            downloadResult.getApiExceptions().add(e);
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " ERROR getting document event log" +
                    ", url:" + e.getApiCallURL() + MESSAGE_PART_MESSAGE + e.getMessage() +
                    MESSAGE_PART_RETRY + retryCount);

            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
            result = false;
        }
        return result;
    }

    /**
     * Appends the user's project info to confidentialUsers, creating the list on first use; each
     * success adds one entry, so entries follow the user id order. Exclusion is handled as in
     * tryMetadataDownload.
     */
    private boolean tryConfidentialUserDownload(DocumentDataDownloadResult downloadResult, int retryCount, String userId) throws UserActionRequiredException {
        boolean result;
        try {
            ConfidentialUserType userInfo = documentService.getUserInfoForProject(documentData.getProjectId(), userId);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " user project info downloaded" +
                    ", projectID:" + documentData.getProjectId() + "user id: " + userId +
                    MESSAGE_PART_RETRY + retryCount);
            if (documentData.getConfidentialUsers() == null) {
                documentData.setConfidentialUsers(new LinkedList<>());
            }
            documentData.getConfidentialUsers().add(userInfo);
            result = true;
        } catch (ApiException e) {
            downloadResult.getApiExceptions().add(e);
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " ERROR getting user project info" +
                    ", url:" + e.getApiCallURL() + MESSAGE_PART_MESSAGE + e.getMessage() +
                    MESSAGE_PART_RETRY + retryCount);
            if (e.isElementExcludedFromProject()) {
                LOGGER.info("entity excluded.", e);
                downloadResult.setVisible(false);
                return false;
            }
            DownloadUtils.waitBeforeRetry(downloadResult, retryCount, LOGGER);
            result = false;
        }
        return result;
    }

    /**
     * True only for a positive markup count; null or 0 means there is no markup file. It
     * dereferences the search record, which the caller has already checked for null through
     * isAllMetadataDownloaded.
     */
    private boolean isMarkupDownloadNeeded(DocumentDataDownloadResult downloadResult) {
        return downloadResult.getDocumentData().getDocumentSearchData().getNumberOfMarkups() != null &&
                downloadResult.getDocumentData().getDocumentSearchData().getNumberOfMarkups() > 0;
    }

    private boolean isAllMetadataDownloaded() {
        return documentData.getDocumentMetaData() != null && documentData.getDocumentSearchData() != null &&
                documentData.getDocumentEventLog() != null;
    }

    /**
     * Expects the result from downloadDocumentMetaData and clears its exceptions. Downloads the
     * main file through documentDownloadClient (markup flag false) until fileDataDownloaded is
     * set, then downloads the markup file (flag true) only if the main file succeeded and markups
     * were found. The byte counts returned by the service become the downloaded sizes, and
     * exceptions from failed attempts stay in the result without being copied to any archive
     * report.
     */
    public DocumentDataDownloadResult downloadDocumentFiles(DocumentDataDownloadResult metaDataDownloadResult, DocumentDownloadClient documentDownloadClient) throws UserActionRequiredException {
        int retryCount = 0;
        metaDataDownloadResult.getApiExceptions().clear();
        // If fileDataDownloaded is already true on entry, no download attempt is made.
        while (tryCheck(retryCount, metaDataDownloadResult.isFileDataDownloaded())) {
            try {
                long bytesSaved = documentService.getDocumentFile(documentData.getProjectId(), documentData.getDocumentId(), documentDownloadClient, false);
                metaDataDownloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " document file download" +
                        ", projectID:" + documentData.getProjectId() + MESSAGE_PART_DOCUMENTID + documentData.getDocumentId() +
                        MESSAGE_PART_RETRY + retryCount + ", fileSize: " + bytesSaved);
                metaDataDownloadResult.setFileDataDownloaded(true);
                metaDataDownloadResult.setFileSizeDownloaded(bytesSaved);
            } catch (ApiException e) {
                metaDataDownloadResult.getApiExceptions().add(e);
                DownloadExceptionHelper.checkUserActionRequiredException(e);
                metaDataDownloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " ERROR downloading document file" +
                        ", url:" + e.getApiCallURL() + MESSAGE_PART_MESSAGE + e.getMessage() +
                        MESSAGE_PART_RETRY + retryCount);

                DownloadUtils.waitBeforeRetry(metaDataDownloadResult, retryCount, LOGGER);
            }
            retryCount++;
        }
        retryCount--;
        metaDataDownloadResult.setRetryCount(metaDataDownloadResult.getRetryCount() + retryCount);

        //download markup file
        if (metaDataDownloadResult.isFileDataDownloaded() && metaDataDownloadResult.isMarkupFileDownloadNeeded()) {
            retryCount = 0;
            while (tryCheck(retryCount, metaDataDownloadResult.isMarkupFileDownloaded())) {
                try {
                    long bytesSaved = documentService.getDocumentFile(documentData.getProjectId(), documentData.getDocumentId(), documentDownloadClient, true);
                    metaDataDownloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " document markup file downloaded" +
                            ", projectID:" + documentData.getProjectId() + MESSAGE_PART_DOCUMENTID + documentData.getDocumentId() +
                            MESSAGE_PART_RETRY + retryCount + ", fileSize: " + bytesSaved);

                    metaDataDownloadResult.setMarkupFileDownloaded(true);
                    metaDataDownloadResult.setFileMarkupSizeDownloaded(bytesSaved);
                } catch (ApiException e) {
                    metaDataDownloadResult.getApiExceptions().add(e);
                    DownloadExceptionHelper.checkUserActionRequiredException(e);
                    metaDataDownloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) + " ERROR downloading document markup file" +
                            ", url:" + e.getApiCallURL() + MESSAGE_PART_MESSAGE + e.getMessage() +
                            MESSAGE_PART_RETRY + retryCount);

                    DownloadUtils.waitBeforeRetry(metaDataDownloadResult, retryCount, LOGGER);
                }
                retryCount++;
            }
            retryCount--;
            metaDataDownloadResult.setRetryCount(metaDataDownloadResult.getRetryCount() + retryCount);
        }


        // Overwrites the end time, so the result's time span runs from the start of the metadata
        // phase to the end of the file phase.
        metaDataDownloadResult.setEndTime(System.currentTimeMillis());

        return metaDataDownloadResult;
    }

}
