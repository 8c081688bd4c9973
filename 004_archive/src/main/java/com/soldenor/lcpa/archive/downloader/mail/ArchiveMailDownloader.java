/*
 * Downloads a project's mails for an archive run in stages: field schemas, the mail list per box,
 * mail metadata and threads, project and organization logos, then attachment files. Progress,
 * counts and percentages are written into an ArchiveDownloadResult. startMailDownload drives the
 * run on the calling thread while a fixed pool runs per-mail tasks; the caller polls the futures
 * every few milliseconds, handles one finished task per pass and submits the next so the pool
 * stays busy. Data goes to a MailDownloadClient, which also reports what earlier runs stored so
 * those mails are skipped or only get their files fetched. configure must run first; counters, the
 * executor and the volatile stop flag live in fields shared by all helpers, and stopProcessing
 * resets them and shuts the pool down.
 */
package com.soldenor.lcpa.archive.downloader.mail;

import com.soldenor.lcpa.archive.DownloadExceptionHelper;
import com.soldenor.lcpa.archive.apiclient.ApiErrorMessage;
import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.archive.apiclient.MailService;
import com.soldenor.lcpa.archive.apiclient.ProxySettingsProvider;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;
import com.soldenor.lcpa.archive.converter.FieldTypeConverter;
import com.soldenor.lcpa.archive.converter.MailDataToMailConverter;
import com.soldenor.lcpa.archive.converter.MailThreadTypeConverter;
import com.soldenor.lcpa.archive.downloader.ArchiveDownloadResult;
import com.soldenor.lcpa.archive.downloader.AuthHttpHeadersProvider;
import com.soldenor.lcpa.archive.downloader.AuthenticationDetailsProvider;
import com.soldenor.lcpa.archive.downloader.DownloadParams;
import com.soldenor.lcpa.archive.exception.DownloadClientException;
import com.soldenor.lcpa.archive.message.LcpaLogMessage;
import com.soldenor.lcpa.archive.message.LcpaLogMessageContext;
import com.soldenor.lcpa.archive.message.LcpaLogMessageData;
import com.soldenor.lcpa.model.entity.info.RetryData;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;
import com.soldenor.lcpa.model.xml.LocalFileAttachmentType;
import com.soldenor.lcpa.model.xml.MailAttachmentType;
import com.soldenor.lcpa.model.xml.MailFormFieldType;
import com.soldenor.lcpa.model.xml.MailFormFieldsType;
import com.soldenor.lcpa.model.xml.MailSearchIntegrity;
import com.soldenor.lcpa.model.xml.MailSearchSchemaType;
import com.soldenor.lcpa.model.xml.MailSearchType;
import com.soldenor.lcpa.model.xml.MultiValueSchemaFieldType;
import com.soldenor.lcpa.model.xml.RecipientType;
import com.soldenor.lcpa.model.xml.RegisteredDocumentAttachmentType;
import com.soldenor.lcpa.model.xml.RestrictedFieldType;
import com.soldenor.lcpa.model.xml.SingleValueSchemaFieldType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance per lookup, so the per-run counters, stop
 * flag and executor held in fields belong to one download and are not shared between runs.
 */
@Component
@Scope("prototype")
public class ArchiveMailDownloader {
    private static final String STAGE_1_5_DOWNLOADING_MAIL_METADATA = "Stage 1/5: Downloading mail metadata";
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveMailDownloader.class);
    /**
     * Joins a fixed headline and the API error text in the status messages set on the download
     * result.
     */
    private static final String NSIS_MESSAGE_SEPARATOR = "(-=-)";
    private String instanceUrl;
    private String projectId;
    private LocalDateTime fromDate;
    private LocalDateTime toDate;
    /**
     * Read by every polling and retry loop; set by stopProcessing, possibly from another thread,
     * and by sleep when the thread is interrupted. Volatile so the loop running in
     * startMailDownload sees a change made elsewhere.
     */
    private volatile boolean stopProcessing;
    private String queryParams = "";
    /**
     * Counts finished metadata futures across both metadata batches of a run; compared against
     * mailCount minus the batch-limit remainder to end the metadata loop.
     */
    private int processedMailCount;

    private int processedAttachmentCount;
    /**
     * threadCount grows once per distinct thread id seen in a metadata batch, processedThreadCount
     * counts finished thread futures, and the thread stage runs until the two match.
     */
    private int threadCount;
    private int processedThreadCount;

    private AuthHttpHeadersProvider authHttpHeadersProvider = null;
    private ProxySettingsProvider proxySettingsProvider = null;

    /**
     * Number of mails whose metadata this run fetches: set from the mail list size, raised by
     * getAttachedMailsToDownload for each attached mail added, and reset to 0 by stopProcessing.
     */
    private int mailCount = 0;
    /**
     * Zero or less means no cap; a positive value limits how many listed mails are taken in one
     * run.
     */
    private int mailBatchDownloadLimit = 0;
    private static final String MESSAGE_PART_FALSE = "false";
    private static final int PERCENTAGE = 100;
    private static final long THREAD_SLEEP_LENGTH = 2; // ms
    /**
     * Base of the linear retry backoff: the wait after retry n lasts 5000 * n + 1 ms, so 5001 ms
     * after the first failure and 10001 ms after the second.
     */
    private static long THREAD_SLEEP_RETRY = 5000; // ms

    /**
     * Must run before startMailDownload; stores the connection data and date range and builds the
     * auth header provider from the given details and API key. A null apiCallExtraParams keeps
     * queryParams as an empty string, so the mail service never gets null.
     */
    public void configure(String instanceUrl, String apiKey, String projectId, String apiCallExtraParams,
                          AuthenticationDetailsProvider authenticationDetailsProvider,
                          LocalDateTime fromDate, LocalDateTime toDate, int mailBatchDownloadLimit, ProxySettingsProvider proxySettingsProvider) {
        authHttpHeadersProvider = new AuthHttpHeadersProvider(authenticationDetailsProvider, apiKey);
        this.proxySettingsProvider = proxySettingsProvider;
        this.instanceUrl = instanceUrl;
        this.projectId = projectId;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.mailBatchDownloadLimit = mailBatchDownloadLimit;

        if (apiCallExtraParams != null) {
            queryParams = apiCallExtraParams;
        }
    }


    /**
     * Ends a run: the counters are zeroed before the flag is raised and the pool shut down, so
     * getMailCount reads 0 afterwards. startMailDownload calls this itself at a normal end;
     * another thread may call it to abort, and every polling loop then exits on its next check.
     */
    public void stopProcessing() throws InterruptedException {
        processedMailCount = 0;
        processedAttachmentCount = 0;
        threadCount = 0;
        processedThreadCount = 0;
        mailCount = 0;
        stopProcessing = true;
        shutdownExecutor();
    }

    /**
     * shutdownNow interrupts running download tasks and drops queued ones; the wait is capped at
     * two seconds, and an interruption of the waiting thread propagates to the caller.
     */
    private void shutdownExecutor() throws InterruptedException {
        if (executor != null) {
            executor.shutdownNow();
            executor.awaitTermination(2, TimeUnit.SECONDS);
        }
    }

    /**
     * Returns false without submitting once a stop was requested. The downloader is created here
     * on the calling thread, because the receiver of a method reference is evaluated when the
     * reference is built; only downloadMailMetaData runs in the pool.
     */
    private boolean submitNewMetadataDownload(List<Future<MailDataDownloadResult>> futureList,
                                              MailSearchIntegrity mailIntegrity,
                                              MailService mailService) {
        if (stopProcessing) {
            return false;
        }
        return futureList.add(executor.submit(
                downloadHelper.createMailDataDownloader(new MailData(mailIntegrity, projectId), mailService)::downloadMailMetaData));
    }

    /**
     * Unlike the metadata variant, the lambda builds the downloader inside the pool task. The
     * thread id comes from the metadata result, where processMetaDataDownload copied it from the
     * mail metadata.
     */
    private boolean submitNewThreadDownload(List<Future<MailDataDownloadResult>> futureList,
                                            MailDataDownloadResult metaDataDownloadResult,
                                            MailService mailService) {
        if (stopProcessing) {
            return false;
        }
        return futureList.add(executor.submit(
                () -> downloadHelper.createMailDataDownloader(mailService, metaDataDownloadResult)
                        .downloadMailThreads(metaDataDownloadResult, metaDataDownloadResult.getMailData().getThreadId())));
    }
    /**
     * Injected collaborators: one converts downloaded mail data for the client, one supplies
     * context for log messages, one creates the mail service and per-mail downloaders.
     */
    @Autowired
    private MailDataToMailConverter mailDataToMailConverter;
    @Autowired
    private LcpaLogMessageContext msgContext;
    @Autowired
    private ArchiveMailDownloaderHelper downloadHelper;

    /**
     * Created fresh by each startMailDownload and shut down in its finally block; used by the
     * submit helpers and shutdownExecutor.
     */
    private ExecutorService executor;

    /**
     * Runs the whole mail download and returns false only when the custom field links or the mail
     * list cannot be fetched; any run that gets past those returns true, even when stopped early,
     * with details left in archiveDownloadResult. UserActionRequiredException and
     * DownloadClientException escape from the helper calls, and the finally block shuts the pool
     * down on every exit.
     */
    public boolean startMailDownload(MailDownloadClient mailDownloadClient,
                                     ArchiveDownloadResult archiveDownloadResult)
            throws UserActionRequiredException, DownloadClientException {
        long startDate = System.currentTimeMillis();
        archiveDownloadResult.setStatusMessage(STAGE_1_5_DOWNLOADING_MAIL_METADATA, 0, 0);
        LOGGER.info("{}", new LcpaLogMessage(
                msgContext, new LcpaLogMessageData().msg("Mail download start")
                .sDate(Instant.ofEpochMilli(startDate).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))));

        MailService mailService = downloadHelper.createMailService();
        mailService.configure(authHttpHeadersProvider, instanceUrl, queryParams, proxySettingsProvider==null?null:proxySettingsProvider);
        // The flag is cleared before the pool is built, so a stop requested during an earlier run
        // doesn't end this one at once.
        this.stopProcessing = false;
        // One fixed pool of DOWNLOAD_POOL_SIZE threads serves the metadata, thread and file tasks
        // in turn; the priming loops submit that many tasks at once.
        executor = Executors.newFixedThreadPool(DownloadParams.DOWNLOAD_POOL_SIZE);
        try {

        Map<String, List<String>> customFieldsLinks = null;

        boolean success = false;
        int retryCount = 0;
        String customLinksErrorMessage = "";
        // Retries up to getDownloadMaxRetry times with growing waits; each ApiException is passed
        // to checkUserActionRequiredException before it is logged and retried, and the last
        // message is kept for the status text.
        while (retryCount < DownloadParams.getDownloadMaxRetry() && !success) {
            try {
                customFieldsLinks = mailService.getCustomLinks(projectId);
                success = true;
            } catch (ApiException e) {
                customLinksErrorMessage = e.getMessage();
                DownloadExceptionHelper.checkUserActionRequiredException(e);
                LOGGER.error("{}", new LcpaLogMessage(msgContext, new LcpaLogMessageData("Unable to start mails download - unable to get mail creation schema", e)
                        .sDate(Instant.ofEpochMilli(startDate).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))
                        .fDate(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER))
                        .duration(Long.toString(System.currentTimeMillis() - startDate))
                        .success(MESSAGE_PART_FALSE)
                ));

                retryCount++;
                sleep("wait for retry", retryCount);
            }
        }

        // After all attempts fail the result is marked as a user error with the last API message;
        // the null check below then ends the run with false.
        if (!success) {
            LOGGER.error("Download stopped at mailService.getCustomLinks, " + customLinksErrorMessage);
            archiveDownloadResult.setUserError(true);
            archiveDownloadResult.setStatusMessage("Unable to start archive data download" + ArchiveMailDownloader.NSIS_MESSAGE_SEPARATOR + customLinksErrorMessage);
        }

        if (customFieldsLinks == null) {
            LOGGER.error("{}", new LcpaLogMessage(msgContext, new LcpaLogMessageData("Mail download stopping - unable to get mail form fields")
                    .sDate(Instant.ofEpochMilli(startDate).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))
                    .fDate(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER))
                    .duration(Long.toString(System.currentTimeMillis() - startDate))
                    .success(MESSAGE_PART_FALSE)
            ));

            return false;
        } else {
            archiveDownloadResult.setDownloadStarted(true);
        }

        // Each map key names a field type class and its values are passed to the schema calls;
        // only MAILFORMFIELD and RESTRICTEDFIELD entries fetch anything, other classes are marked
        // successful without a call.
        for (Map.Entry<String, List<String>> e : customFieldsLinks.entrySet()) {
            FieldTypeClass fieldTypeClass = FieldTypeClass.findByName(e.getKey());

            for (String value : e.getValue()) {
                // Retry state is reset per value, so each schema gets its own full set of
                // attempts; a stop request ends the attempts without a result.
                retryCount = 0;
                success = false;
                while (retryCount < DownloadParams.getDownloadMaxRetry() && !success && !stopProcessing) {
                    try {
                        if (fieldTypeClass == FieldTypeClass.MAILFORMFIELD) {
                            MailFormFieldsType mailFormFieldsSchema = mailService.getMailFormFieldsSchema(value);
                            // A response lacking the form field list is turned into an
                            // ApiException inside the try, so it is retried and reported like any
                            // other API failure.
                            if (mailFormFieldsSchema == null || mailFormFieldsSchema.getMailFormField() == null) {
                                throw new ApiException(new Exception("api gave v1 response for v2 request for mail form fileds"), value);
                            }
                            for (MailFormFieldType formFieldType : mailFormFieldsSchema.getMailFormField()) {
                                mailDownloadClient.mailFieldTypeReceived(
                                        new FieldTypeConverter().convertMailFormFieldType(formFieldType),
                                        FieldTypeClass.findByName(e.getKey()));
                            }
                        }
                        if (fieldTypeClass == FieldTypeClass.RESTRICTEDFIELD) {
                            for (RestrictedFieldType restrictedFieldType : mailService.getRestrictedFieldsSchema(value).getRestrictedField()) {
                                mailDownloadClient.mailFieldTypeReceived(
                                        new FieldTypeConverter().convertRestrictedFieldType(restrictedFieldType),
                                        FieldTypeClass.findByName(e.getKey()));
                            }
                        }
                        success = true;
                    } catch (ApiException ex) {
                        // The status is set on every failed attempt, so a value that succeeds on a
                        // later attempt still leaves the user-error flag and message set.
                        archiveDownloadResult.setUserError(true);
                        archiveDownloadResult.setStatusMessage("Unable to start archive data download" + ArchiveMailDownloader.NSIS_MESSAGE_SEPARATOR + ex.getMessage());
                        DownloadExceptionHelper.checkUserActionRequiredException(ex);
                        LOGGER.error("{}", new LcpaLogMessage(msgContext, new LcpaLogMessageData("Unable to get mail field schema", ex)
                                .sDate(Instant.ofEpochMilli(startDate).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))
                                .fDate(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER))
                                .duration(Long.toString(System.currentTimeMillis() - startDate))
                                .success(ArchiveMailDownloader.MESSAGE_PART_FALSE)
                        ));

                        retryCount++;
                        sleep("wait for retry", retryCount);
                    }
                }
            }
        }

        // Label fields from the search and creation schemas go to the client as MAIL_LABEL; unlike
        // the calls above, this step has no retry.
        List<FieldType> fieldNames = getMailSchemaFields(mailService);
        fieldNames.forEach(v -> mailDownloadClient.mailFieldTypeReceived(v, FieldTypeClass.MAIL_LABEL));

        // State the client kept from earlier runs: mails with stored metadata, mails whose files
        // are still missing, stored local attachment ids and mails queued for retry.
        Set<String> alreadyDownloadedMailIds = mailDownloadClient.getAlreadyDownloadedMetadataIds();
        Set<String> mailIdsWithoutFiles = mailDownloadClient.getMailIdsWithoutFiles();
        Set<String> downloadedLocalAttachments = mailDownloadClient.getDownloadedLocalAttachments();
        Set<RetryData> retryMails = mailDownloadClient.getRetryMetadataIds();

        archiveDownloadResult.setAlreadyDownloadedMailMetadata(alreadyDownloadedMailIds.size());
        archiveDownloadResult.setAlreadyDownloadedMailFiles(downloadedLocalAttachments.size());

        if (!alreadyDownloadedMailIds.isEmpty()) {
            LOGGER.info("{}", new LcpaLogMessage(msgContext, new LcpaLogMessageData("Skipping " + alreadyDownloadedMailIds.size() + " mails - already downloaded")));
        }
        long stageStart = System.currentTimeMillis();
        // The listing leaves out mails already stored; retry mails from earlier runs are then
        // appended unless they were stored since.
        List<MailSearchIntegrity> mailsList = getListMails(mailService, alreadyDownloadedMailIds);
        mailsList = addRetryMails(mailsList, retryMails, alreadyDownloadedMailIds);

        // Null comes from getListMails when a later result page of a box can't be fetched or a
        // page has no mail list; addRetryMails passes it through.
        if (mailsList == null) {
            //TODO handle error and finish type to control how lcpaclient reacts
            archiveDownloadResult.setUserError(true);
            archiveDownloadResult.setStatusMessage("Unable to start archive data download" + ArchiveMailDownloader.NSIS_MESSAGE_SEPARATOR + "Unable to get mail list");
            LOGGER.error("{}", new LcpaLogMessage(msgContext, new LcpaLogMessageData("Mail download stopping - unable to get mail list")
                    .sDate(Instant.ofEpochMilli(stageStart).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))
                    .fDate(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER))
                    .duration(Long.toString(System.currentTimeMillis() - stageStart))
                    .success(MESSAGE_PART_FALSE)
            ));

            return false;
        }

        List<MailDataDownloadResult> downloadResults = new LinkedList<>();

        // Holds how many listed mails the batch limit left out; the metadata loops subtract it
        // from mailCount to know when they are done.
        int mailCountLimitFactor = 0;
        mailCount = mailsList.size();
        // The total shown includes mails stored by earlier runs, while the attempted count covers
        // only this run's list.
        archiveDownloadResult.setMailCount(mailCount + archiveDownloadResult.getAlreadyDownloadedMailMetadata());
        archiveDownloadResult.setMailMetaDataAttempted(mailCount);
        LOGGER.info("{}", new LcpaLogMessage(msgContext, new LcpaLogMessageData().msg("Field types and last updated complete. Mail metadata download start.")));
        // mailToDownload receives the mails taken under the batch limit; threadToDownload is
        // filled by the metadata passes.
        List<MailSearchIntegrity> mailToDownload = new LinkedList<>();
        List<MailDataDownloadResult> threadToDownload = new LinkedList<>();
        archiveDownloadResult.setMailBatchDownloadLimitReached(false);
        // Example: a limit of 100 with 250 listed mails takes the first 100, and on the 101st
        // iteration sets the factor to 150 and flags the limit. With exactly 100 listed mails the
        // loop ends without breaking, so the factor stays 0 and the flag stays false.
        for (MailSearchIntegrity mailIntegrity : mailsList) {
            if (mailBatchDownloadLimit > 0 && mailBatchDownloadLimit <= mailToDownload.size()) {
                LOGGER.info("{}", new LcpaLogMessage(msgContext, new LcpaLogMessageData().msg("Applied mail batch download limit: "
                        + mailBatchDownloadLimit + " out of " + mailsList.size())));
                mailCountLimitFactor = mailsList.size() - mailBatchDownloadLimit;
                archiveDownloadResult.setMailBatchDownloadLimitReached(true);
                break;
            }
            mailToDownload.add(mailIntegrity);
        }

        // Every mail of this batch is queued for retry up front, with its boxes joined by commas
        // as the message; entries are removed once their metadata arrives, so anything left is
        // retried next run, where addRetryMails splits the boxes again.
        for (MailSearchIntegrity mail : mailToDownload) {
            RetryData rd = new RetryData();
            rd.setObjectId(mail.getMailId());
            rd.setObjectType("mail");
            rd.setMessage(String.join(",", mail.getBox()));
            archiveDownloadResult.getRetryMails().add(rd);
        }

        // First metadata pass over the listed mails; it fills downloadResults and threadToDownload
        // and records in the result which mails are attached to which.
        downloadMailMetadata(mailDownloadClient,
                archiveDownloadResult,
                mailService,
                downloadResults,
                mailCountLimitFactor,
                mailToDownload,
                threadToDownload);

        //looking for not visible ones and remove them from mail count
        int notVisible = 0;
        // Only first-pass results are scanned here. A mail with downloaded metadata counts as
        // completed and leaves the retry queue; for the others their API exceptions are kept for
        // the final error check.
        for (MailDataDownloadResult result : downloadResults) {
            if (result != null && !result.isVisible()) {
                notVisible++;
            }
            if (!result.isMetaDataDownloaded()) {
                archiveDownloadResult.getApiErrorsToReport().addAll(result.getApiExceptions());
            } else {
                archiveDownloadResult.setMailMetaDataCompleted(archiveDownloadResult.getMailMetaDataCompleted() + 1);
                archiveDownloadResult.getRetryMails().removeIf(obj -> obj.getObjectId().equals(result.getMailData().getMailId()));
            }
        }
        // Mails found as attachments of the first batch that are neither stored nor already in the
        // batch form a second batch; getAttachedMailsToDownload also raises mailCount, which
        // extends the loop target. Example: after 100 processed mails with 5 attached ones found,
        // the second pass runs until processedMailCount reaches 105.
        mailToDownload = getAttachedMailsToDownload(mailToDownload, archiveDownloadResult, alreadyDownloadedMailIds);
        archiveDownloadResult.setMailCount(archiveDownloadResult.getMailCount() + mailToDownload.size());
        archiveDownloadResult.setMailMetaDataAttempted(archiveDownloadResult.getMailCount());

        // The second pass shares downloadResults and threadToDownload with the first, so the
        // thread and file stages below cover attached mails too; its invisible mails aren't
        // counted into notVisible.
        downloadMailMetadata(mailDownloadClient,
                archiveDownloadResult,
                mailService,
                downloadResults,
                mailCountLimitFactor,
                mailToDownload,
                threadToDownload);

        // Invisible mails counted from the first pass are taken off the total shown to the user.
        archiveDownloadResult.setMailCount(archiveDownloadResult.getMailCount() - notVisible);

        // Fills the pool with up to DOWNLOAD_POOL_SIZE thread downloads; the iterator running out
        // ends the priming early, and downloadThreads keeps pulling from the same iterator.
        List<Future<MailDataDownloadResult>> futureThreadList = new LinkedList<>();
        Iterator<MailDataDownloadResult> threadToDownloadIterator = threadToDownload.iterator();
        for (int i = 0; i < DownloadParams.DOWNLOAD_POOL_SIZE; i++) {
            try {
                submitNewThreadDownload(futureThreadList, threadToDownloadIterator.next(), mailService);
            } catch (
                    NoSuchElementException e) {
                break;
            }
        }

        // Each pass handles at most one finished thread download, updates the combined
        // metadata-and-thread progress and sleeps, so the loop ends when every thread registered
        // by the metadata passes has been processed or a stop is requested.
        while (processedThreadCount < threadCount && !stopProcessing) {
            downloadThreads(futureThreadList,
                    mailDownloadClient,
                    threadToDownloadIterator,
                    mailService,
                    archiveDownloadResult);
            archiveDownloadResult.setStatusMessage(STAGE_1_5_DOWNLOADING_MAIL_METADATA,
                    (long) processedMailCount + processedThreadCount, (long) mailCount + threadCount);

            sleep("unable to sleep while getting mail metadata for project id");
        }
        // success ends false if any result is null, lacks metadata, or tried a thread download
        // that didn't complete; the mailThreadSuccess counter is incremented for each such result.
        success = true;
        // Runs after the metadata passes and the thread stage have handed their data to the
        // client.
        mailDownloadClient.linkMailData();
        // Organization ids of senders and recipients, collected in processMetaDataDownload; the
        // set drops duplicates so each logo is requested once.
        Set<String> organizationIds = new HashSet<>();
        for (MailDataDownloadResult result : downloadResults) {
            if (result != null) {
                organizationIds.addAll(result.getOrganizationIds());
            }
            if (result == null
                    || !result.isMetaDataDownloaded()
                    || (result.isTryMailThreadDownload()
                    && !result.isMailThreadsDownloaded())) {
                success = false;
                archiveDownloadResult.setMailThreadSuccess(archiveDownloadResult.getMailThreadSuccess() + 1);
            }
        }
        LOGGER.info("{}", new LcpaLogMessage(msgContext, new LcpaLogMessageData().msg("Mail metadata download done (Logos next)")
                .contentCount(Integer.toString(mailCount))
                .sDate(Instant.ofEpochMilli(stageStart).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))
                .fDate(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER))
                .duration(Long.toString(System.currentTimeMillis() - stageStart))
                .success(Boolean.toString(success))
        ));

        stageStart = System.currentTimeMillis();

        success = false;
        retryCount = 0;
        while (retryCount < THREAD_SLEEP_LENGTH && !success && !stopProcessing) {
            try {
                mailService.getLogo(projectId, mailDownloadClient, true);
                success = true;
            } catch (ApiException e) {
                DownloadExceptionHelper.checkUserActionRequiredException(e);
                LOGGER.error("{}", new LcpaLogMessage(msgContext, new LcpaLogMessageData("Unable to get project logo", e)
                        .sDate(Instant.ofEpochMilli(stageStart).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))
                        .fDate(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER))
                        .duration(Long.toString(System.currentTimeMillis() - stageStart))
                        .success(MESSAGE_PART_FALSE)
                ));
                // A missing logo won't appear on retry, so LOGO_NOT_FOUND ends the attempts at
                // once.
                if (e.getApiErrorMessage() != null && e.getApiErrorMessage().equals(ApiErrorMessage.LOGO_NOT_FOUND)) {
                    break;
                }
            }
            retryCount++;
            sleep("wait for retry", retryCount);
        }

        // For each organization the wait runs before each attempt, using the count before it is
        // incremented: 1 ms before the first attempt, 5001 ms before the second, 10001 ms before
        // the third.
        for (String id : organizationIds) {
            retryCount = 0;
            success = false;
            while (retryCount < DownloadParams.getDownloadMaxRetry() && !success && !stopProcessing) {
                sleep("wait for retry", retryCount++);
                try {
                    mailService.getLogo(id, mailDownloadClient, false);
                    success = true;
                } catch (ApiException ex) {
                    DownloadExceptionHelper.checkUserActionRequiredException(ex);
                    LOGGER.error("{}", new LcpaLogMessage(msgContext, new LcpaLogMessageData("Unable to get organization logo", ex)
                            .sDate(Instant.ofEpochMilli(stageStart).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))
                            .fDate(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER))
                            .duration(Long.toString(System.currentTimeMillis() - stageStart))
                            .success(ArchiveMailDownloader.MESSAGE_PART_FALSE)
                    ));
                    if (ex.getApiErrorMessage() != null && ex.getApiErrorMessage().equals(ApiErrorMessage.LOGO_NOT_FOUND)) {
                        break;
                    }
                }
            }
        }
        LOGGER.info("{}", new LcpaLogMessage(msgContext, new LcpaLogMessageData().msg("Logos download done. (Mail local attachments files download next)")
                .contentCount(Integer.toString(mailCount))
                .sDate(Instant.ofEpochMilli(stageStart).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))
                .fDate(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER))
                .duration(Long.toString(System.currentTimeMillis() - stageStart))
                .success(Boolean.toString(success))
        ));

        stageStart = System.currentTimeMillis();

        List<Future<MailDataDownloadResult>> futureFileList = new LinkedList<>();

        int mailAttachmentsToProcess = 0;

        // Mails whose metadata was stored earlier but whose files are missing get a file download
        // built from what the client kept: only the mail id and its local attachments' ids, names
        // and sizes.
        if (!stopProcessing) {
            for (String mailId : mailIdsWithoutFiles) {
                List<LocalFileAttachment> localFileAttachments = mailDownloadClient.getAttachmentIdAndFileSizeForMail(mailId);

                MailSearchIntegrity integrity = new MailSearchIntegrity();
                integrity.setMailId(mailId);
                MailData mailData = new MailData(integrity, this.projectId);
                List<LocalFileAttachmentType> localFileAttachmentTypes = new ArrayList<>();
                for (LocalFileAttachment localFileAttachment : localFileAttachments) {
                    LocalFileAttachmentType localType = new LocalFileAttachmentType();
                    localType.setAttachmentId(localFileAttachment.getAttachmentId());
                    localType.setFileName(localFileAttachment.getFileName());
                    localType.setFileSize(localFileAttachment.getFileSize());
                    localFileAttachmentTypes.add(localType);
                }
                mailData.setLocalFileAttachment(localFileAttachmentTypes);
                MailDataDownloadResult result = new MailDataDownloadResult();
                result.setMailData(mailData);
                String parentMailId = null;
                // Parent ids are known only for mails found as attachments during this run's
                // metadata passes; otherwise null is passed.
                if (archiveDownloadResult.getAttachedMailIds().containsKey(mailData.getMailId())) {
                    parentMailId = archiveDownloadResult.getAttachedMailIds().get(mailData.getMailId());
                }

                // Copied into an effectively final variable so the lambda can capture it.
                String finalParentMailId = parentMailId;
                futureFileList.add(executor.submit(() ->
                        downloadHelper.createMailDataDownloader(mailService, result)
                                .downloadMailFiles(result, mailDownloadClient, finalParentMailId)));
                // Counts submitted file tasks, one per mail rather than one per attachment.
                mailAttachmentsToProcess++;
            }
        }

        if (!stopProcessing) {

            for (MailDataDownloadResult result : downloadResults) {
                // A null entry means processing the metadata future failed; it is logged and
                // skipped.
                if (result == null) {
                    MailDataDownloadResult tempMessage = new MailDataDownloadResult();
                    tempMessage.getDownloadMessages().add("result of mail metadata download is null, look for error description in previous messages");
                    LOGGER.info("{}", tempMessage.toString(msgContext));
                    continue;
                }
                String parentMailId = null;
                if (archiveDownloadResult.getAttachedMailIds().containsKey(result.getMailData().getMailId())) {
                    parentMailId = archiveDownloadResult.getAttachedMailIds().get(result.getMailData().getMailId());
                }
                // Files are fetched only when metadata arrived and the client reported, through
                // mailMetaDataReceived, that it needs them; other results are logged when they had
                // API errors or needed more than one attempt.
                if (result.isMetaDataDownloaded() && result.isFilesDownloadNeeded()) {
                    String finalParentMailId = parentMailId;
                    futureFileList.add(executor.submit(() ->
                            downloadHelper.createMailDataDownloader(mailService, result)
                                    .downloadMailFiles(result, mailDownloadClient, finalParentMailId)));
                    mailAttachmentsToProcess++;
                } else if (!result.getApiExceptions().isEmpty() || result.getRetryCount() > 1) {
                    LOGGER.info("{}", result.toString(msgContext));
                }
            }
        }

        archiveDownloadResult.setMailFileAttempted(mailAttachmentsToProcess);
        LOGGER.info("{}", new LcpaLogMessage(msgContext, new LcpaLogMessageData().msg("Mail local attachments files done (Mail attachments download next)")
                .contentCount(Integer.toString(mailCount))
                .sDate(Instant.ofEpochMilli(stageStart).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))
                .fDate(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER))
                .duration(Long.toString(System.currentTimeMillis() - stageStart))
                .success(Boolean.toString(success))
        ));

        int totalNotVisibleAttachments = 0;
        // Each pass takes the first finished file future, reads its result and removes it after
        // the scan, so the list is never changed while being iterated.
        while (processedAttachmentCount < mailAttachmentsToProcess && !stopProcessing) {
            Future<MailDataDownloadResult> doneFuture = null;
            for (Future<MailDataDownloadResult> future : futureFileList) {
                if (!stopProcessing && future.isDone()) {
                    doneFuture = future;
                    processedAttachmentCount++;
                    try {
                        MailDataDownloadResult downloadResult = future.get();
                        // Results with errors or retries are logged; their API errors are kept for
                        // the final check only when the files were needed but not downloaded.
                        if (!downloadResult.getApiExceptions().isEmpty() || downloadResult.getRetryCount() > 1) {
                            LOGGER.info("{}", downloadResult.toString(msgContext));
                        }
                        if (downloadResult.isFilesDownloadNeeded() && !downloadResult.isFileDataDownloaded()) {

                            archiveDownloadResult.getApiErrorsToReport().addAll(downloadResult.getApiExceptions());
                        }
                        totalNotVisibleAttachments += downloadResult.getNotVisibleAttachmentCount();
                    } catch (InterruptedException e) {
                        LOGGER.error("Thread interrupted", e);
                        Thread.currentThread().interrupt();
                        DownloadExceptionHelper.checkUserActionRequiredException(e);
                        LOGGER.error("error processing mail attachments download!", e);
                    } catch (ExecutionException e) {
                        DownloadExceptionHelper.checkUserActionRequiredException(e);
                        LOGGER.error("error processing mail attachments download!", e);
                    }
                    break;
                }
            }
            if (doneFuture != null) {
                futureFileList.remove(doneFuture);
            }

            //if all processed but futureList is not empty increase total to avoid infinite loop
            if (processedAttachmentCount >= mailAttachmentsToProcess && !futureFileList.isEmpty()) {
                LOGGER.info("mailAttachmentsToProcess++");
                mailAttachmentsToProcess++;
            }
            // Progress here counts file tasks, not single attachments.
            archiveDownloadResult.setStatusMessage("Stage 2/5: Downloading mail attachments",
                    processedAttachmentCount, mailAttachmentsToProcess);

            sleep("unable to sleep while getting mail attachments for project id");
        }

        // Only logged; unfinished tasks are neither awaited nor counted as failures here, and
        // shutdownNow in stopProcessing or the finally block interrupts them.
        int mailAttachmentsNotDone = 0;
        for (Future<MailDataDownloadResult> future : futureFileList) {
            if (!stopProcessing && !future.isDone()) {
                mailAttachmentsNotDone++;
            }
        }
        LOGGER.info("MailAttachmentsNotDone: " + mailAttachmentsNotDone
                + " mailAttachmentsFutureFileList size: " + futureFileList.size());
        // Sums the file sizes recorded on this run's metadata results, skipping null entries.
        for (MailDataDownloadResult result : downloadResults) {
            if (result != null) {
                archiveDownloadResult.setTotalMailFileSizeMetaData(archiveDownloadResult.getTotalMailFileSizeMetaData() + result.getFileSizeByMetaData());
                archiveDownloadResult.setTotalMailFileSizeDownloaded(archiveDownloadResult.getTotalMailFileSizeDownloaded() + result.getFileSizeDownloaded());
            }
        }

        // Counts come from the client after the run, so the metadata figure includes mails stored
        // in earlier runs; the attachment count leaves out attachments reported as not visible.
        archiveDownloadResult.setMailMetadataSuccess(mailDownloadClient.getAlreadyDownloadedMetadataIds().size());
        archiveDownloadResult.setMailAttachmentCount(mailDownloadClient.getLocalAttachments().size() - totalNotVisibleAttachments);
        // Order matters: MailFileCompleted takes the success figure before the stored-file count
        // is added. The sum set next stands only if reading the client's downloaded set below
        // throws; otherwise that set's size replaces it.
        archiveDownloadResult.setMailFileCompleted(archiveDownloadResult.getMailAttachmentSuccess());
        archiveDownloadResult.setMailAttachmentSuccess(archiveDownloadResult.getMailAttachmentSuccess() + archiveDownloadResult.getAlreadyDownloadedMailFiles());
        LOGGER.debug("Mail attachment count = mail local attachments ({}) - Total not visible attachments ({})", mailDownloadClient.getLocalAttachments().size(), totalNotVisibleAttachments);
        LOGGER.debug("Mail attachment count = {}", archiveDownloadResult.getMailAttachmentCount());
        LOGGER.debug("Total downloaded local attachments: {}", mailDownloadClient.getDownloadedLocalAttachments().size());
        try {
            archiveDownloadResult.setMailAttachmentSuccess(mailDownloadClient.getDownloadedLocalAttachments().size());

            LOGGER.debug("Mail attachment success: {}", archiveDownloadResult.getMailAttachmentSuccess());
        } catch (RuntimeException e) {
            LOGGER.warn("Unable to read files downloaded", e);
        }

        // Example: 45 downloaded of 50 attachments gives 90.0; with no attachments the figure is
        // 100.
        if (archiveDownloadResult.getMailAttachmentCount() > 0) {
            archiveDownloadResult.setMailFilePercentage((double) archiveDownloadResult.getMailAttachmentSuccess() / archiveDownloadResult.getMailAttachmentCount() * PERCENTAGE);
        } else {
            archiveDownloadResult.setMailFilePercentage(PERCENTAGE);
        }

        // Below 100%, the percentage is still raised to 100 when every reported API error that
        // carries a message is one of the three entity-not-found or not-visible kinds; errors
        // without a message are left out of the count.
        if (archiveDownloadResult.getMailFilePercentage() < PERCENTAGE && archiveDownloadResult.getApiErrorsToReport() != null) {
            int otherThenEntityErrorCount = 0;
            for (ApiException exception : archiveDownloadResult.getApiErrorsToReport()) {
                if (exception.getApiErrorMessage() != null && !(exception.getApiErrorMessage().equals(ApiErrorMessage.ENTITY_NOT_FOUND)
                        || exception.getApiErrorMessage().equals(ApiErrorMessage.ENTITY_NOT_VISIBLE)
                        || exception.getApiErrorMessage().equals(ApiErrorMessage.ENTITY_NOT_FOUND_FOR_PROJECT))) {
                    otherThenEntityErrorCount++;
                }
            }
            if (otherThenEntityErrorCount == 0) {
                LOGGER.info("setting setMailFilePercentage to " + PERCENTAGE);
                archiveDownloadResult.setMailFilePercentage(PERCENTAGE);
            } else {
                LOGGER.info("found other then ENTITY_NOT_* type API messages");
            }
        }

        // Example: 90 stored of 100 total gives 90.0. Both figures include mails from earlier
        // runs; a zero total reports 100.
        if (archiveDownloadResult.getMailCount() > 0) {
            archiveDownloadResult.setMailMetadataPercentage(
                    (double) archiveDownloadResult.getMailMetadataSuccess() / archiveDownloadResult.getMailCount() * PERCENTAGE);
        } else {
            archiveDownloadResult.setMailMetadataPercentage(PERCENTAGE);
        }
        LOGGER.info("{}", new LcpaLogMessage(msgContext, new LcpaLogMessageData().msg("Mail download end")
                .contentCount(Integer.toString(mailCount))
                .sDate(Instant.ofEpochMilli(startDate).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))
                .fDate(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER))
                .duration(Long.toString(System.currentTimeMillis() - startDate))
        ));
        // Resets the counters and shuts the pool down; an interruption while waiting for the pool
        // is logged and the flag restored, and the run still returns true.
        try {
            stopProcessing();
        } catch (InterruptedException e) {
            LOGGER.debug("problem at the end of download process", e);
            Thread.currentThread().interrupt();
        }
        return true;
        } finally {
            // Covers the early returns and exceptions; on the normal path the pool was already
            // shut down by stopProcessing.
            if (executor != null) {
                executor.shutdownNow();
            }
        }
    }

    /**
     * Builds the second metadata batch from the child ids of getAttachedMailIds, the map of
     * attached mail to parent filled in processMetaDataDownload. A child is skipped when stored
     * before or present in justDownloaded, which holds the mails attempted, not only those that
     * succeeded. Each one added raises mailCount so the next downloadMailMetadata loop waits for
     * it; entries carry only the id, with no box set.
     */
    private List<MailSearchIntegrity> getAttachedMailsToDownload(List<MailSearchIntegrity> justDownloaded, ArchiveDownloadResult archiveDownloadResult, Set<String> alreadyDownloadedMailIds) {
        List<MailSearchIntegrity> result = new LinkedList<>();

        if (!archiveDownloadResult.getAttachedMailIds().isEmpty()) {
            for (String s : archiveDownloadResult.getAttachedMailIds().keySet()) {
                if (!alreadyDownloadedMailIds.contains(s)) {
                    boolean skip = false;
                    for (MailSearchIntegrity justDownloadedMail : justDownloaded) {
                        if (justDownloadedMail.getMailId().equals(s)) {
                            skip = true;
                            break;
                        }
                    }
                    if (!skip) {
                        MailSearchIntegrity attachedMail = new MailSearchIntegrity();
                        attachedMail.setMailId(s);
                        result.add(attachedMail);
                        mailCount++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs one metadata batch: primes the pool with up to DOWNLOAD_POOL_SIZE tasks, then polls,
     * each pass handling one finished future and submitting the next mail. The loop ends when the
     * run-wide processedMailCount reaches mailCount minus mailCountLimitFactor, so a second call
     * continues counting where the first stopped. Thread ids are deduplicated with a set local to
     * this call.
     */
    private void downloadMailMetadata(MailDownloadClient mailDownloadClient,
                                      ArchiveDownloadResult archiveDownloadResult,
                                      MailService mailService,
                                      List<MailDataDownloadResult> downloadResults,
                                      int mailCountLimitFactor,
                                      List<MailSearchIntegrity> mailToDownload,
                                      List<MailDataDownloadResult> threadToDownload)
            throws UserActionRequiredException {
        List<Future<MailDataDownloadResult>> futureList = new LinkedList<>();
        Set<String> downloadedThreadIds = new HashSet<>();

        Iterator<MailSearchIntegrity> metadataToDownloadIterator = mailToDownload.iterator();
        for (int i = 0; i < DownloadParams.DOWNLOAD_POOL_SIZE; i++) {
            try {
                submitNewMetadataDownload(futureList, metadataToDownloadIterator.next(), mailService);
            } catch (
                    NoSuchElementException e) {
                break;
            }
        }
        // Created on first use so loopMetaDataDownload can add document ids without a null check.
        if (archiveDownloadResult.getDocIdsAttachedToMails() == null) {
            archiveDownloadResult.setDocIdsAttachedToMails(new HashSet<>());
        }
        while (processedMailCount < (mailCount - mailCountLimitFactor) && !stopProcessing) {
            MailDataDownloadResult loopMetaDataDownload = loopMetaDataDownload(mailDownloadClient,
                    mailService,
                    futureList,
                    threadToDownload,
                    downloadedThreadIds,
                    archiveDownloadResult,
                    metadataToDownloadIterator);
            if (loopMetaDataDownload != null) {
                downloadResults.add(loopMetaDataDownload);
            }

            // Once the batch limit is reached the total uses the limit instead of the full listed
            // count, so the shown total matches what this run fetches.
            archiveDownloadResult.setStatusMessage(STAGE_1_5_DOWNLOADING_MAIL_METADATA,
                    (long) processedMailCount + processedThreadCount,
                    archiveDownloadResult.isMailBatchDownloadLimitReached() ? mailBatchDownloadLimit + threadCount : (long) mailCount + threadCount);
            sleep("unable to sleep while getting mail metadata for project id");
        }
    }

    /**
     * Null from the listing passes straight through. Retry entries rebuild a MailSearchIntegrity
     * from the stored id and the comma-joined box names; the list is then deduplicated with
     * distinct, which relies on MailSearchIntegrity's equals, and a new list is returned.
     */
    private List<MailSearchIntegrity> addRetryMails(List<MailSearchIntegrity> mailsList, Set<RetryData> retryMails, Set<String> alreadyDownloadedMailIds) {
        if (mailsList == null) {
            return mailsList;
        }
        for (RetryData mail : retryMails) {
            if (alreadyDownloadedMailIds.contains(mail.getObjectId())) {
                continue;
            }
            MailSearchIntegrity integrity = new MailSearchIntegrity();
            integrity.setMailId(mail.getObjectId());
            integrity.setBox(new HashSet<>(Arrays.asList(mail.getMessage().split(","))));
            mailsList.add(integrity);
        }
        return mailsList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Lists each of the three boxes page by page and merges them by mail id. Example: a mail found
     * in INBOX and again in SENTBOX keeps the first object, whose box set becomes both names. A
     * box whose first page fails or is empty is skipped, but a failure on a later page makes the
     * whole method return null. Mails in alreadyDownloadedMailIds never enter the map.
     */
    private List<MailSearchIntegrity> getListMails(MailService mailService, Set<String> alreadyDownloadedMailIds) throws UserActionRequiredException {

        Map<String, MailSearchIntegrity> allMailLists = new HashMap<>();
        String[] boxes = {"INBOX", "SENTBOX", "DRAFTBOX"};
        for (String box : boxes) {
            int retryCount = 0;
            int pageNumber = 1;
            MailSearchType mailSearch = getMailSearch(mailService, box, retryCount, pageNumber);
            if (mailSearch == null || mailSearch.getTotalResults() == 0) {
                continue;
            } else {
                List<MailSearchIntegrity> mailList = mailSearch.getSearchResults().getMails();
                if (mailSearch.getTotalPages() > 1) {
                    for (int j = pageNumber + 1; j <= mailSearch.getTotalPages(); j++) {

                        // Further pages append to the first page's list, which is then merged as
                        // one.
                        mailSearch = getMailSearch(mailService, box, retryCount, j);
                        if (mailSearch == null) {
                            return null;
                        }
                        mailList.addAll(mailSearch.getSearchResults().getMails());
                    }
                }

                if (mailList == null) {
                    return mailList;
                }
                for (MailSearchIntegrity newValue : mailList) {
                    MailSearchIntegrity mailSearchIntegrity = allMailLists.get(newValue.getMailId());
                    if (mailSearchIntegrity != null) {

                        mailSearchIntegrity.getBox().addAll(newValue.getBox());
                    }
                }
                for (MailSearchIntegrity val : mailList) {
                    if (!alreadyDownloadedMailIds.contains(val.getMailId())) {
                        if (!allMailLists.containsKey(val.getMailId())) {
                            allMailLists.put(val.getMailId(), val);
                        }
                    }
                }
            }
        }
        return new ArrayList<>(allMailLists.values());
    }

    /**
     * Returns null after every attempt fails. retryCount is the starting count, so callers passing
     * 0 get the full number of attempts; each failure waits 5000 * count + 1 ms before the next.
     */
    private MailSearchType getMailSearch(MailService mailService, String boxName, int retryCount, int pageNumber) throws UserActionRequiredException {
        MailSearchType mailSearch = null;
        boolean success = false;
        while (retryCount < DownloadParams.getDownloadMaxRetry() && !success) {
            try {
                mailSearch = getListMailsForBoxName(mailService, boxName, pageNumber);
                success = true;
            } catch (ApiException e1) {
                DownloadExceptionHelper.checkUserActionRequiredException(e1);
                LOGGER.error("{}", new LcpaLogMessage(msgContext, new LcpaLogMessageData("Unable to list mails", e1)
                        .success(MESSAGE_PART_FALSE)
                ));
                retryCount++;
                sleep("wait for retry", retryCount);
            }
        }
        return mailSearch;
    }

    /**
     * Fetches one page and tags each listed mail with the box name, creating the box set when
     * absent, so getListMails can merge boxes. A null response or a missing mail list is logged
     * and returned as is; a zero-result response is returned untagged.
     */
    private MailSearchType getListMailsForBoxName(MailService mailService, String boxName, int pageNumber) throws UserActionRequiredException {

        List<MailSearchIntegrity> mailList = null;

        MailSearchType mailSearch = downloadHelper.createMailDownloader(mailService)
                .downloadMailsList(projectId, boxName, fromDate, toDate, pageNumber);
        if (mailSearch != null) {
            if (mailSearch.getTotalResults() == 0) {
                return mailSearch;
            } else {
                mailList = mailSearch.getSearchResults().getMails();
            }
        }
        if (mailList == null) {
            LOGGER.error("{}", new LcpaLogMessage(msgContext, new LcpaLogMessageData("Unable to start mails download - unable to get mail-last-updated for " + boxName)
                    .success(MESSAGE_PART_FALSE)
            ));
        }
        for (MailSearchIntegrity mailSearchIntegrity : (mailList == null ? new LinkedList<MailSearchIntegrity>() : mailList)) {
            if (mailSearchIntegrity.getBox() == null) {
                mailSearchIntegrity.setBox(new HashSet<>());
            }
            mailSearchIntegrity.getBox().add(boxName);
        }
        return mailSearch;
    }


    /**
     * Handles one finished metadata future per call and returns its processed result, or null when
     * none is finished yet or processing failed. The next mail is submitted before the finished
     * future is removed, keeping the pool full; the iterator running out is ignored. A result
     * whose thread id is new to this batch registers one thread download and is marked to try it,
     * so a thread shared by several mails is fetched once.
     */
    private MailDataDownloadResult loopMetaDataDownload(MailDownloadClient mailDownloadClient,
                                                        MailService mailService,
                                                        List<Future<MailDataDownloadResult>> futureList,
                                                        List<MailDataDownloadResult> downloadThreadList,
                                                        Set<String> downloadedThreadIds,
                                                        ArchiveDownloadResult archiveDownloadResult,
                                                        Iterator<MailSearchIntegrity> metadataToDownloadIterator
    ) throws UserActionRequiredException, DownloadClientException {

        MailDataDownloadResult downloadResults = null;

        Future<MailDataDownloadResult> doneFuture = null;
        // The scan breaks right after choosing a future, so the list is changed only after
        // iteration ends.
        for (Future<MailDataDownloadResult> future : futureList) {
            if (!stopProcessing && future.isDone()) {
                processedMailCount++;
                doneFuture = future;
                break;
            }
        }
        if (doneFuture != null) {
            try {
                submitNewMetadataDownload(futureList,
                        metadataToDownloadIterator.next(),
                        mailService);
            } catch (NoSuchElementException ignore) {
            }
            futureList.remove(doneFuture);
            MailDataDownloadResult processMetaDataDownload = processMetaDataDownload(mailDownloadClient,
                    doneFuture, archiveDownloadResult);

            if (processMetaDataDownload != null
                    && processMetaDataDownload.getMailData().getThreadId() != null
                    && !downloadedThreadIds.contains(processMetaDataDownload.getMailData().getThreadId())) {
                threadCount++;
                archiveDownloadResult.setMailThreadCount(archiveDownloadResult.getMailThreadCount() + 1);
                downloadedThreadIds.add(processMetaDataDownload.getMailData().getThreadId());
                downloadThreadList.add(processMetaDataDownload);
                processMetaDataDownload.setTryMailThreadDownload(true);
            }
            if (processMetaDataDownload != null && !processMetaDataDownload.getAttachedDocIds().isEmpty()) {
                archiveDownloadResult.getDocIdsAttachedToMails().addAll(processMetaDataDownload.getAttachedDocIds());
            }
            downloadResults = processMetaDataDownload;
        }
        return downloadResults;
    }

    /**
     * Polling pause of THREAD_SLEEP_LENGTH ms.
     */
    private void sleep(String message) {
        sleep(message, THREAD_SLEEP_LENGTH);
    }

    /**
     * Retry wait that grows linearly: retryCount 0 gives 1 ms, 1 gives 5001 ms, 3 gives 15001 ms.
     */
    private void sleep(String message, int retryCount) {
        sleep(message, ArchiveMailDownloader.THREAD_SLEEP_RETRY * retryCount + 1);
    }

    /**
     * An interruption counts as a stop: it logs the message followed by the project id, sets
     * stopProcessing, shuts the pool down and restores the interrupt flag once, whether or not the
     * shutdown wait was itself interrupted.
     */
    private void sleep(String message, long ms) {
        try {
            Thread.currentThread().sleep(ms);
        } catch (InterruptedException e) {
            LOGGER.error(message + projectId, e);
            stopProcessing = true;
            boolean alreadyInterupted = false;
            try {
                shutdownExecutor();
            } catch (InterruptedException e1) {

                Thread.currentThread().interrupt();
                alreadyInterupted = true;
            }
            if (!alreadyInterupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Turns one finished metadata task into client data. For downloaded metadata it gathers sender
     * and recipient organization ids, passes the converted mail to the client and keeps its answer
     * as filesDownloadNeeded, copies the thread id, records attached documents and mails, then
     * keeps only the local file attachments and clears the metadata. The conversion must run
     * before the metadata is cleared. Any exception goes to checkUserActionRequiredException, is
     * logged, and yields null.
     */
    private MailDataDownloadResult processMetaDataDownload(MailDownloadClient mailDownloadClient,
                                                           Future<MailDataDownloadResult> future,
                                                           ArchiveDownloadResult archiveDownloadResult) throws UserActionRequiredException, DownloadClientException {

        try {
            MailDataDownloadResult downloadResult;
            downloadResult = future.get();

            if (mailDownloadClient != null && downloadResult.isMetaDataDownloaded()) {
                downloadResult.getOrganizationIds().add(
                        downloadResult.getMailData().getMailMetaData().getFromUserDetails().getOrganizationId());
                if (downloadResult.getMailData().getMailMetaData().getToUsers() != null
                        && downloadResult.getMailData().getMailMetaData().getToUsers().getRecipient() != null) {
                    for (RecipientType element : downloadResult.getMailData().getMailMetaData().getToUsers().getRecipient()) {
                        downloadResult.getOrganizationIds().add(element.getOrganizationId());
                    }
                }
                downloadResult.setFilesDownloadNeeded(mailDownloadClient.mailMetaDataReceived(
                        this.mailDataToMailConverter.convertMailData(downloadResult.getMailData()),
                        downloadResult));
                downloadResult.getMailData().setThreadId(downloadResult.getMailData().getMailMetaData().getThreadId());
                if (downloadResult.getMailData().getMailMetaData().getAttachments() != null
                        && downloadResult.getMailData().getMailMetaData().getAttachments().getRegisteredDocumentAttachment() != null) {
                    for (RegisteredDocumentAttachmentType docAttachment : downloadResult.getMailData().getMailMetaData().getAttachments().getRegisteredDocumentAttachment()) {
                        // A document attachment contributes its document id, or registeredAs when
                        // the id is missing; one with neither adds nothing.
                        if (docAttachment.getDocumentId() != null) {
                            downloadResult.getAttachedDocIds().add(docAttachment.getDocumentId());
                        } else if (docAttachment.getRegisteredAs() != null) {
                            downloadResult.getAttachedDocIds().add(docAttachment.getRegisteredAs());
                        }
                    }
                }

                if (downloadResult.getMailData().getMailMetaData().getAttachments() != null
                        && downloadResult.getMailData().getMailMetaData().getAttachments().getMailAttachment() != null) {
                    for (MailAttachmentType mailAttachment : downloadResult.getMailData().getMailMetaData().getAttachments().getMailAttachment()) {
                        if (mailAttachment.getMailId() != null) {
                            // Maps the attached mail's id to this mail's id; a later mail
                            // attaching the same one replaces the parent.
                            archiveDownloadResult.getAttachedMailIds().put(mailAttachment.getMailId(), downloadResult.getMailData().getMailId());
                        }
                    }
                }
                if (downloadResult.getMailData().getMailMetaData() != null) {
                    if (downloadResult.getMailData().getMailMetaData().getAttachments() != null) {
                        downloadResult.getMailData().setLocalFileAttachment(downloadResult.getMailData().getMailMetaData().getAttachments().getLocalFileAttachment());
                    }
                    downloadResult.getMailData().setMailMetaData(null);
                }
            } else if (downloadResult.isVisible()) {
                LOGGER.error("no download client set or metadata not downloaded for mail id: " + downloadResult.getMailData().getMailId());
            }
            return downloadResult;
        } catch (Exception e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            LOGGER.error("error processing metadata download!", e);
            return null;
        }
    }

    /**
     * Handles at most one finished thread task per call: counts it, submits the next queued
     * thread, then processes the finished one, so the pool stays busy while processing runs. It
     * also sleeps, so each pass of the caller's loop pauses twice.
     */
    private void downloadThreads(List<Future<MailDataDownloadResult>> futureThreadList,
                                 MailDownloadClient mailDownloadClient,
                                 Iterator<MailDataDownloadResult> threadToDownloadIterator,
                                 MailService mailService,
                                 ArchiveDownloadResult archiveDownloadResult) throws UserActionRequiredException, DownloadClientException {
        Future<MailDataDownloadResult> doneFileDataFuture = null;
        for (Future<MailDataDownloadResult> fileDataFuture : futureThreadList) {
            if (!stopProcessing && fileDataFuture.isDone()) {
                doneFileDataFuture = fileDataFuture;
                break;
            }
        }
        if (doneFileDataFuture != null) {
            processedThreadCount++;
            futureThreadList.remove(doneFileDataFuture);
            try {
                submitNewThreadDownload(futureThreadList,
                        threadToDownloadIterator.next(),
                        mailService);
            } catch (
                    NoSuchElementException e) {
            }
            processThreadDownload(doneFileDataFuture,
                    mailDownloadClient, archiveDownloadResult);
        }
        sleep("unable to sleep while getting mail threads for project id");
    }

    /**
     * Forwards a downloaded thread to the client after conversion; for one not downloaded its API
     * exceptions join the errors checked at the end. Exceptions from the future are checked for
     * user action and logged.
     */
    private void processThreadDownload(Future<MailDataDownloadResult> fileDataFuture,
                                       MailDownloadClient mailDownloadClient,
                                       ArchiveDownloadResult archiveDownloadResult) throws UserActionRequiredException, DownloadClientException {
        MailDataDownloadResult downloadResult;
        try {
            downloadResult = fileDataFuture.get();
            if (mailDownloadClient != null && downloadResult.isMailThreadsDownloaded()) {
                mailDownloadClient.mailThreadReceived(
                        new MailThreadTypeConverter().convertMailThreadType(downloadResult.getMailData().getMailThread()));
            }
            if (!downloadResult.isMailThreadsDownloaded()) {
                archiveDownloadResult.getApiErrorsToReport().addAll(downloadResult.getApiExceptions());
            }
        } catch (Exception e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            LOGGER.error("error downloading threads" + this.projectId, e);
        }
    }


    /**
     * Reads the field shared with the running download; stopProcessing zeroes it at the end of a
     * run.
     */
    public int getMailCount() {
        return mailCount;
    }

    /**
     * Combines the search and creation schemas without removing duplicates between them; list
     * items of other classes are ignored. Each single- or multi-value field becomes a FieldType
     * whose type is the field name and whose label is the modified name when that has non-blank
     * text, else the field name. Any ApiException, from either call, is rethrown as
     * UserActionRequiredException without retry.
     */
    public List<FieldType> getMailSchemaFields(MailService mailService) throws UserActionRequiredException {
        List<FieldType> result = new LinkedList<>();
        try {
            List<Object> fields = new LinkedList<>();
            MailSearchSchemaType mailSearchSchemaFields = mailService.getMailSearchSchemaFields(projectId);
            MailSearchSchemaType mailCreationSchemaFields = mailService.getMailCreationSchemaFields(projectId);

            if (mailSearchSchemaFields != null && mailSearchSchemaFields.getMultiValueSchemaFieldAndSingleValueSchemaField() != null) {
                fields.addAll(mailSearchSchemaFields.getMultiValueSchemaFieldAndSingleValueSchemaField());
            }

            if (mailCreationSchemaFields != null && mailCreationSchemaFields.getMultiValueSchemaFieldAndSingleValueSchemaField() != null) {
                fields.addAll(mailCreationSchemaFields.getMultiValueSchemaFieldAndSingleValueSchemaField());
            }
            for (Object obj : fields) {
                if (obj instanceof SingleValueSchemaFieldType) {
                    SingleValueSchemaFieldType svsft = (SingleValueSchemaFieldType) obj;
                    result.add(createFieldType(
                            svsft.getIdentifier(),
                            svsft.getFieldName(),
                            svsft.getModifiedFieldName() != null && !svsft.getModifiedFieldName().trim().isEmpty()
                                    ? svsft.getModifiedFieldName()
                                    : svsft.getFieldName()));
                } else if (obj instanceof MultiValueSchemaFieldType) {
                    MultiValueSchemaFieldType mvsft = (MultiValueSchemaFieldType) obj;
                    result.add(createFieldType(
                            mvsft.getIdentifier(),
                            mvsft.getFieldName(),
                            mvsft.getModifiedFieldName() != null && !mvsft.getModifiedFieldName().trim().isEmpty()
                                    ? mvsft.getModifiedFieldName()
                                    : mvsft.getFieldName()));
                }
            }
            return result;
        } catch (ApiException e) {
            throw new UserActionRequiredException(e);
        }
    }

    /**
     * The label argument is stored as the type and customLabel as the label.
     */
    private FieldType createFieldType(String identifier, String label, String customLabel) {
        FieldType ft = new FieldType();
        ft.setIdentifier(identifier);
        ft.setLabel(customLabel);
        ft.setType(label);
        return ft;
    }

    public String getInstanceUrl() {
        return instanceUrl;
    }
}
