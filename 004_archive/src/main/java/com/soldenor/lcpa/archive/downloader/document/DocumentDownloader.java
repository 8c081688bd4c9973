/*
 * Runs two project-wide document queries under the shared retry policy: one for documents changed
 * since a time, and one for a page of documents registered in a date range. Each retries up to
 * DownloadParams.getDownloadMaxRetry() times, logging and waiting after every ApiException, and
 * returns null when every attempt fails. An exception that needs user action becomes a
 * UserActionRequiredException, which ends the loop.
 */
package com.soldenor.lcpa.archive.downloader.document;

import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.archive.apiclient.DocumentService;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;
import com.soldenor.lcpa.archive.downloader.DownloadParams;
import com.soldenor.lcpa.archive.downloader.DownloadUtils;
import com.soldenor.lcpa.model.xml.DocumentIntegrity;
import com.soldenor.lcpa.model.xml.RegisterSearchType;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentDownloader {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentDownloader.class);
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.BASIC_ISO_DATE;
    private final DocumentService documentService;

    public DocumentDownloader(DocumentService documentService) {
        this.documentService = documentService;
    }

    /**
     * The start is the full hour before fromDate, with the local value read as UTC: a fromDate of
     * 14:37:52 is sent as 13:00:00.000Z. A null reply from the service also counts as a failure
     * and is retried.
     */
    public List<DocumentIntegrity> downloadDocumentsLastUpdated(String projectId, LocalDateTime fromDate) throws UserActionRequiredException {
        List<DocumentIntegrity> result = null;
        int retryCount = 0;
        String getQuery = "&everythingsince=" + ZonedDateTime.of(fromDate.truncatedTo(ChronoUnit.HOURS).minusHours(1), ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        while (retryCount < DownloadParams.getDownloadMaxRetry() && result == null) {
            try {
                result = documentService.getDocumentsLastUpdated(projectId, true, getQuery);
            } catch (ApiException e) {
                checkUserActionRequiredException(e);
                LOGGER.error("ERROR getting document last updated, projectID: " + projectId + ", retry: " + retryCount, e);
                // There is no result object here to record the wait on, so null is passed.
                DownloadUtils.waitBeforeRetry(null, retryCount, LOGGER);
            }
            retryCount++;
        }
        return result;
    }

    public RegisterSearchType downloadDocumentList(String projectId, LocalDateTime fromDate, LocalDateTime toDate, int pageNumber) throws UserActionRequiredException {
        // BASIC_ISO_DATE keeps only the date as yyyyMMdd, so the range covers whole days and the
        // times in fromDate and toDate are ignored; each page holds up to 500 documents and
        // pageNumber picks which one.
        String getQuery = "&search_query=registered:[" + fromDate.format(FORMATTER) + " TO " + toDate.format(FORMATTER) + "]&search_type=PAGED&page_size=500&page_number=" + pageNumber + "&show_document_history=TRUE";
        RegisterSearchType result = null;
        int retryCount = 0;
        while (retryCount < DownloadParams.getDownloadMaxRetry() && result == null) {
            try {
                result = documentService.getDocumentList(projectId, getQuery);
            } catch (ApiException e) {
                checkUserActionRequiredException(e);
                LOGGER.error("ERROR getting document list, projectID: " + projectId + ", retry: " + retryCount + ", from: " + fromDate + ", to: " + toDate, e);
                DownloadUtils.waitBeforeRetry(null, retryCount, LOGGER);
            }
            retryCount++;
        }
        return result;
    }

    /**
     * Throwing from inside the caller's catch block escapes the retry loop, so no further attempts
     * are made.
     */
    private void checkUserActionRequiredException(ApiException e) throws UserActionRequiredException {
        if (UserActionRequiredException.isUserActionRequired(e)) {
            throw new UserActionRequiredException(e);
        }
    }
}
