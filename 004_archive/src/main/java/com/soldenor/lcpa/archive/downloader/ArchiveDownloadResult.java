/*
 * Holds the mutable statistics and state of one archive download run: item counters with their
 * success counts, byte totals, per-phase percentages, error and completion flags, and the id
 * collections used for retries and for linking documents to mails. Most members are plain
 * accessors. The three-argument setStatusMessage turns progress counts into a whole percentage and
 * stops changing once an error flag is set. calculateTotalArchivePercentage combines the four
 * phase percentages into one figure, and isViewable compares that figure with
 * DownloadParams.ARCHIVE_VIEWABLE_THRESHOLD. Nothing is synchronized, so any sharing of one
 * instance across threads depends on how callers order their access.
 */
package com.soldenor.lcpa.archive.downloader;

import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.model.entity.info.RetryData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * stores the statistics of the archive download to be displayed
 *
 */
public class ArchiveDownloadResult {

    // stats
    private int mailCount;
    /**
     * Counters come in pairs of a total and a Success count, and all start at 0. They only change
     * through their setters, so raising one means get, add and set, which is not atomic.
     */
    private int docCount;
    private int mailMetadataSuccess;
    private int docMetadataSuccess;
    private int mailAttachmentCount;
    private int mailAttachmentSuccess;
    private int mailThreadCount;
    private int mailThreadSuccess;
    private int docAttachmentCount;
    private int docAttachmentSuccess;
    private int docMarkupCount;
    private int docMarkupSuccess;
    private int apiCallCount;
    private int apiCallSuccess;

    /**
     * Byte totals are kept as long, which can hold sums beyond the int limit of about 2.1 billion.
     */
    private long totalDocSizeMetaData;
    private long totalDocSizeDownloaded;
    private long totalMailFileSizeMetaData;
    private long totalMailFileSizeDownloaded;

    /**
     * statusMessage and percentageDownloaded are written together by the three-argument
     * setStatusMessage, which leaves both untouched once userError or fatalError is true.
     */
    private String statusMessage;
    private int percentageDownloaded;
    /**
     * These two flags gate only the three-argument setStatusMessage. The single-argument setter
     * ignores them, so a message can still be replaced after either flag is set.
     */
    private boolean userError;
    private boolean fatalError;
    private boolean archiveComplete = false;
    private boolean downloadStarted;

    /**
     * Phase percentages are on a 0 to 100 scale, because calculateTotalArchivePercentage
     * multiplies each by 0.01. A phase that is never set stays at 0 and makes the whole product 0
     * whenever its kind is included.
     */
    private double documentMetadataPercentage;
    private double documentFilePercentage;
    private double mailMetadataPercentage;
    private double mailFilePercentage;
    private double totalArchivePercentage;

    private int alreadyDownloadedDocMetadata;
    private int alreadyDownloadedDocFiles;
    private int alreadyDownloadedMailMetadata;
    private int alreadyDownloadedMailFiles;

    /**
     * These boxed Long fields are null until their setter runs. The setters take a primitive long,
     * so once set a field cannot return to null, but before that the getter returns null and
     * unboxing that result throws NullPointerException.
     */
    private Long mailMetaDataAttempted;
    private Long mailMetaDataCompleted;

    private Long docMetaDataAttempted;
    private Long docMetaDataCompleted;

    private Long mailFileAttempted;
    private Long mailFileCompleted;

    private Long docFileAttempted;
    private Long docFileCompleted;

    /**
     * apiErrorsToReport, docIdsAttachedToMails, retryDocIds and retryMails start as null until a
     * setter supplies them. Their getters return the stored reference itself, so changes a caller
     * makes through it are seen by this object.
     */
    private List<ApiException> apiErrorsToReport;

    private Set<String> docIdsAttachedToMails;

    /**
     * Unlike the other collections, this map starts empty, so getAttachedMailIds().put works
     * without a prior setter. setAttachedMailIds replaces the whole map and accepts null.
     */
    private Map<String, String> attachedMailIds = new HashMap<>();

    private Set<String> retryDocIds;

    private Set<RetryData> retryMails;

    private String projectProduct;

    private boolean documentBatchDownloadLimitReached;
    private boolean mailBatchDownloadLimitReached;

    /**
     * The divider turns a 0 to 100 percentage into a 0 to 1 fraction. TOTAL_PERCENTAGE scales
     * fractions back to percent, both here and in the progress calculation.
     */
    private static final double ARCHIVE_PERCENTAGE_DIVIDER = 0.01;
    private static final int TOTAL_PERCENTAGE = 100;

    public int getMailCount() {
        return mailCount;
    }

    public Long getDocFileCompleted() {
        return docFileCompleted;
    }

    public void setDocFileCompleted(long docFileCompleted) {
        this.docFileCompleted = docFileCompleted;
    }

    public Long getDocFileAttempted() {
        return docFileAttempted;
    }

    public void setDocFileAttempted(long docFileAttempted) {
        this.docFileAttempted = docFileAttempted;
    }

    public Long getMailFileCompleted() {
        return mailFileCompleted;
    }

    public void setMailFileCompleted(long mailFileCompleted) {
        this.mailFileCompleted = mailFileCompleted;
    }

    public Long getMailFileAttempted() {
        return mailFileAttempted;
    }

    public void setMailFileAttempted(long mailFileAttempted) {
        this.mailFileAttempted = mailFileAttempted;
    }

    public Long getDocMetaDataCompleted() {
        return docMetaDataCompleted;
    }

    public void setDocMetaDataCompleted(long docMetaDataCompleted) {
        this.docMetaDataCompleted = docMetaDataCompleted;
    }

    public Long getDocMetaDataAttempted() {
        return docMetaDataAttempted;
    }

    public void setDocMetaDataAttempted(long docMetaDataAttempted) {
        this.docMetaDataAttempted = docMetaDataAttempted;
    }

    public Long getMailMetaDataCompleted() {
        return mailMetaDataCompleted;
    }

    public void setMailMetaDataCompleted(long mailMetaDataCompleted) {
        this.mailMetaDataCompleted = mailMetaDataCompleted;
    }

    public Long getMailMetaDataAttempted() {
        return mailMetaDataAttempted;
    }

    public void setMailMetaDataAttempted(long mailMetaDataAttempted) {
        this.mailMetaDataAttempted = mailMetaDataAttempted;
    }

    public void setMailCount(int mailCount) {
        this.mailCount = mailCount;
    }

    public int getDocCount() {
        return docCount;
    }

    public void setDocCount(int docCount) {
        this.docCount = docCount;
    }

    public int getMailMetadataSuccess() {
        return mailMetadataSuccess;
    }

    public void setMailMetadataSuccess(int mailMetadataSuccess) {
        this.mailMetadataSuccess = mailMetadataSuccess;
    }

    public int getDocMetadataSuccess() {
        return docMetadataSuccess;
    }

    public void setDocMetadataSuccess(int docMetadataSuccess) {
        this.docMetadataSuccess = docMetadataSuccess;
    }

    public int getMailAttachmentCount() {
        return mailAttachmentCount;
    }

    public void setMailAttachmentCount(int mailAttachmentCount) {
        this.mailAttachmentCount = mailAttachmentCount;
    }

    public int getMailAttachmentSuccess() {
        return mailAttachmentSuccess;
    }

    public void setMailAttachmentSuccess(int mailAttachmentSuccess) {
        this.mailAttachmentSuccess = mailAttachmentSuccess;
    }

    public int getDocAttachmentCount() {
        return docAttachmentCount;
    }

    public void setDocAttachmentCount(int docAttachmentCount) {
        this.docAttachmentCount = docAttachmentCount;
    }

    public int getDocAttachmentSuccess() {
        return docAttachmentSuccess;
    }

    public void setDocAttachmentSuccess(int docAttachmentSuccess) {
        this.docAttachmentSuccess = docAttachmentSuccess;
    }

    public int getDocMarkupCount() {
        return docMarkupCount;
    }

    public void setDocMarkupCount(int docMarkupCount) {
        this.docMarkupCount = docMarkupCount;
    }

    public int getDocMarkupSuccess() {
        return docMarkupSuccess;
    }

    public void setDocMarkupSuccess(int docMarkupSuccess) {
        this.docMarkupSuccess = docMarkupSuccess;
    }

    public int getApiCallCount() {
        return apiCallCount;
    }

    public void setApiCallCount(int apiCallCount) {
        this.apiCallCount = apiCallCount;
    }

    public int getApiCallSuccess() {
        return apiCallSuccess;
    }

    public void setApiCallSuccess(int apiCallSuccess) {
        this.apiCallSuccess = apiCallSuccess;
    }

    public int getMailThreadCount() {
        return mailThreadCount;
    }

    public void setMailThreadCount(int mailThreadCount) {
        this.mailThreadCount = mailThreadCount;
    }

    public int getMailThreadSuccess() {
        return mailThreadSuccess;
    }

    public void setMailThreadSuccess(int mailThreadSuccess) {
        this.mailThreadSuccess = mailThreadSuccess;
    }

    public long getTotalDocSizeMetaData() {
        return totalDocSizeMetaData;
    }

    public void setTotalDocSizeMetaData(long totalDocSizeMetaData) {
        this.totalDocSizeMetaData = totalDocSizeMetaData;
    }

    public long getTotalDocSizeDownloaded() {
        return totalDocSizeDownloaded;
    }

    public void setTotalDocSizeDownloaded(long totalDocSizeDownloaded) {
        this.totalDocSizeDownloaded = totalDocSizeDownloaded;
    }

    public long getTotalMailFileSizeMetaData() {
        return totalMailFileSizeMetaData;
    }

    public void setTotalMailFileSizeMetaData(long totalMailFileSizeMetaData) {
        this.totalMailFileSizeMetaData = totalMailFileSizeMetaData;
    }

    public long getTotalMailFileSizeDownloaded() {
        return totalMailFileSizeDownloaded;
    }

    public void setTotalMailFileSizeDownloaded(long totalMailFileSizeDownloaded) {
        this.totalMailFileSizeDownloaded = totalMailFileSizeDownloaded;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * Progress variant: it sets the message and derives percentageDownloaded from processed over
     * total, but does nothing at all once userError or fatalError is true, so an error message set
     * earlier is kept.
     */
    public void setStatusMessage(String statusMessage, long processed, long total) {
        if (userError || fatalError) {
            return;
        }
        this.statusMessage = statusMessage;

        // A zero total would divide by zero, so progress is reported as 0 instead.
        if (total == 0) {
            setPercentageDownloaded(0);
        } else {
            // Computed in float and truncated by the int cast. For example, processed 37 and total
            // 200 give 0.185 * 100 = 18.5, which becomes 18.
            setPercentageDownloaded((int) (((float) processed / (float) total) * TOTAL_PERCENTAGE));
        }
    }

    public int getPercentageDownloaded() {
        return percentageDownloaded;
    }

    /**
     * Writes the value directly and skips the error-flag check made by the three-argument
     * setStatusMessage.
     */
    public void setPercentageDownloaded(int percentageDownloaded) {
        this.percentageDownloaded = percentageDownloaded;
    }

    public double getDocumentMetadataPercentage() {
        return documentMetadataPercentage;
    }

    public void setDocumentMetadataPercentage(double documentMetadataPercentage) {
        this.documentMetadataPercentage = documentMetadataPercentage;
    }

    public double getDocumentFilePercentage() {
        return documentFilePercentage;
    }

    public void setDocumentFilePercentage(double documentFilePercentage) {
        this.documentFilePercentage = documentFilePercentage;
    }

    public double getMailMetadataPercentage() {
        return mailMetadataPercentage;
    }

    public void setMailMetadataPercentage(double mailMetadataPercentage) {
        this.mailMetadataPercentage = mailMetadataPercentage;
    }

    public double getMailFilePercentage() {
        return mailFilePercentage;
    }

    public void setMailFilePercentage(double mailFilePercentage) {
        this.mailFilePercentage = mailFilePercentage;
    }

    public int getAlreadyDownloadedDocMetadata() {
        return alreadyDownloadedDocMetadata;
    }

    public void setAlreadyDownloadedDocMetadata(int alreadyDownloadedDocMetadata) {
        this.alreadyDownloadedDocMetadata = alreadyDownloadedDocMetadata;
    }

    public int getAlreadyDownloadedDocFiles() {
        return alreadyDownloadedDocFiles;
    }

    public void setAlreadyDownloadedDocFiles(int alreadyDownloadedDocFiles) {
        this.alreadyDownloadedDocFiles = alreadyDownloadedDocFiles;
    }

    public int getAlreadyDownloadedMailMetadata() {
        return alreadyDownloadedMailMetadata;
    }

    public void setAlreadyDownloadedMailMetadata(int alreadyDownloadedMailMetadata) {
        this.alreadyDownloadedMailMetadata = alreadyDownloadedMailMetadata;
    }

    public int getAlreadyDownloadedMailFiles() {
        return alreadyDownloadedMailFiles;
    }

    public void setAlreadyDownloadedMailFiles(int alreadyDownloadedMailFiles) {
        this.alreadyDownloadedMailFiles = alreadyDownloadedMailFiles;
    }

    public boolean isUserError() {
        return userError;
    }

    public void setUserError(boolean userError) {
        this.userError = userError;
    }

    public boolean isFatalError() {
        return fatalError;
    }

    public void setFatalError(boolean fatalError) {
        this.fatalError = fatalError;
    }

    public boolean isArchiveComplete() {
        return archiveComplete;
    }

    public void setArchiveComplete(boolean archiveComplete) {
        this.archiveComplete = archiveComplete;
    }

    public boolean isDownloadStarted() {
        return downloadStarted;
    }

    public void setDownloadStarted(boolean downloadStarted) {
        this.downloadStarted = downloadStarted;
    }

    public List<ApiException> getApiErrorsToReport() {
        return apiErrorsToReport;
    }

    public void setApiErrorsToReport(List<ApiException> apiErrorsToReport) {
        this.apiErrorsToReport = apiErrorsToReport;
    }

    public double getTotalArchivePercentage() {
        return totalArchivePercentage;
    }

    public void setTotalArchivePercentage(double totalArchivePercentage) {
        this.totalArchivePercentage = totalArchivePercentage;
    }

    /**
     * Multiplies the fractions of the included phases and scales the product back to percent. A
     * flag set to false contributes a factor of 1 instead of its two phases. For example, with
     * docs and mails both true, document metadata at 100, document files at 95, mail metadata at
     * 100 and mail files at 90, the result is 1 * 0.95 * 1 * 0.9 * 100 = 85.5. With both flags
     * false the result is 100.
     */
    public void calculateTotalArchivePercentage(boolean docs, boolean mails) {
        setTotalArchivePercentage((docs ? (getDocumentMetadataPercentage() * ARCHIVE_PERCENTAGE_DIVIDER)
                * (getDocumentFilePercentage() * ARCHIVE_PERCENTAGE_DIVIDER) : 1)
                * (mails ? (getMailMetadataPercentage() * ARCHIVE_PERCENTAGE_DIVIDER)
                        * (getMailFilePercentage() * ARCHIVE_PERCENTAGE_DIVIDER) : 1)
                * TOTAL_PERCENTAGE);
    }

    /**
     * Uses a strict greater-than, so exactly 90.0 is not viewable and 90.1 is. The result reflects
     * totalArchivePercentage as last computed or set, so it is stale until
     * calculateTotalArchivePercentage runs again.
     */
    public boolean isViewable() {
        return totalArchivePercentage > DownloadParams.ARCHIVE_VIEWABLE_THRESHOLD;
    }

    public Set<String> getDocIdsAttachedToMails() {
        return docIdsAttachedToMails;
    }

    public void setDocIdsAttachedToMails(Set<String> docIdsAttachedToMails) {
        this.docIdsAttachedToMails = docIdsAttachedToMails;
    }

    public String getProjectProduct() {
        return projectProduct;
    }

    public void setProjectProduct(String projectProduct) {
        this.projectProduct = projectProduct;
    }

    public Set<String> getRetryDocIds() {
        return retryDocIds;
    }

    public void setRetryDocIds(Set<String> retryDocIds) {
        this.retryDocIds = retryDocIds;
    }

    public Set<RetryData> getRetryMails() {
        return retryMails;
    }

    public void setRetryMails(Set<RetryData> retryMails) {
        this.retryMails = retryMails;
    }

    public Map<String, String> getAttachedMailIds() {
        return attachedMailIds;
    }

    public void setAttachedMailIds(Map<String, String> attachedMailIds) {
        this.attachedMailIds = attachedMailIds;
    }

    public boolean isDocumentBatchDownloadLimitReached() {
        return documentBatchDownloadLimitReached;
    }

    public void setDocumentBatchDownloadLimitReached(boolean documentBatchDownloadLimitReached) {
        this.documentBatchDownloadLimitReached = documentBatchDownloadLimitReached;
    }

    public boolean isMailBatchDownloadLimitReached() {
        return mailBatchDownloadLimitReached;
    }

    public void setMailBatchDownloadLimitReached(boolean mailBatchDownloadLimitReached) {
        this.mailBatchDownloadLimitReached = mailBatchDownloadLimitReached;
    }

}
