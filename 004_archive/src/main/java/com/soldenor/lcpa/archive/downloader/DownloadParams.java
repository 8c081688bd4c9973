/*
 * Static settings for downloading: a mutable retry count and base retry delay, a timestamp pattern
 * with its formatter, a pool size, and percentage thresholds on a 0 to 100 scale. The private
 * constructor prevents instances.
 */
package com.soldenor.lcpa.archive.downloader;

import java.time.format.DateTimeFormatter;

public class DownloadParams {

    private static int downloadMaxRetry = 5;
    /**
     * The delay is in seconds, because DownloadUtils multiplies it by 1000 ms and by the retry
     * number plus one.
     */
    private static int retryDelay = 60;
    public static final String MESSAGE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final DateTimeFormatter MESSAGE_DATE_FORMATTER = DateTimeFormatter.ofPattern(MESSAGE_DATE_FORMAT);

    private DownloadParams() {

    }

    public static int getDownloadMaxRetry() {
        return downloadMaxRetry;
    }

    public static void setDownloadMaxRetry(int maxRetry) {
        DownloadParams.downloadMaxRetry = maxRetry;
    }

    public static int getRetryDelay() {
        return retryDelay;
    }

    public static void setRetryDelay(int delay) {
        DownloadParams.retryDelay = delay;
    }

    public static final int DOWNLOAD_POOL_SIZE = 5;

    public static final double DOCUMENT_METADATA_THRESHOLD = 99.8;
    public static final double DOCUMENT_FILES_THRESHOLD = 99.8;
    public static final double DOCUMENT_MARKUP_THRESHOLD = 99.8;
    public static final double MAIL_METADATA_THRESHOLD = 99.8;
    public static final double MAIL_FILES_THRESHOLD = 99.8;
    /**
     * ArchiveDownloadResult.isViewable reads this threshold with a strict greater-than comparison.
     */
    public static final double ARCHIVE_VIEWABLE_THRESHOLD = 90.0;
    public static final double ARCHIVE_COMPLETE_THRESHOLD = 99.8;

}
