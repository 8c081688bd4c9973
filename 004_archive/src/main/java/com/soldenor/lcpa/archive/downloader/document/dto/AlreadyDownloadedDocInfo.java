/*
 * Holds three sets about documents that were fetched before or must be fetched again: client-side
 * info records, plain document ids and ids to retry. Each setter stores the given set reference as
 * is, and each getter returns that same reference, so any caller holding the set sees later
 * changes made to it.
 */
package com.soldenor.lcpa.archive.downloader.document.dto;

import java.util.Set;

public class AlreadyDownloadedDocInfo {
    /**
     * All three sets start null, and nothing here creates empty defaults, so a reader must check
     * for null before any setter has run.
     */
    private Set<DocumentDownloadClientInfo> alreadyDownloadedDocumentInfo;
    private Set<String> alreadyDownloadedDocumentIds;
    private Set<String> retryDocumentIds;



    public Set<DocumentDownloadClientInfo> getAlreadyDownloadedDocumentInfo() {
        return alreadyDownloadedDocumentInfo;
    }

    public void setAlreadyDownloadedDocumentInfo(Set<DocumentDownloadClientInfo> alreadyDownloadedDocumentInfo) {
        this.alreadyDownloadedDocumentInfo = alreadyDownloadedDocumentInfo;
    }

    public Set<String> getAlreadyDownloadedDocumentIds() {
        return alreadyDownloadedDocumentIds;
    }

    public void setAlreadyDownloadedDocumentIds(Set<String> alreadyDownloadedDocumentIds) {
        this.alreadyDownloadedDocumentIds = alreadyDownloadedDocumentIds;
    }

    public Set<String> getRetryDocumentIds() {
        return retryDocumentIds;
    }

    public void setRetryDocumentIds(Set<String> retryDocumentIds) {
        this.retryDocumentIds = retryDocumentIds;
    }
}
