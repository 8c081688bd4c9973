/*
 * A read-only view for the user: it is filled only by one of the two constructors and has no
 * setters.
 */
package com.soldenor.lcpa.archive.manager;

import com.soldenor.lcpa.archive.downloader.ArchiveDownloadResult;

/**
 * Status of the archive download as shown to the user: a snapshot of the download result, or
 * just a message.
 */
public class ArchiveDownloadStatusDto {

    private boolean userError;
    private String message;
    private int percentageComplete;
    private boolean fatalError;
    private boolean viewable;

    /**
     * In the message-only form, both error flags and viewable stay false and percentageComplete
     * stays 0.
     */
    public ArchiveDownloadStatusDto(String message) {
        this.message = message;
    }

    /**
     * Each value is copied once here, so later changes to result do not show. A null result throws
     * NullPointerException.
     */
    public ArchiveDownloadStatusDto(ArchiveDownloadResult result) {
        this.userError = result.isUserError();
        this.message = result.getStatusMessage();
        this.percentageComplete = result.getPercentageDownloaded();
        this.fatalError = result.isFatalError();
        this.viewable = result.isViewable();
    }

    public boolean isUserError() {
        return userError;
    }

    public String getMessage() {
        return message;
    }

    public int getPercentageComplete() {
        return percentageComplete;
    }

    public boolean isFatalError() {
        return fatalError;
    }

    public boolean isViewable() {
        return viewable;
    }
}
