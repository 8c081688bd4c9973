/*
 * Answers progress queries for the document and mail index runs by picking the service that owns
 * the status and flattening that status into strings. Any type other than document or mail EML is
 * treated as mail PDF.
 */
package com.soldenor.lcpa.ap.backend.service.indexing;

import com.soldenor.lcpa.ap.backend.indexing.IndexType;
import com.soldenor.lcpa.ap.backend.indexing.IndexingStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IndexingService {

    @Autowired
    MailIndexService mailIndexService;
    @Autowired
    DocumentIndexService documentIndexService;

    public String[] getDownloadStatus(IndexType type) {
        IndexingStatus status;
        if (type.equals(IndexType.INDEX_TYPE_DOC))
            status = documentIndexService.getDownloadStatus();
        else if (type.equals(IndexType.INDEX_TYPE_MAIL_EML))
            status = mailIndexService.getDownloadStatus(IndexType.INDEX_TYPE_MAIL_EML);
        else
            status = mailIndexService.getDownloadStatus(IndexType.INDEX_TYPE_MAIL_PDF);

        // Callers rely on this order: message, percentage, running flag, filename, error flag; for
        // documents the filename is null when no zip exists.
        return new String[] {
                status.getMessage(),
                Integer.toString(status.getPercentage()),
                Boolean.toString(status.isRunning()),
                status.getFilename(),
                Boolean.toString(status.isError())
        };
    }
}
