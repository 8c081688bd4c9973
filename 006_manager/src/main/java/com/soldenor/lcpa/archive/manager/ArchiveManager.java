/*
 * Runs one archive download for a project and reports its outcome. It also offers one-off API
 * calls: user login check, project details, project list and instance check. createOrUpdateArchive
 * resets the shared ArchiveDownloadResult and configures the mail downloader.
 * startComponentDownload then fetches mails first and documents after, and both write into that
 * same result; the run ends by logging per-content statistics, scoring completeness against
 * thresholds and returning the result. The processing flag is the state every entry point shares:
 * it blocks a second run, tells the document step whether to go on, and decides whether
 * stopArchiveProcessing and resetDownloadStatus do anything. The two expected exception types
 * become a two-part status message joined by NSIS_MESSAGE_SEPARATOR and are handed to the
 * configuration's error client.
 */
package com.soldenor.lcpa.archive.manager;

import com.soldenor.lcpa.archive.DownloadExceptionHelper;
import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.archive.apiclient.ProxySettingsProvider;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;
import com.soldenor.lcpa.archive.apiclient.UserService;
import com.soldenor.lcpa.archive.downloader.ArchiveDownloadResult;
import com.soldenor.lcpa.archive.downloader.AuthHttpHeadersProvider;
import com.soldenor.lcpa.archive.downloader.AuthenticationDetails;
import com.soldenor.lcpa.archive.downloader.AuthenticationDetailsProvider;
import com.soldenor.lcpa.archive.downloader.DownloadParams;
import com.soldenor.lcpa.archive.downloader.document.ArchiveDocumentDownloader;
import com.soldenor.lcpa.archive.downloader.mail.ArchiveMailDownloader;
import com.soldenor.lcpa.archive.exception.DownloadClientException;
import com.soldenor.lcpa.archive.message.LcpaLogMessage;
import com.soldenor.lcpa.archive.message.LcpaLogMessageContext;
import com.soldenor.lcpa.archive.message.LcpaLogMessageData;
import com.soldenor.lcpa.model.indexing.IndexingClient;
import com.soldenor.lcpa.model.indexing.IndexingListener;
import com.soldenor.lcpa.model.xml.ProjectType;

import java.io.File;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionSystemException;

/**
 * Prototype scope makes Spring create a new instance for each lookup, so processing,
 * indexingClient and archiveDownloadResult belong to that one instance.
 */
@Component
@Scope(value = ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class ArchiveManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveManager.class);
    /**
     * Each status message built in this class is a title, then this separator, then a detail, e.g.
     * "The internet connection has been lost.(-=-)Please check your internet connection and try
     * again.".
     */
    private static final String NSIS_MESSAGE_SEPARATOR = "(-=-)";

    // these get autowired
    @Autowired
    private ArchiveDocumentDownloader archiveDocumentDownloader;
    @Autowired
    private ArchiveMailDownloader archiveMailDownloader;
    @Autowired
    private ArchiveDocumentDownloadClient documentDownloadClient;
    @Autowired
    private ArchiveMailDownloadClient mailDownloadClient;
    @Autowired
    private LcpaLogMessageContext lcpaLogMessageContext;

    /**
     * One result object is reused across runs. resetArchiveDownloadResult clears selected fields
     * in place; only resetDownloadStatus swaps in a new object, and only while idle.
     */
    private ArchiveDownloadResult archiveDownloadResult = new ArchiveDownloadResult();
    /**
     * Taken from the configuration at the start of each run; null means no indexing start or stop
     * calls are made.
     */
    private IndexingClient indexingClient = null;
    /**
     * Set true by resetArchiveDownloadResult and by disableUpdates. Cleared at the end of a run,
     * by stopArchiveProcessing and by enableUpdates.
     */
    private boolean processing;

    /**
     * The trailing colon makes Spring inject an empty string when app.runbyscheduler is not set.
     */
    @Value("${app.runbyscheduler:}")
    private String runByScheduler;

    /**
     * Configures the document downloader with no dates and a batch limit of 0, since only its user
     * check is called, and returns checkUser's list directly on success. The same downloader is
     * configured again in startComponentDownload before any document download.
     */
    public List<String> checkUserLogin(String instance, String apiKey, String projectId, String apiCallExtraParams, String username, String password, String token,
                                       ArchiveDownloadErrorClient errorClient, ProxySettingsProvider proxySettingsProvider) {

        // fake downloader config data just to check the user details
        archiveDocumentDownloader.configure(
                instance,
                apiKey,
                projectId,
                apiCallExtraParams,
                new AuthenticationDetailsProvider() {
                    @Override
                    public AuthenticationDetails getAuthenticationDetails() {
                        return new AuthenticationDetails(username, password, token);
                    }

                    public boolean reportAuthenticationProblem() {
                        return false;
                    }
                }, null, null, 0, proxySettingsProvider);

        // Filled only on failure, always with two entries: a title, then a detail.
        List<String> result = new ArrayList<>();
        try {
        return archiveDocumentDownloader.checkUser();
        } catch(UserActionRequiredException e){
            LOGGER.error("unable to check user by calling getDocumentSchema on project: " + projectId
                            + ", api call: " + e.getApiCallURL()
                            + ", message: " + e.getMessage()
                    ,e);

            // A parsed API error supplies its name and description. If that error is in the
            // stop-download set, the error client is also told, using the description as the
            // status.
            if (e.getApiErrorMessage() != null) {
                result.add(e.getApiErrorMessage().getName());
                result.add(e.getApiErrorMessage().getDescription());
                if (DownloadExceptionHelper.getApiErrorStopDownloadAcx().contains(e.getApiErrorMessage())) {
                    errorClient.archiveDownloadError(new ArchiveDownloadStatusDto(e.getApiErrorMessage().getDescription()), lcpaLogMessageContext);
                }
            } else if (e.getCause().getCause() instanceof UnknownHostException) {
                result.add(e.getMessage());
                result.add("The internet connection has been lost. Please check your internet connection and try again.");
            } else {
                // With no better detail, the exception message fills both entries so callers still
                // get a two-entry list.
                result.add(e.getMessage());
                result.add(e.getMessage());
            }
            return result;
        }
    }

    /**
     * Returns null without doing anything if a run is already in progress on this instance.
     * InterruptedException can only come from stopArchiveProcessing in the error paths.
     */
    public ArchiveDownloadResult createOrUpdateArchive(ArchiveDownloadConfiguration downloadConfig) throws InterruptedException {
        long start = System.currentTimeMillis();

        if(processing) {
            return null;
        }

        // This also sets processing to true, which closes the guard above before any component is
        // touched.
        resetArchiveDownloadResult();

        indexingClient = downloadConfig.getIndexingClient();
        if(indexingClient != null) {
            indexingClient.indexingProcessStart();
            // The listener keeps the client in a static field, so indexing events from anywhere
            // reach this run's client.
            IndexingListener.setIndexingClinet(indexingClient);
        }

        // The log context set here tags every LcpaLogMessage written for this run and is passed to
        // the error client.
        lcpaLogMessageContext.setProjectID(downloadConfig.getProjectId());
        lcpaLogMessageContext.setOrgID(downloadConfig.getOrgId());
        lcpaLogMessageContext.setSalesforceID(downloadConfig.getSelsforceID());

        // start in enabled state
        documentDownloadClient.enableProcessing();
        mailDownloadClient.enableProcessing();

        documentDownloadClient.setArchiveFilesPath(downloadConfig.getArchiveFilesPath());
        mailDownloadClient.setArchiveFilesPath(downloadConfig.getArchiveFilesPath());
        LOGGER.info("{}", new LcpaLogMessage(lcpaLogMessageContext, new LcpaLogMessageData()
                .msg("Archive download start")
                .duration("[" + downloadConfig.getFromDate() + " to " + downloadConfig.getToDate() + "]")
                .destFolder(downloadConfig.getArchiveFilesPath())
                .sDate(Instant.ofEpochMilli(start).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))
                .url(downloadConfig.getInstance())));

        // The mail downloader is always configured here. The document downloader is configured
        // only inside startComponentDownload, when documents will actually be fetched.
        archiveMailDownloader.configure(
                downloadConfig.getInstance(),
                downloadConfig.getApiKey(),
                downloadConfig.getProjectId(),
                downloadConfig.getApiCallExtraParams(),
                downloadConfig.getAuthenticationDetailsProvider(),
                downloadConfig.getFromDate(),
                downloadConfig.getToDate(),
                downloadConfig.getMailBatchDownloadLimit(),
                downloadConfig.getProxySettingsProvider());

        try {
            startComponentDownload(downloadConfig);

        } catch (UserActionRequiredException e) {
            LOGGER.error("error (UserActionRequiredException) running archive manager! ", e);
            // With no API error: a SocketException or UnknownHostException cause gives the
            // non-fatal connection message, and any other cause gives the exception message twice
            // and is marked fatal.
            if (e.getApiErrorMessage() == null) {
                if (e.getCause() instanceof SocketException || e.getCause() instanceof UnknownHostException) {
                    archiveDownloadResult.setStatusMessage("The internet connection has been lost."
                            + NSIS_MESSAGE_SEPARATOR
                            + "Please check your internet connection and try again.");
                } else {
                    archiveDownloadResult.setStatusMessage(e.getMessage() + NSIS_MESSAGE_SEPARATOR + e.getMessage());
                    archiveDownloadResult.setFatalError(true);
                }
            } else {
                // With an API error, the status is "name(-=-)description". Errors in the
                // stop-download set also go to the error client with a status snapshot taken at
                // this point.
                archiveDownloadResult.setStatusMessage(e.getApiErrorMessage().getName() + NSIS_MESSAGE_SEPARATOR + e.getApiErrorMessage().getDescription());
                if (DownloadExceptionHelper.getApiErrorStopDownloadAcx().contains(e.getApiErrorMessage())) {
                    downloadConfig.getErrorClient().archiveDownloadError(getDownloadStatus(), lcpaLogMessageContext);
                }
            }
            // Both error branches mark a user error, stop every component (which clears
            // processing), then pass the exception to the error client.
            archiveDownloadResult.setUserError(true);
            stopArchiveProcessing();
            downloadConfig.getErrorClient().archiveUserActionRequired(e);
        } catch (DownloadClientException e) {
            // By default the exception message fills both parts. For a TransactionSystemException
            // cause it is replaced by the innermost cause's message and the result is marked
            // fatal.
            archiveDownloadResult.setStatusMessage(e.getMessage() + NSIS_MESSAGE_SEPARATOR + e.getMessage());
            if (e.getCause() instanceof TransactionSystemException) {
                String uiMessage = getExceptionMessage(e);
                archiveDownloadResult.setStatusMessage(uiMessage + NSIS_MESSAGE_SEPARATOR + uiMessage);
                archiveDownloadResult.setFatalError(true);
            }
            archiveDownloadResult.setUserError(true);
            stopArchiveProcessing();
            downloadConfig.getErrorClient().archiveUserActionRequired(e);
            LOGGER.error("error (DownloadClientException) running archive manager! ", e);
        }

        // processing is still true only if no stop happened. stopArchiveProcessing already stops
        // indexing and clears the flag, so this check avoids stopping indexing twice.
        if(indexingClient != null && processing) {
            indexingClient.indexingProcessStop();
        }

        // unable to download!
        if(!archiveDownloadResult.isDownloadStarted()) {
            // Nothing was downloaded, for example when an error occurred before any component
            // began. The result is marked a fatal user error and returned before any statistics
            // are logged. processing is cleared here because that path may not have run
            // stopArchiveProcessing.
            archiveDownloadResult.setUserError(true);
            archiveDownloadResult.setFatalError(true);
            archiveDownloadResult.setStatusMessage("Unable to download", 0, 0);
            processing = false;
            return archiveDownloadResult;
        }

        // Each stats log pairs an expected count (contentCount) with a success count, here
        // document metadata.
        LOGGER.info("{}", new LcpaLogMessage(lcpaLogMessageContext, new LcpaLogMessageData()
                .msg("Archive stats/doc-metadata")
                .url(downloadConfig.getInstance())
                .contentType("doc-metadata")
                .contentCount(Integer.toString(archiveDownloadResult.getDocCount()))
                .success(Integer.toString(archiveDownloadResult.getDocMetadataSuccess()))));

        LOGGER.info("{}", new LcpaLogMessage(lcpaLogMessageContext, new LcpaLogMessageData()
                .msg("Archive stats/doc-files")
                .url(downloadConfig.getInstance())
                .contentType("doc-files")
                .contentCount(Integer.toString(archiveDownloadResult.getDocAttachmentCount()))
                .success(Integer.toString(archiveDownloadResult.getDocAttachmentSuccess()))));

        LOGGER.info("{}", new LcpaLogMessage(lcpaLogMessageContext, new LcpaLogMessageData()
                .msg("Archive stats/doc-markup")
                .url(downloadConfig.getInstance())
                .contentType("doc-markup")
                .contentCount(Integer.toString(archiveDownloadResult.getDocMarkupCount()))
                .success(Integer.toString(archiveDownloadResult.getDocMarkupSuccess()))));

        LOGGER.info("{}", new LcpaLogMessage(lcpaLogMessageContext, new LcpaLogMessageData()
                .msg("Archive stats/doc-files-size")
                .url(downloadConfig.getInstance())
                .contentType("doc-files-size")
                .contentCount(Long.toString(archiveDownloadResult.getTotalDocSizeMetaData()))
                .success(Long.toString(archiveDownloadResult.getTotalDocSizeDownloaded()))));

        if (downloadConfig.isDownloadDocuments()) {
            // Per-kind percentages are logged only for the kinds this configuration asked for.
            LOGGER.info("Document metadata percentage: {}%", archiveDownloadResult.getDocumentMetadataPercentage());
            LOGGER.info("Document files percentage: {}%", archiveDownloadResult.getDocumentFilePercentage());
        }
        if (downloadConfig.isDownloadMails()) {
            LOGGER.info("Mail metadata percentage: {}%", archiveDownloadResult.getMailMetadataPercentage());
            LOGGER.info("Mail files percentage: {}%", archiveDownloadResult.getMailFilePercentage());
        }

        // Takes which kinds were requested; the total is read back from the result just below.
        archiveDownloadResult.calculateTotalArchivePercentage(downloadConfig.isDownloadDocuments(), downloadConfig.isDownloadMails());

        LOGGER.info("Total archive percentage: {}%", archiveDownloadResult.getTotalArchivePercentage());

        // The error client gets the result after the total percentage is set, but before the mail
        // statistics and the end log are written.
        downloadConfig.getErrorClient().archiveDownloadErrorResult(archiveDownloadResult, lcpaLogMessageContext);

        LOGGER.info("{}", new LcpaLogMessage(lcpaLogMessageContext, new LcpaLogMessageData()
                .msg("Archive stats/mail-metadata")
                .url(downloadConfig.getInstance())
                .contentType("mail-metadata")
                .contentCount(Integer.toString(archiveDownloadResult.getMailCount()))
                .success(Integer.toString(archiveDownloadResult.getMailMetadataSuccess()))));

        LOGGER.info("{}", new LcpaLogMessage(lcpaLogMessageContext, new LcpaLogMessageData()
                .msg("Archive stats/mail-files")
                .url(downloadConfig.getInstance())
                .contentType("mail-files")
                .contentCount(Integer.toString(archiveDownloadResult.getMailAttachmentCount()))
                .success(Integer.toString(archiveDownloadResult.getMailAttachmentSuccess()))));

        LOGGER.info("{}", new LcpaLogMessage(lcpaLogMessageContext, new LcpaLogMessageData()
                .msg("Archive download stats/mail-files-size")
                .url(downloadConfig.getInstance())
                .contentType("mail-files-size")
                .contentCount(Long.toString(archiveDownloadResult.getTotalMailFileSizeMetaData()))
                .success(Long.toString(archiveDownloadResult.getTotalMailFileSizeDownloaded()))));

        // The file size is -1 when the database file is missing. The count sums the two
        // downloaders' own counters, not the fields of archiveDownloadResult.
        LOGGER.info("{}", new LcpaLogMessage(lcpaLogMessageContext, new LcpaLogMessageData()
                .msg("Archive download end")
                .destFolder(downloadConfig.getArchiveFilesPath())
                .url(downloadConfig.getInstance())
                .fSize(Long.toString(getDbFileSize(downloadConfig.getArchiveFilesPath())))
                .contentType("")
                .duration(Long.toString(System.currentTimeMillis() - start))
                .contentCount(Integer.toString(archiveDocumentDownloader.getDocCount() + archiveMailDownloader.getMailCount()))
                .sDate(Instant.ofEpochMilli(start).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))
                .fDate(Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))));

        // A partial download counts as complete whatever the thresholds say. Otherwise
        // isArchiveComplete decides. Both messages use progress 1 of 1.
        if (isArchiveComplete(downloadConfig) || downloadConfig.isPartialDownload()) {
            archiveDownloadResult.setArchiveComplete(true);
            archiveDownloadResult.setStatusMessage("Download complete!", 1, 1);
        } else {
            archiveDownloadResult.setStatusMessage("Download complete - Archive incomplete!", 1, 1);
        }

        // Clearing the flag last keeps a second createOrUpdateArchive call out until the result is
        // fully built.
        processing = false;

        return archiveDownloadResult;
    }


    /**
     * Returns the byte length of archive_db.h2.db inside the given folder, or -1 if it does not
     * exist. For example, "/data/arch" checks "/data/arch/archive_db.h2.db".
     */
    private long getDbFileSize(String appDestFolder) {
        long result = -1;
        File file = new File(appDestFolder + File.separator + "archive_db.h2.db");
        if (file.exists()) {
            result = file.length();
        }
        return result;
    }

    /**
     * Assumes the cause is a TransactionSystemException, which the caller checks first. It walks
     * the chain from the original exception and keeps the last message: for A("x") caused by
     * B("y"), it returns "y", or null if B has no message.
     */
    private String getExceptionMessage(DownloadClientException e) {
        Throwable t = ((TransactionSystemException) e.getCause()).getOriginalException();
        String uiMessage;
        // use the message of the innermost cause
        do {
            uiMessage = t.getMessage();
            t = t.getCause();
        } while (t != null);
        return uiMessage;
    }

    /**
     * Clears the flags, success counters, percentages and attempted/completed counters so one
     * run's numbers do not carry into the next. The API error list gets a new empty list.
     */
    private void resetArchiveDownloadResult() {
        processing = true;
        archiveDownloadResult.setUserError(false);
        archiveDownloadResult.setFatalError(false);
        archiveDownloadResult.setArchiveComplete(false);
        archiveDownloadResult.setDocMetadataSuccess(0);
        archiveDownloadResult.setMailMetadataSuccess(0);
        archiveDownloadResult.setDownloadStarted(false);
        archiveDownloadResult.setApiErrorsToReport(new LinkedList<>());
        archiveDownloadResult.setTotalArchivePercentage(0.0);

        archiveDownloadResult.setMailMetaDataAttempted(0L);
        archiveDownloadResult.setMailMetaDataCompleted(0L);
        archiveDownloadResult.setDocMetaDataAttempted(0L);
        archiveDownloadResult.setDocMetaDataCompleted(0L);
        archiveDownloadResult.setMailFileAttempted(0L);
        archiveDownloadResult.setMailFileCompleted(0L);
        archiveDownloadResult.setDocFileAttempted(0L);
        archiveDownloadResult.setDocFileCompleted(0L);
    }

    /**
     * Mails are downloaded first because their result can decide whether documents are needed.
     * Only UserActionRequiredException leaves this method; other checked exceptions are handled
     * inside it.
     */
    private void startComponentDownload(ArchiveDownloadConfiguration downloadConfig) throws UserActionRequiredException {
        boolean mailDownloaded = true;

        // New retry sets each run, so retries from an earlier run are not repeated.
        archiveDownloadResult.setRetryDocIds(new HashSet<>());
        archiveDownloadResult.setRetryMails(new HashSet<>());

        // start the processing by downloading mails
        if (downloadConfig.isDownloadMails()) {
            // A false return stops every component. The InterruptedException from stopping is
            // logged instead of propagated, and processing is already false by then.
            mailDownloaded = archiveMailDownloader.startMailDownload(mailDownloadClient, archiveDownloadResult);
            if (!mailDownloaded) {
                try {
                    stopArchiveProcessing();
                } catch (InterruptedException e) {
                    LOGGER.info("unable to stop archive processing", e);
                }
            }
        }

        // Download documents if requested, or if we have some doc ids attached to the downloaded mails
        if (processing && mailDownloaded && (downloadConfig.isDownloadDocuments() || (archiveDownloadResult.getDocIdsAttachedToMails() != null && !archiveDownloadResult.getDocIdsAttachedToMails().isEmpty()))) {
            // Documents run only if processing is still true and the mail step did not fail;
            // mailDownloaded stays true when mails were not requested. Documents must also be
            // requested, or some downloaded mail must carry doc ids. Example: mails requested and
            // successful, documents not requested, two attached doc ids, so documents are fetched.
            archiveDocumentDownloader.configure(
                    downloadConfig.getInstance(),
                    downloadConfig.getApiKey(),
                    downloadConfig.getProjectId(),
                    downloadConfig.getApiCallExtraParams(),
                    downloadConfig.getAuthenticationDetailsProvider(),
                    downloadConfig.getFromDate(),
                    downloadConfig.getToDate(),
                    downloadConfig.getDocBatchDownloadLimit(),
                    downloadConfig.getProxySettingsProvider());

            // The third argument is true when documents were not requested, meaning only the doc
            // ids attached to mails led here. The fourth passes the partial-download flag.
            archiveDocumentDownloader.startDocumentDownload(
                    documentDownloadClient,
                    archiveDownloadResult,
                    !downloadConfig.isDownloadDocuments(),
                    downloadConfig.isPartialDownload());
        }
    }

    /**
     * Does nothing unless a run is active, so repeated calls are harmless. The flag is cleared
     * before the components are told to stop, and indexing is stopped last.
     */
    public void stopArchiveProcessing() throws InterruptedException {
        if (processing) {
            LOGGER.info("stopArchiveDownload manager");
            processing = false;
            archiveDocumentDownloader.stopProcessing();
            archiveMailDownloader.stopProcessing();
            mailDownloadClient.stopProcessing();
            documentDownloadClient.stopProcessing();
            if( indexingClient != null) {
                indexingClient.indexingProcessStop();
            }
        }
    }

    /**
     * True when neither kind was requested. Each requested kind must be strictly above both its
     * metadata and file thresholds. The mail check runs only if the document check passed.
     */
    private boolean isArchiveComplete(ArchiveDownloadConfiguration downloadConfig) {
        boolean result = true;
        if (downloadConfig.isDownloadDocuments()) {
            result = archiveDownloadResult.getDocumentMetadataPercentage() > DownloadParams.DOCUMENT_METADATA_THRESHOLD && archiveDownloadResult.getDocumentFilePercentage() > DownloadParams.DOCUMENT_FILES_THRESHOLD;
        }
        if (result && downloadConfig.isDownloadMails()) {
            result = archiveDownloadResult.getMailMetadataPercentage() > DownloadParams.MAIL_METADATA_THRESHOLD && archiveDownloadResult.getMailFilePercentage() > DownloadParams.MAIL_FILES_THRESHOLD;
        }
        return result;
    }

    /**
     * Builds a new status DTO from the current result each time it is called.
     */
    public ArchiveDownloadStatusDto getDownloadStatus() {
        return new ArchiveDownloadStatusDto(archiveDownloadResult);
    }

    public boolean isArchiveProcessing() {
        return processing;
    }

    /**
     * Prefers the mail downloader's URL and falls back to the document downloader's, which may
     * itself be null.
     */
    public String getInstanceUrl() {
        if ((archiveMailDownloader != null) && (archiveMailDownloader.getInstanceUrl() != null)) {
            return archiveMailDownloader.getInstanceUrl();
        }
        return archiveDocumentDownloader.getInstanceUrl();
    }

    /**
     * Sets processing without starting a run. While it is set, createOrUpdateArchive returns null
     * and resetDownloadStatus does nothing.
     */
    public void disableUpdates() {
        processing = true;
    }

    /**
     * Clears processing without stopping anything. A later stopArchiveProcessing then does nothing
     * because the flag is already false.
     */
    public void enableUpdates() {
        processing = false;
    }

    /**
     * Replaces the result only while idle, so a running download keeps writing into the object it
     * started with.
     */
    public void resetDownloadStatus() {
        if (!processing) {
            archiveDownloadResult = new ArchiveDownloadResult();
        }
    }

    /**
     * Uses username and password only, with no token. Returns null on ApiException instead of
     * propagating it.
     */
    public ProjectType getProjectDetails(String projectId, String instance, String apiKey, String apiCallExtraParams, String username, String password, ProxySettingsProvider proxySettingsProvider) {
        UserService userService = new UserService();
        userService.configure(
                new AuthHttpHeadersProvider(
                        new AuthenticationDetailsProvider() {
                            @Override
                            public AuthenticationDetails getAuthenticationDetails() {
                                return new AuthenticationDetails(username, password);
                            }

                            public boolean reportAuthenticationProblem() {
                                return false;
                            }
                        },
                        apiKey),
                instance, apiCallExtraParams, proxySettingsProvider);

        try {
            return userService.getProjectDetails(projectId);
        } catch (ApiException e) {
            LOGGER.error("an error occured fetching project details", e);
            return null;
        }
    }

    /**
     * Same setup as getProjectDetails, but an ApiException reaches the caller.
     */
    public List<ProjectType> getProjects(String instance, String apiKey, String apiCallExtraParams, String username, String password, ProxySettingsProvider proxySettingsProvider) throws ApiException {
        UserService userService = new UserService();
        userService.configure(
                new AuthHttpHeadersProvider(
                        new AuthenticationDetailsProvider() {
                            @Override
                            public AuthenticationDetails getAuthenticationDetails() {
                                return new AuthenticationDetails(username, password);
                            }

                            public boolean reportAuthenticationProblem() {
                                return false;
                            }
                        },
                        apiKey),
                instance, apiCallExtraParams, proxySettingsProvider);

        return userService.getProjects();
    }

    /**
     * Passes an empty string for the extra API parameters. The instance URL is used both to
     * configure the service and as the argument to the check.
     */
    public boolean instanceCheck(String instance, String apiKey, String username, String password, ProxySettingsProvider proxySettingsProvider) {
        UserService userService = new UserService();
        userService.configure(
                new AuthHttpHeadersProvider(
                        new AuthenticationDetailsProvider() {
                            @Override
                            public AuthenticationDetails getAuthenticationDetails() {
                                return new AuthenticationDetails(username, password);
                            }

                            public boolean reportAuthenticationProblem() {
                                return false;
                            }
                        },
                        apiKey),
                instance, "", proxySettingsProvider);

        return userService.instanceCheck(instance);
    }
}
