/*
 * Downloads one mail from MailService in up to three steps, each allowed up to
 * DownloadParams.getDownloadMaxRetry() attempts. downloadMailMetaData creates the
 * MailDataDownloadResult and stores the metadata in the shared MailData. downloadMailFiles saves
 * each local attachment through a MailDownloadClient, and downloadMailThreads fetches a thread;
 * both add to a result created earlier. A failed attempt logs a message, keeps the ApiException
 * and waits through DownloadUtils.waitBeforeRetry. An exclusion-from-project error ends the step
 * early, and DownloadExceptionHelper may throw UserActionRequiredException, which propagates out
 * of the loops.
 */
package com.soldenor.lcpa.archive.downloader.mail;

import com.soldenor.lcpa.archive.DownloadExceptionHelper;
import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.archive.apiclient.MailService;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;
import com.soldenor.lcpa.archive.downloader.DownloadParams;
import com.soldenor.lcpa.archive.downloader.DownloadUtils;
import com.soldenor.lcpa.model.xml.LocalFileAttachmentType;
import com.soldenor.lcpa.model.xml.MailThreadType;
import com.soldenor.lcpa.model.xml.MailType;

import java.time.LocalDateTime;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailDataDownloader {
    private static final Logger LOGGER = LoggerFactory.getLogger(MailDataDownloader.class);

    /**
     * The download methods read this field, so they need the two-argument constructor with a
     * non-null MailData.
     */
    private final MailData mailData;
    private final MailService mailService;
    private static final String MESSAGE_PART_RETRY = ", retry: ";
    private static final String MESSAGE_PART_MAILID = ", mailID: ";
    private static final String MESSAGE_PART_MESSAGE = ", message: ";


    /**
     * Leaves mailData null.
     */
    public MailDataDownloader(MailService mailService) {
        this(null, mailService);
    }


    public MailDataDownloader(MailData mailData, MailService mailService) {
        this.mailData = mailData;
        this.mailService = mailService;
    }

    /**
     * Walks mailData's own attachment list, not the one in the metadata, and asks mailService to
     * save each attachment through mailDownloadClient, giving each its own retry budget. Bytes and
     * successes add up in the given result, which is returned with a fresh end time. Example with
     * a limit of 3: an attachment saved on the second attempt adds 1 to retryCount, and the next
     * one saved at once adds 0.
     */
    public MailDataDownloadResult downloadMailFiles(MailDataDownloadResult metaDataDownloadResult, MailDownloadClient mailDownloadClient, String parentMailId) throws UserActionRequiredException {

        // Drops the errors of earlier steps, so the result reports only this step's failures.
        metaDataDownloadResult.getApiExceptions().clear();
        int retryCount = 0;
        boolean success = false;
        // A null list becomes an empty one, so the loop is skipped and only the end time changes.
        if (mailData.getLocalFileAttachment() == null) {
            mailData.setLocalFileAttachment(new LinkedList<>());
        }
        for (LocalFileAttachmentType localFileAttachmentType : mailData.getLocalFileAttachment()) {
            // Counted before any attempt, so failed attachments still raise the total.
            metaDataDownloadResult.setLocalAttachmentCount(metaDataDownloadResult.getLocalAttachmentCount() + 1);
            while (retryCount < DownloadParams.getDownloadMaxRetry() && !success) {
                try {
                    long bytesSaved = mailService.getMailAttachment(mailData.getProjectId(), mailData.getMailId(),
                        localFileAttachmentType.getAttachmentId(), mailDownloadClient, false, parentMailId);
                    success = true;
                    metaDataDownloadResult.setFileDataDownloaded(true);
                    metaDataDownloadResult.setFileSizeDownloaded(metaDataDownloadResult.getFileSizeDownloaded() + bytesSaved);
                    metaDataDownloadResult.setLocalAttachmentSuccess(metaDataDownloadResult.getLocalAttachmentSuccess() + 1);
                    metaDataDownloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) +
                        " mail local attachment file downloaded, projectID:" + mailData.getProjectId() +
                        MESSAGE_PART_MAILID + mailData.getMailId() + MESSAGE_PART_RETRY + retryCount +
                        ", downloaded: " + bytesSaved + " out of " + localFileAttachmentType.getFileSize() +
                        ", all attachment size by metadata: " + metaDataDownloadResult.getFileSizeByMetaData() + ", currently downloaded: " + metaDataDownloadResult.getFileSizeDownloaded());
                } catch (ApiException ex) {
                    metaDataDownloadResult.getApiExceptions().add(ex);
                    DownloadExceptionHelper.checkUserActionRequiredException(ex);
                    metaDataDownloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) +
                        " ERROR downloading mail local attachment file, url:" + ex.getApiCallURL() + MESSAGE_PART_MESSAGE +
                        ex.getMessage() + MESSAGE_PART_RETRY + retryCount);
                    // Returns at once, so later attachments are skipped and neither endTime nor
                    // retryCount is updated for this step.
                    if (ex.isElementExcludedFromProject()) {
                        LOGGER.info("entity excluded.", ex);
                        metaDataDownloadResult.setNotVisibleAttachmentCount(metaDataDownloadResult.getNotVisibleAttachmentCount() + 1);
                        return metaDataDownloadResult;
                    }
                    DownloadUtils.waitBeforeRetry(metaDataDownloadResult, retryCount, LOGGER);
                }
                retryCount++;
            }
            // The loop counter ends one above the number of extra attempts, for both success and
            // exhaustion. Example: limit 3 and all attempts failing leaves 3, which adds 2.
            retryCount--;
            metaDataDownloadResult.setRetryCount(metaDataDownloadResult.getRetryCount() + retryCount);
            // Reset so the next attachment starts again from its first attempt.
            success = false;
            retryCount = 0;
        }
        metaDataDownloadResult.setEndTime(System.currentTimeMillis());
        return metaDataDownloadResult;
    }

    /**
     * Creates the result the later steps reuse and fetches metadata until it succeeds, the mail is
     * excluded or the retry limit is reached. On success the metadata's attachment sizes are
     * summed into fileSizeByMetaData; for example, files of 100 and 250 bytes give 350.
     */
    public MailDataDownloadResult downloadMailMetaData() throws UserActionRequiredException {
        MailDataDownloadResult retVal = new MailDataDownloadResult();
        retVal.setStartTime(System.currentTimeMillis());
        retVal.setMailData(mailData);
        int retryCount = 0;
        boolean success = false;
        // Ends once an attempt succeeds or tryMetadataDownload marks the mail as not visible.
        while (tryCheck(retryCount, success || !retVal.isVisible())) {
            success = tryMetadataDownload(retVal, retryCount);
            retryCount++;
        }
        retryCount--;
        // mailData holds fresh metadata only after success, so sizes are read only then, and a
        // missing attachment holder or list is skipped.
        if (success && mailData.getMailMetaData().getAttachments() != null &&
            null != mailData.getMailMetaData().getAttachments().getLocalFileAttachment()) {
            for (LocalFileAttachmentType localFileAttachmentType : mailData.getMailMetaData().getAttachments().getLocalFileAttachment()) {
                retVal.setFileSizeByMetaData(retVal.getFileSizeByMetaData() + localFileAttachmentType.getFileSize());
            }
        }
        retVal.setMetaDataDownloaded(success);
        retVal.setRetryCount(retVal.getRetryCount() + retryCount);
        retVal.setEndTime(System.currentTimeMillis());
        return retVal;
    }

    /**
     * One attempt, returning true once the metadata is stored in mailData. On ApiException the
     * error is recorded; unless the mail is excluded, in which case it is marked not visible and
     * nothing waits, the call waits and then returns false. Other exceptions only become messages,
     * not apiExceptions entries, and also wait.
     */
    private boolean tryMetadataDownload(MailDataDownloadResult retVal, int retryCount) throws UserActionRequiredException {
        try {
            MailType mailType = mailService.getMailMetadata(mailData.getProjectId(), mailData.getMailId());
            retVal.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) +
                " mail metadata downloaded, projectID:" + mailData.getProjectId() + MESSAGE_PART_MAILID + mailData.getMailId() + MESSAGE_PART_RETRY + retryCount);
            mailData.setMailMetaData(mailType);
            return true;
        } catch (ApiException ex) {
            // Runs before the error is recorded, so an exception thrown here leaves no entry in
            // apiExceptions.
            DownloadExceptionHelper.checkUserActionRequiredException(ex);
            retVal.getApiExceptions().add(ex);
            retVal.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) +
                " ERROR getting metadata, url:" + ex.getApiCallURL() + MESSAGE_PART_MESSAGE+
                ex.getMessage() + MESSAGE_PART_RETRY + retryCount + ", excluded: " + ex.isElementExcludedFromProject());
            if (ex.isElementExcludedFromProject()) {
                LOGGER.info("entity excluded.", ex);
                retVal.setVisible(false);
                return false;
            }
            DownloadUtils.waitBeforeRetry(retVal, retryCount, LOGGER);
        } catch (Exception ex) {
            DownloadExceptionHelper.checkUserActionRequiredException(ex);
            retVal.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) +
                " GENERIC ERROR :" + ex.getMessage() + MESSAGE_PART_RETRY + retryCount);
            DownloadUtils.waitBeforeRetry(retVal, retryCount, LOGGER);
        }
        return false;
    }

    /**
     * Fetches the thread for threadId, which is passed in rather than read from mailData. It stops
     * on a non-null result, on exclusion or at the retry limit. A null response without an
     * exception uses up an attempt with no wait.
     */
    public MailDataDownloadResult downloadMailThreads(MailDataDownloadResult metaDataDownloadResult, String threadId) throws UserActionRequiredException {
        metaDataDownloadResult.getApiExceptions().clear();
        int retryCount = 0;
        MailThreadType result = null;
        while (tryCheck(retryCount, result != null || !metaDataDownloadResult.isVisible())) {
            try {
                result = mailService.getMailThreads(mailData.getProjectId(), threadId);
                if (result != null) {
                    metaDataDownloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) +
                        " mail thread downloaded, projectID:" +
                        mailData.getProjectId() + MESSAGE_PART_MAILID + mailData.getMailId() + MESSAGE_PART_RETRY + retryCount);
                    metaDataDownloadResult.setMailThreadsDownloaded(true);
                    // An existing thread in mailData is kept; the fetched one is still counted as
                    // downloaded.
                    if (mailData.getMailThread() == null) {
                        mailData.setMailThread(result);
                    }
                }
            } catch (ApiException ex) {
                metaDataDownloadResult.getApiExceptions().add(ex);
                DownloadExceptionHelper.checkUserActionRequiredException(ex);
                metaDataDownloadResult.getDownloadMessages().add(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER) +
                    " ERROR downloading mail thread, url:" + ex.getApiCallURL() +
                    MESSAGE_PART_MESSAGE+ ex.getMessage() + MESSAGE_PART_RETRY + retryCount);
                // Marks the result not visible and returns without adding this step's retries.
                if (ex.isElementExcludedFromProject()) {
                    LOGGER.info("entity excluded.", ex);
                    metaDataDownloadResult.setVisible(false);
                    return metaDataDownloadResult;
                }
                DownloadUtils.waitBeforeRetry(metaDataDownloadResult, retryCount, LOGGER);
            }
            retryCount++;
        }
        retryCount--;
        metaDataDownloadResult.setRetryCount(metaDataDownloadResult.getRetryCount() + retryCount);
        return metaDataDownloadResult;
    }

    /**
     * Loop guard for the metadata and thread loops: keep going while under the limit and not done.
     * Example: with a limit of 3, retryCount 0, 1 and 2 pass and 3 stops.
     */
    private boolean tryCheck(int retryCount, boolean success) {
        return retryCount < DownloadParams.getDownloadMaxRetry() && !success;
    }


}
