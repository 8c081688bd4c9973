/*
 * Collects the outcome of downloading one mail: timing, total retries, progress messages, API
 * errors, byte and attachment counters, and status flags. MailDataDownloader creates it in
 * downloadMailMetaData and then passes the same instance through downloadMailFiles and
 * downloadMailThreads, which add to it. Those two steps clear apiExceptions first, so only the
 * errors of the latest step remain. toString(context) turns the messages and errors into one log
 * entry.
 */
package com.soldenor.lcpa.archive.downloader.mail;

import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.archive.downloader.DownloadParams;
import com.soldenor.lcpa.archive.downloader.MessageProvider;
import com.soldenor.lcpa.archive.message.LcpaLogMessage;
import com.soldenor.lcpa.archive.message.LcpaLogMessageContext;
import com.soldenor.lcpa.archive.message.LcpaLogMessageData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Meets MessageProvider by returning the live downloadMessages list, not a copy.
 */
public class MailDataDownloadResult implements MessageProvider {
    private MailData mailData;
    /**
     * Sum over all steps of the attempts made beyond the first one; each downloader step adds its
     * own share.
     */
    private int retryCount;
    /**
     * Epoch milliseconds from System.currentTimeMillis. downloadMailFiles sets endTime again, but
     * downloadMailThreads does not.
     */
    private long startTime;
    private long endTime;
    /**
     * Final and created here, so callers append through the getter; toString numbers the entries
     * in insertion order.
     */
    private final List<String> downloadMessages = new LinkedList<>();
    private final List<ApiException> apiExceptions = new LinkedList<>();
    private boolean filesDownloadNeeded;
    private long fileSizeByMetaData; // sum of file attachments of meta data
    private long fileSizeDownloaded; // global value across all file downloads

    /**
     * Count of attachments attempted, counted even when every attempt fails.
     */
    private int localAttachmentCount;
    /**
     * Count of attachments whose save call returned without error.
     */
    private int localAttachmentSuccess;
    /**
     * Count of attachments rejected as excluded from the project; each one also ends the file step
     * early.
     */
    private int notVisibleAttachmentCount;
    private boolean metaDataDownloaded;
    private boolean fileDataDownloaded;

    /**
     * Set true by downloadMailThreads when the thread call returns non-null.
     */
    private boolean mailThreadsDownloaded;
    private boolean tryMailThreadDownload;

    /**
     * Both sets start empty and have no setter; callers add to the returned set.
     */
    private Set<String> organizationIds = new HashSet<>();
    private Set<String> attachedDocIds = new HashSet<>();

    /**
     * Starts true. It is set false when the API reports the mail as excluded from the project,
     * which ends the metadata and thread retry loops.
     */
    private boolean isVisible = true;


    public MailData getMailData() {
        return mailData;
    }

    public void setMailData(MailData mailData) {
        this.mailData = mailData;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public List<String> getDownloadMessages() {
        return downloadMessages;
    }

    public boolean isMetaDataDownloaded() {
        return metaDataDownloaded;
    }

    public void setMetaDataDownloaded(boolean metaDataDownloaded) {
        this.metaDataDownloaded = metaDataDownloaded;
    }

    public boolean isFileDataDownloaded() {
        return fileDataDownloaded;
    }

    public void setFileDataDownloaded(boolean fileDataDownloaded) {
        this.fileDataDownloaded = fileDataDownloaded;
    }

    public List<ApiException> getApiExceptions() {
        return apiExceptions;
    }

    /**
     * Builds a "[mail DL]" block in which each message becomes " [M<n>: ...]" and each exception "
     * [EX<n>: ...]". Both are numbered from 1 and JSON-escaped, and the block is wrapped with
     * timing into an LcpaLogMessage. Example: startTime 1000 and endTime 3500 give a duration of
     * "2500".
     */
    public String toString(LcpaLogMessageContext context) {
        // Without mailData the entry is typed "other" and gets an empty contentID.
        String contentType = null == mailData ? "other" : "mail";
        StringBuilder sb = new StringBuilder("[mail DL]");
        sb.append("\n");
        int i = 0;
        for (String message : downloadMessages) {
            sb.append(" [M" + ++i + ": " + StringEscapeUtils.escapeJson(message) + "] \n");
        }
        sb.append("\n");
        i = 0;
        for (ApiException apiException : apiExceptions) {
            sb.append(" [EX" + ++i + ": " + StringEscapeUtils.escapeJson(apiException.getMessage()) + ", ErrorCode: ");
            // When there is no named API error, the full stack trace is written after "null:" in
            // place of an error code.
            if (null == apiException.getApiErrorMessage() || null == apiException.getApiErrorMessage().getName()) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                apiException.printStackTrace(pw);
                sb.append("null:" + sw.toString());
            } else {
                sb.append(apiException.getApiErrorMessage().getName());
            }
            sb.append(", api url: " + apiException.getApiCallURL() + ", time " + apiException.getDateTime().format(DownloadParams.MESSAGE_DATE_FORMATTER) + "] \n");
        }
        // Start and end times are formatted in UTC, whatever the local zone of the machine.
        return new LcpaLogMessage(context, new LcpaLogMessageData()
            .msg(sb.toString())
            .contentType(contentType)
            .contentID(null == mailData ? "" : "" + mailData.getMailId())
            .sDate(Instant.ofEpochMilli(startTime).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))
            .fDate(Instant.ofEpochMilli(endTime).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))
            .duration(Long.toString(endTime - startTime))
        ).toString();
    }

    public boolean isFilesDownloadNeeded() {
        return filesDownloadNeeded;
    }

    public void setFilesDownloadNeeded(boolean filesDownloadNeeded) {
        this.filesDownloadNeeded = filesDownloadNeeded;
    }

    public boolean isMailThreadsDownloaded() {
        return mailThreadsDownloaded;
    }

    public void setMailThreadsDownloaded(boolean mailThreadsDownloaded) {
        this.mailThreadsDownloaded = mailThreadsDownloaded;
    }

    public boolean isTryMailThreadDownload() {
        return tryMailThreadDownload;
    }

    public void setTryMailThreadDownload(boolean tryMailThreadDownload) {
        this.tryMailThreadDownload = tryMailThreadDownload;
    }

    public long getFileSizeByMetaData() {
        return fileSizeByMetaData;
    }

    public void setFileSizeByMetaData(long fileSizeByMetaData) {
        this.fileSizeByMetaData = fileSizeByMetaData;
    }

    public long getFileSizeDownloaded() {
        return fileSizeDownloaded;
    }

    public void setFileSizeDownloaded(long fileSizeDownloaded) {
        this.fileSizeDownloaded = fileSizeDownloaded;
    }

    public int getLocalAttachmentCount() {
        return localAttachmentCount;
    }

    public void setLocalAttachmentCount(int localAttachmentCount) {
        this.localAttachmentCount = localAttachmentCount;
    }

    public int getLocalAttachmentSuccess() {
        return localAttachmentSuccess;
    }

    public void setLocalAttachmentSuccess(int localAttachmentSuccess) {
        this.localAttachmentSuccess = localAttachmentSuccess;
    }

    public int getNotVisibleAttachmentCount() {
        return notVisibleAttachmentCount;
    }

    public void setNotVisibleAttachmentCount(int notVisibleAttachmentCount) {
        this.notVisibleAttachmentCount = notVisibleAttachmentCount;
    }

    public Set<String> getOrganizationIds() {
        return organizationIds;
    }

    public Set<String> getAttachedDocIds() {
        return attachedDocIds;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }
}
