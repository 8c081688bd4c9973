package com.soldenor.lcpa.archive.manager;

import com.soldenor.lcpa.archive.downloader.ArchiveDownloadResult;
import com.soldenor.lcpa.archive.message.LcpaLogMessageContext;

/**
 * Receives failures at three levels: a single failure status, an aggregated result for a class of
 * failures, and an exception that needs the user to act.
 */
public interface ArchiveDownloadErrorClient {

    /**
     * Reports a particular failure in the archiving process
     *
     * @param failure error content to be sent
     * @param context context of the log message to be sent
     */
    void archiveDownloadError(ArchiveDownloadStatusDto failure, LcpaLogMessageContext context);

    /**
     * Reports a class of failure in the archiving process
     *
     * @param result error content to be sent
     * @param context context of the log message to be sent
     */
    void archiveDownloadErrorResult(ArchiveDownloadResult result, LcpaLogMessageContext context);

    /**
     * Reports an exception that requires action from the user
     *
     * @param exception is the last exception that occurred, that required input from the customer to fix
     */
    void archiveUserActionRequired(Exception exception);
}
