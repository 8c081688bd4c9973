/*
 * Records the outcome of downloading one package: timing, retry count, success flags for metadata,
 * files and parent, size and attachment counters, the ids found along the way, and the messages
 * and API exceptions raised. Download code fills it through setters and by adding to the
 * collections returned from the getters. toString(context) then flattens the messages and
 * exceptions into one text block and wraps it, with the package id and timing, in an
 * LcpaLogMessage.
 */
package com.soldenor.lcpa.archive.downloader.packages;

import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.archive.downloader.DownloadParams;
import com.soldenor.lcpa.archive.downloader.MessageProvider;
import com.soldenor.lcpa.archive.message.LcpaLogMessage;
import com.soldenor.lcpa.archive.message.LcpaLogMessageContext;
import com.soldenor.lcpa.archive.message.LcpaLogMessageData;
import com.soldenor.lcpa.model.dto.PackageMailMetadata;
import com.soldenor.lcpa.model.entity.lcpa.PackageType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;

public class PackageDataDownloadResult implements MessageProvider {
    private PackageData packageData;
    private PackageType type;
    private PackageMailMetadata packageMailMetadata;

    /**
     * Only stored and returned here; nothing in this class increments it.
     */
    private int retryCount;
    /**
     * Epoch milliseconds, the unit toString assumes when it reads startTime and endTime through
     * Instant.ofEpochMilli.
     */
    private long startTime;
    private long endTime;
    // log messages collected during the download
    private final List<String> downloadMessages = new LinkedList<>();
    // exceptions collected during the download
    private final List<ApiException> apiExceptions = new LinkedList<>();
    private boolean filesDownloadNeeded;
    /**
     * The size taken from metadata, kept next to the size actually downloaded; both are set by
     * callers and never compared in this class.
     */
    private long fileSizeByMetaData;
    private long fileSizeDownloaded;
    /**
     * These three counters only have setters, so callers must compute each new value themselves.
     */
    private int localAttachmentCount;
    private int localAttachmentSuccess;
    private int notVisibleAttachmentCount;
    private boolean metaDataDownloaded;
    private boolean fileDataDownloaded;
    private boolean packageParentDownloaded;
    private boolean tryParentDownload;
    /**
     * Starts empty and has no setter, so callers add ids to the returned set directly.
     */
    private Set<String> organizationIds = new HashSet<>();
    private Set<String> attachedDocIds = new HashSet<>();
    /**
     * Starts empty, but setAttachedMailIds replaces the whole set, and passing null makes the
     * getter return null; parentIds behaves the same way.
     */
    private Set<String> attachedMailIds = new HashSet<>();
    private Set<String> parentIds = new HashSet<>();

    /**
     * Defaults to true, so a result counts as visible unless a caller clears it.
     */
    private boolean isVisible = true;

    public PackageData getPackageData() {
        return packageData;
    }

    public void setPackageData(PackageData packageData) {
        this.packageData = packageData;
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

    /**
     * Returns the live list, which is how download code adds its messages.
     */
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

    /**
     * A live list; callers add exceptions to it directly, and toString lists them in the order
     * they were added.
     */
    public List<ApiException> getApiExceptions() {
        return apiExceptions;
    }

    /**
     * Builds the log text in three steps: the numbered messages, then the numbered exceptions,
     * then an LcpaLogMessageData holding the id and the UTC start, finish and duration, which
     * LcpaLogMessage renders with the given context.
     */
    public String toString(LcpaLogMessageContext context) {
        // A result with no PackageData is labeled "other" and any other result "mail".
        String contentType = packageData == null ? "other" : "mail";

        final StringBuilder sb = new StringBuilder("[mail DL]");
        sb.append("\n");
        int i = 0;
        for (String message : downloadMessages) {
            i++;
            // Messages are numbered from 1 and JSON-escaped, so two messages give " [M1: ...] "
            // and " [M2: ...] ", each on its own line; quotes and newlines inside a message become
            // escape sequences.
            sb.append(" [M" + i + ": " + StringEscapeUtils.escapeJson(message) + "] \n");
        }
        sb.append("\n");

        i = 0;
        for (ApiException apiException : apiExceptions) {
            i++;
            sb.append(" [EX" + i + ": " + StringEscapeUtils.escapeJson(apiException.getMessage()) + ", ErrorCode: ");
            // When the API error carries a name, that name is the error code; otherwise the full
            // stack trace is printed in its place after "null:", which can make one entry span
            // many lines.
            if (apiException.getApiErrorMessage() != null && apiException.getApiErrorMessage().getName() != null) {
                sb.append(apiException.getApiErrorMessage().getName());
            } else {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                apiException.printStackTrace(pw);
                sb.append("null:" + sw.toString());
            }
            sb.append(", api url: " + apiException.getApiCallURL() + ", time " + apiException.getDateTime().format(DownloadParams.MESSAGE_DATE_FORMATTER) + "] \n");
        }
        LcpaLogMessageData logMessageData = new LcpaLogMessageData()
                .msg(sb.toString())
                .contentType(contentType)
                .contentID(packageData == null ? "" : "" + packageData.getPackageId())
                .sDate(Instant.ofEpochMilli(startTime).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))
                .fDate(Instant.ofEpochMilli(endTime).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))
                .duration(Long.toString(endTime - startTime));
        LcpaLogMessage logMessage = new LcpaLogMessage(context, logMessageData);
        return logMessage.toString();
    }

    public boolean isFilesDownloadNeeded() {
        return filesDownloadNeeded;
    }

    public void setFilesDownloadNeeded(boolean filesDownloadNeeded) {
        this.filesDownloadNeeded = filesDownloadNeeded;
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

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public PackageMailMetadata getPackageMailMetadata() {
        return packageMailMetadata;
    }

    public void setPackageMailMetadata(PackageMailMetadata packageData) {
        this.packageMailMetadata = packageData;
    }

    public Set<String> getAttachedMailIds() {
        return attachedMailIds;
    }

    public void setAttachedMailIds(Set<String> attachedMailIds) {
        this.attachedMailIds = attachedMailIds;
    }

    public boolean isPackageParentDownloaded() {
        return packageParentDownloaded;
    }

    public void setPackageParentDownloaded(boolean parentDownloaded) {
        this.packageParentDownloaded = parentDownloaded;
    }

    public boolean isTryParentDownload() {
        return tryParentDownload;
    }

    public void setTryParentDownload(boolean tryDownloadParent) {
        this.tryParentDownload = tryDownloadParent;
    }

    public Set<String> getParentIds() {
        return parentIds;
    }

    public void setParentIds(Set<String> parentIds) {
        this.parentIds = parentIds;
    }

    public PackageType getType() {
        return type;
    }

    public void setType(PackageType type) {
        this.type = type;
    }
}
