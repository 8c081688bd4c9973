/*
 * Downloads one project's package archive through a PackageService and hands each item to a
 * PackageDownloadClient, while recording counts, status messages and percentages in an
 * ArchiveDownloadResult. configure must run first: it stores the connection settings and the date
 * window that startPackageDownload reads. startPackageDownload saves mail groups, package types
 * and project fields, then builds the package list from paged change events plus transmitted
 * packages missing from those events. It then downloads metadata on a five-thread pool in two
 * passes and starts one file-download task per package id the client reports as lacking files.
 * Most steps share packageList, packageEvents, transmittedPackageList and the progress counters,
 * and the polling loops end early once the volatile stopProcessing flag is set.
 */
package com.soldenor.lcpa.archive.downloader.packages;

import com.soldenor.lcpa.archive.DownloadExceptionHelper;
import com.soldenor.lcpa.archive.apiclient.ApiErrorMessage;
import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.archive.apiclient.PackageService;
import com.soldenor.lcpa.archive.apiclient.ProxySettingsProvider;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;
import com.soldenor.lcpa.archive.converter.FieldTypeConverter;
import com.soldenor.lcpa.archive.converter.PackageDataToPackageConverter;
import com.soldenor.lcpa.archive.downloader.ArchiveDownloadResult;
import com.soldenor.lcpa.archive.downloader.AuthHttpHeadersProvider;
import com.soldenor.lcpa.archive.downloader.AuthenticationDetailsProvider;
import com.soldenor.lcpa.archive.downloader.DownloadParams;
import com.soldenor.lcpa.archive.exception.DownloadClientException;
import com.soldenor.lcpa.archive.message.LcpaLogMessage;
import com.soldenor.lcpa.archive.message.LcpaLogMessageContext;
import com.soldenor.lcpa.archive.message.LcpaLogMessageData;
import com.soldenor.lcpa.model.dto.PackageChangeDto;
import com.soldenor.lcpa.model.dto.PackageContent;
import com.soldenor.lcpa.model.dto.PackageDocument;
import com.soldenor.lcpa.model.dto.PackageEventContent;
import com.soldenor.lcpa.model.dto.PackageFileAttachmentDto;
import com.soldenor.lcpa.model.dto.PackageLocalFileAttachment;
import com.soldenor.lcpa.model.dto.PackageMail;
import com.soldenor.lcpa.model.dto.PackageProjectFieldContent;
import com.soldenor.lcpa.model.dto.PackageProjectFieldType;
import com.soldenor.lcpa.model.dto.PackageTransmittalContent;
import com.soldenor.lcpa.model.dto.PackageTypeDto;
import com.soldenor.lcpa.model.dto.PackageVersionContent;
import com.soldenor.lcpa.model.dto.Packages;
import com.soldenor.lcpa.model.dto.mailgroup.MailGroup;
import com.soldenor.lcpa.model.dto.mailgroup.MailGroupDto;
import com.soldenor.lcpa.model.dto.mailgroup.MailGroupUser;
import com.soldenor.lcpa.model.entity.lcpa.PackageFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.PackageType;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;
import com.soldenor.lcpa.model.xml.PackageUserType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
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
 * Prototype scope gives each injection point its own instance, so the per-run fields below belong
 * to the run that calls configure and startPackageDownload on it.
 */
@Component
@Scope("prototype")
public class ArchivePackageDownloader {

    /**
     * Status text shown while metadata is fetched; downloadMetadata sends it again with the
     * running count after each loop pass.
     */
    private static final String STAGE_1_7_DOWNLOADING_PACKAGE_METADATA = "Stage 1/9: Downloading Package metadata";
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchivePackageDownloader.class);
    /**
     * Multiplier that turns a success ratio into a percentage, and also the value stored when a
     * percentage has nothing to divide by.
     */
    private static final int PERCENTAGE = 100;
    /**
     * Separates the message key from the detailed message in status messages.
     */
    private static final String NSIS_MESSAGE_SEPARATOR = "(-=-)";
    /**
     * Stays null until configure builds it; startPackageDownload passes it to the PackageService
     * it creates.
     */
    private AuthHttpHeadersProvider authHttpHeadersProvider = null;
    private ProxySettingsProvider proxySettingsProvider = null;
    @Autowired
    PackageDataToPackageConverter packageDataToPackageConverter;
    @Autowired
    private ArchivePackageDownloaderHelper downloadHelper;
    @Autowired
    private LcpaLogMessageContext msgContext;
    /**
     * A new pool of five threads is created by each startPackageDownload call and shut down in its
     * finally block, or earlier by shutdownExecutor.
     */
    private ExecutorService executor;

    private String instanceUrl;
    private String projectId;
    private LocalDateTime fromDate;
    private LocalDateTime toDate;
    /**
     * Volatile because stopProcessing() can set it while a run is polling its futures. sleep also
     * sets it when interrupted, and submitNewMetadataDownload and both polling loops read it.
     */
    private volatile boolean stopProcessing;
    /**
     * Starts as packageList's size and grows by one for each package getParentPackageIdsToDownload
     * adds. downloadMetadata subtracts the batch-limit factor from it to get its loop bound.
     * stopProcessing() resets it to zero.
     */
    private int packageCount = 0;
    /**
     * Counts distinct parent ids first seen in a metadata pass; the matching total is also added
     * to the result's parent package count.
     */
    private int parentPackageCount;
    /**
     * Counts metadata futures taken from the list. It is not reset between the two
     * downloadMetadata passes, so the second pass's bound includes the first pass's count.
     */
    private int processedPackageCount;
    /**
     * A value of zero or less means no limit; a positive value caps how many listed packages the
     * first metadata pass requests.
     */
    private int packageBatchDownloadLimit = 0;
    /**
     * Counts file-download futures consumed by the attachment polling loop. stopProcessing()
     * resets it to zero.
     */
    private int processedAttachmentCount;

    @Autowired
    private LcpaLogMessageContext lcpaLogMessageContext;

    /**
     * Used as milliseconds by sleep(String), so each pass of the attachment loop adds a 2 ms
     * pause. shutdownExecutor uses it as seconds when waiting for termination.
     */
    private static final long THREAD_SLEEP_LENGTH = 2;

    /**
     * Base delay for retry backoff: sleep(message, retryCount) waits this times retryCount plus
     * one millisecond, so retry 1 waits 5001 ms and retry 2 waits 10001 ms.
     */
    private static long THREAD_SLEEP_RETRY = 5 * 1000L;

    /**
     * Extra query parameters for every API call; configure replaces them only when it receives a
     * non-null value.
     */
    private String queryParams = "";

    /**
     * Value written to the success field of failure log messages.
     */
    private static final String MESSAGE_PART_FALSE = "false";

    /**
     * Set by getPackageList and null when the event list could not be read. It is extended with
     * transmitted packages the event API lacked. processMetaDataDownload reads it to copy each
     * package's transmitted flag.
     */
    private List<PackageContent> packageList = null;

    /**
     * Every event from every fetched page of the change-event API, refilled on each getPackageList
     * call. Metadata downloads filter it by package id, ignoring case.
     */
    private List<PackageEventContent> packageEvents = null;

    /**
     * Every page of the transmitted-package API, or null when the first page is empty or any page
     * fails. It is handed to each PackageData and to the converter.
     */
    private List<PackageContent> transmittedPackageList = null;

    /**
     * Configure the downloader ready for a project download.
     *
     * @param instanceUrl               instance url
     * @param apiKey                    project api key
     * @param projectId                 project id
     * @param apiCallExtraParams        extra query params for the API calls
     * @param fromDate                  date to be used to download packages changed since this
     * @param toDate                    date to be used to download packages changed upto this
     * @param packageBatchDownloadLimit limit the number of packages requested for batch download
     */
    public void configure(String instanceUrl, String apiKey, String projectId, String apiCallExtraParams,
                          AuthenticationDetailsProvider authenticationDetailsProvider, LocalDateTime fromDate,
                          LocalDateTime toDate, int packageBatchDownloadLimit,
                          ProxySettingsProvider proxySettingsProvider) {

        // A new header provider is built from the authentication details and API key on every
        // configure call, replacing the old one.
        this.authHttpHeadersProvider = new AuthHttpHeadersProvider(authenticationDetailsProvider, apiKey);
        this.proxySettingsProvider = proxySettingsProvider;
        this.instanceUrl = instanceUrl;
        this.projectId = projectId;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.packageBatchDownloadLimit = packageBatchDownloadLimit;
        // A null argument keeps the previous queryParams rather than clearing them.
        if (apiCallExtraParams != null) {
            this.queryParams = apiCallExtraParams;
        }
    }

    /**
     * Returns false without submitting once stopProcessing is set; otherwise it returns the
     * List.add result. The task receives only the events whose package id matches this package,
     * ignoring case, so packageEvents must already be filled by getPackageList. The executor must
     * already exist, because the downloader's downloadPackageMetaData method is what runs on the
     * pool.
     */
    private boolean submitNewMetadataDownload(List<Future<PackageDataDownloadResult>> futureList,
            PackageContent packageContent,
            PackageService packageService, PackageDownloadClient packageDownloadClient) {
        if (stopProcessing) {
            return false;
        } else {
            List<PackageEventContent> packageEventForPackageId =
                    packageEvents.stream().filter(x -> x.getPackageId().equalsIgnoreCase(packageContent.getPackageId()))
                            .collect(Collectors.toList());
            return futureList.add(executor.submit(downloadHelper.createPackageDataDownloader(
                    new PackageData(packageContent, projectId, packageEventForPackageId, transmittedPackageList),
                    packageService, packageDownloadClient)::downloadPackageMetaData));
        }
    }

    /**
     * Start package download.
     * @param packageDownloadClient   Package download client interface implementation
     * @return Package download status - true if package meta data & files processing is complete
     */
    public boolean startPackageDownload(PackageDownloadClient packageDownloadClient, ArchiveDownloadResult archiveDownloadResult)
            throws UserActionRequiredException, DownloadClientException {

        // The run's start time, used for the start and end log timestamps and the total duration
        // logged at the end.
        long startDate = System.currentTimeMillis();

        // Resets the shown progress to 0 of 0 before any API call, so a stale status from an
        // earlier run is not shown.
        archiveDownloadResult.setStatusMessage(STAGE_1_7_DOWNLOADING_PACKAGE_METADATA, 0, 0);

        LOGGER.info("{}", new LcpaLogMessage(msgContext,
                new LcpaLogMessageData().msg("Package download start").sDate(Instant.ofEpochMilli(startDate).atZone(ZoneOffset.UTC)
                        .format(DownloadParams.MESSAGE_DATE_FORMATTER))));

        // A fresh PackageService per run, configured with the settings stored by configure; the
        // proxy provider is passed as null when configure received none.
        PackageService packageService = downloadHelper.createPackageService();
        packageService.configure(this.authHttpHeadersProvider, this.instanceUrl, this.queryParams,
                        this.proxySettingsProvider == null ? null : this.proxySettingsProvider);
        // Clears a stop left by an earlier run before the five-thread pool is created. The pool
        // size matches the five tasks downloadMetadata submits up front.
        this.stopProcessing = false;
        this.executor = Executors.newFixedThreadPool(5);
        // The finally block below shuts the pool down on every exit, including the early false
        // return and exceptions thrown by API or client calls.
        try {
        boolean success = false;
        int retryCount = 0;
        boolean isDateReset = false;
        // isDateReset is true only when fromDate is exactly midnight on 1900-01-01.
        if (this.fromDate != null) {
            isDateReset = this.fromDate
                    .isEqual(LocalDate.parse("1900-01-01", DateTimeFormatter.ofPattern("yyyy-MM-dd")).atStartOfDay());
        }
        downloadMailGroups(packageService, packageDownloadClient);
        // Each row holds a package id at index 0 and, when present, a LocalDateTime at index 1, as
        // setPackageId reads them. The row count and the client's downloaded attachment set size
        // become the result's already-downloaded counters.
        List<Object[]> alreadyDownloadedPackageIds = packageDownloadClient.getAlreadyDownloadedMetadataIds();
        Set<String> downloadedLocalAttachments = packageDownloadClient.getDownloadedLocalAttachments();
        archiveDownloadResult.setAlreadyDownloadedPackageMetadata(alreadyDownloadedPackageIds.size());
        archiveDownloadResult.setAlreadyDownloadedPackageFiles(downloadedLocalAttachments.size());


        if (!alreadyDownloadedPackageIds.isEmpty()) {
            LOGGER.info("{}", new LcpaLogMessage(this.msgContext, new LcpaLogMessageData(
                    "Skipping " + alreadyDownloadedPackageIds.size() + " Packages - already downloaded")));
        }

        // Start of the list and metadata stage; its durations and start dates in later logs are
        // measured from here.
        long stageStart = System.currentTimeMillis();
        // An ApiException from the package-type fetch is wrapped unchecked and leaves this method;
        // the finally block still shuts the pool down.
        try {
            getPackageTypes(packageService, packageDownloadClient);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
        downloadMailGroups(packageService, packageDownloadClient);
        // Returns null when the first event page is missing or has size zero, or when any later
        // page fails. It also refills packageEvents as a side effect.
        packageList = getPackageList(packageService, packageDownloadClient);
        // Getting the list of the transmitted packages
        transmittedPackageList = getTransmittedPackagesList(packageService);

        // Changes a JVM-wide system property, so every later reader in the process sees 12 instead
        // of 0.
        String apibufferhours = System.getProperty("app.apibufferHours");
        if (apibufferhours != null && apibufferhours.equals("0")) {
            LOGGER.error("resetting apibufferhours after username change update");
            System.setProperty("app.apibufferHours", "12");
        }

        // Mail groups and package types have already been saved when this early exit runs. The
        // status text joins a short message and a detail with the separator.
        if (packageList == null) {
            archiveDownloadResult.setUserError(true);
            archiveDownloadResult.setStatusMessage(
                    "Unable to start archive data download" + NSIS_MESSAGE_SEPARATOR + "Unable to get package list");
            LOGGER.error("{}", new LcpaLogMessage(msgContext,
                    new LcpaLogMessageData("Package download stopping - unable to get package list").sDate(Instant.ofEpochMilli(stageStart)
                            .atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER)).fDate(LocalDateTime
                            .now().format(DownloadParams.MESSAGE_DATE_FORMATTER))
                            .duration(Long.toString(System.currentTimeMillis() - stageStart)).success(MESSAGE_PART_FALSE)));
            return false;
        }

        // Picks transmitted packages that the event-based list lacks. A package qualifies when its
        // hyperlink ends with no "=" + listed package id and its creation time, read as UTC, lies
        // strictly between fromDate and toDate. A null date or null creation time leaves the
        // package out.
        List<PackageContent> missingPackageFromEventsApi = transmittedPackageList == null ? new ArrayList<>() : transmittedPackageList.stream()
                .filter(transmittedPackage -> packageList.stream().noneMatch(listedPackage ->
                        transmittedPackage.getHyperlink() != null && listedPackage.getPackageId() != null &&
                                transmittedPackage.getHyperlink().endsWith("=" + listedPackage.getPackageId())))
                .filter(transmittedPackage -> transmittedPackage.getCreationTime() != null && fromDate != null &&
                        fromDate.isBefore(LocalDateTime.ofInstant(transmittedPackage.getCreationTime().toGregorianCalendar().toInstant(), ZoneOffset.UTC)) && toDate != null &&
                        toDate.isAfter(LocalDateTime.ofInstant(transmittedPackage.getCreationTime().toGregorianCalendar().toInstant(), ZoneOffset.UTC)))
                .collect(Collectors.toList());

        // Logs how many transmitted packages the filter above selected.
        LOGGER.info("Found " + missingPackageFromEventsApi.size() + " missing in Package Event API");
        for (PackageContent packageContent : missingPackageFromEventsApi) {

            // Only text after the exact, case-sensitive marker "&packageid=" becomes the id. For a
            // hyperlink ending "?a=1&packageid=XYZ" the split gives two parts and the id is XYZ. A
            // hyperlink without the marker gives one part, so that package is not added.
            String[] packageId = packageContent.getHyperlink().split("&packageid=");
            if (packageId.length > 1) {
                packageContent.setPackageId(packageId[1]);
                packageList.add(packageContent);
            }
        }

        // Failing to read project fields only prints the stack trace; the run continues without
        // them.
        try {
                PackageProjectFieldType packageProjectFieldType = packageService.getProjectFields(projectId);
                saveProjectField(packageDownloadClient, packageProjectFieldType);
        } catch (ApiException e) {
            e.printStackTrace();
        }

        LOGGER.info("{}", new LcpaLogMessage(this.msgContext, new LcpaLogMessageData().msg("Package project field download completed.")));
        // Collects every non-null metadata result from both passes; later used for the not-visible
        // adjustment and the completed-metadata count.
        List<PackageDataDownloadResult> downloadResults = new LinkedList<>();
        // Number of listed packages left out by the batch limit; downloadMetadata subtracts it
        // from packageCount to get its stopping point.
        int packageCountLimitFactor = 0;
        // Counted after the transmitted-only packages were appended, so they are included.
        packageCount = packageList.size();
        // The total shown to the user adds the metadata already stored locally. It is later raised
        // by the second-pass packages and lowered by results that are not visible.
        archiveDownloadResult.setPackageCount(packageCount + archiveDownloadResult.getAlreadyDownloadedPackageMetadata());
        archiveDownloadResult.setPackageMetaDataAttempted((long) packageCount);
        LOGGER.info(
                "{}", new LcpaLogMessage(this.msgContext, new LcpaLogMessageData().msg("Package metadata download start.")));
        // Apply package download limit
        List<PackageContent> packageToDownload = new LinkedList<>();
        archiveDownloadResult.setPackageBatchDownloadLimitReached(false);
        // Example: with a limit of 50 and 120 listed packages, 50 are queued. At the 51st
        // iteration the check matches, the factor becomes 70 and the flag is set. When the list
        // holds exactly 50, the loop ends without the break, so the flag stays false and the
        // factor stays 0.
        for (PackageContent packageContent : packageList) {
            if (packageBatchDownloadLimit > 0 && packageBatchDownloadLimit <= packageToDownload.size()) {

                LOGGER.info("{}",
                        new LcpaLogMessage(this.msgContext, new LcpaLogMessageData().msg(
                                "Applied Package batch download limit: " + packageBatchDownloadLimit + " out of " + packageList.size())));
                packageCountLimitFactor = packageList.size() - packageBatchDownloadLimit;
                archiveDownloadResult.setPackageBatchDownloadLimitReached(true);
                break;
            } else {
                packageToDownload.add(packageContent);
            }
        }
        // Progress total is packageCount here even when the limit applies; downloadMetadata
        // switches the total to the limit once the flag is set.
        archiveDownloadResult.setStatusMessage(STAGE_1_7_DOWNLOADING_PACKAGE_METADATA, 0, packageCount);
        LOGGER.info("{}", new LcpaLogMessage(this.lcpaLogMessageContext,
                new LcpaLogMessageData("Package list downloaded, count " + packageList.size() + " packages")
                        .contentCount(Integer.toString(packageCount)).sDate(Instant.ofEpochMilli(stageStart).atZone(ZoneOffset.UTC)
                                .format(DownloadParams.MESSAGE_DATE_FORMATTER)).success("")
                        .duration(Long.toString(System.currentTimeMillis() - stageStart))));

        List<PackageDataDownloadResult> filesToDownload = new LinkedList<>();

        // Filled during the first pass with each result whose parent id is seen for the first time
        // in that pass.
        List<PackageDataDownloadResult> parentPackageToDownload = new LinkedList<>();
        // First pass over the limited list; it returns once processedPackageCount reaches
        // packageCount minus the limit factor, or when stopped.
        downloadMetadata(packageDownloadClient, archiveDownloadResult, packageService, downloadResults,
                packageCountLimitFactor, packageToDownload, filesToDownload, parentPackageToDownload);
        // Replaces the queue with the follow-up packages; packageCount was raised by their number
        // inside the call.
        packageToDownload = getParentPackageIdsToDownload(packageToDownload, alreadyDownloadedPackageIds, packageList, parentPackageToDownload);
        archiveDownloadResult.setPackageCount(archiveDownloadResult.getPackageCount() + packageToDownload.size());
        // Second pass; since processedPackageCount carries over and packageCount grew by the same
        // number, it waits for exactly the new submissions. An empty queue ends it at once.
        // Parents found in this pass are appended to the list but never fetched.
        downloadMetadata(packageDownloadClient, archiveDownloadResult, packageService, downloadResults,
                packageCountLimitFactor, packageToDownload, filesToDownload, parentPackageToDownload);
        // Results reporting isVisible false are taken off the total package count shown to the
        // user.
        int notVisible = 0;
        for (PackageDataDownloadResult result : downloadResults) {
            if (result != null && !result.isVisible()) {
                notVisible++;
            }
        }
        archiveDownloadResult.setPackageCount(archiveDownloadResult.getPackageCount() - notVisible);

        // The run counts as successful once the metadata passes return, whatever individual
        // packages failed.
        success = true;
        // Starts at zero so stage 2 shows 0 of 0 until the tasks below are counted.
        int packageAttachmentsToProcess = 0;

        LOGGER.info(
                "{}", new LcpaLogMessage(this.msgContext,
                        new LcpaLogMessageData().msg("Package metadata download completed. (Local attachments files download next)")
                                .contentCount(Integer.toString(packageCount))
                                .sDate(Instant.ofEpochMilli(stageStart).atZone(ZoneOffset.UTC)
                                        .format(DownloadParams.MESSAGE_DATE_FORMATTER))
                                .fDate(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER))
                                .duration(Long.toString(System.currentTimeMillis() - stageStart))
                                .success(Boolean.toString(success))));

        // Now start attachments download
        archiveDownloadResult.setStatusMessage("Stage 2/9: Downloading Package attachments", 0, packageAttachmentsToProcess);
        List<Future<PackageDataDownloadResult>> futureFileList = new LinkedList<>();
        // Ids of packages whose files the client still lacks; each one becomes a single
        // file-download task.
        Set<String> packageIdsWithoutFiles = packageDownloadClient.getPackageIdsWithoutFiles();
        LOGGER.debug("Total package for File to download: " + packageIdsWithoutFiles.size());
        if (!stopProcessing) {
            for (String packageId : packageIdsWithoutFiles) {
                // Attachments already marked downloaded are skipped, so the task gets only the
                // remaining file ids and names. They are wrapped in one PackageLocalFileAttachment
                // on a stub PackageContent that carries just the id and no events.
                List<PackageFileAttachment> localFileAttachments = packageDownloadClient.getAttachmentIdAndFileSizeForPackage(packageId);
                LOGGER.debug("Total file in package: " + packageId + " to download: " + localFileAttachments.size());
                PackageDataDownloadResult result = new PackageDataDownloadResult();
                PackageContent packageContent = new PackageContent();
                packageContent.setPackageId(packageId);
                List<PackageLocalFileAttachment> attachments = new ArrayList<>();
                List<PackageFileAttachmentDto> contents = new ArrayList<>();
                PackageData packageData = new PackageData(packageContent, projectId, null, transmittedPackageList);
                PackageLocalFileAttachment packageLocalFileAttachment = new PackageLocalFileAttachment();
                for (PackageFileAttachment localFileAttachment : localFileAttachments) {
                    if (localFileAttachment.isDownloaded()) {
                        continue;
                    }
                    PackageFileAttachmentDto localType = new PackageFileAttachmentDto();
                    localType.setFileId(localFileAttachment.getAttachmentId());
                    localType.setFileName(localFileAttachment.getFileName());
                    contents.add(localType);
                }
                packageLocalFileAttachment.setContent(contents);
                attachments.add(packageLocalFileAttachment);
                packageData.setLocalFileAttachment(attachments);
                result.setPackageData(packageData);
                LOGGER.debug("Adding to future list: " + result.getPackageData().getPackageId());
                // The lambda captures this iteration's result and packageId; each submission
                // raises the count the polling loop waits for.
                futureFileList.add(executor.submit(() -> downloadHelper
                        .createPackageDataDownloader(packageService, result, packageDownloadClient).downloadPackageFiles(result, packageDownloadClient, packageId)));
                packageAttachmentsToProcess++;
            }
        }

        // Records how many file tasks were submitted, before the polling loop may raise its own
        // target.
        archiveDownloadResult.setPackageFileAttempted((long) packageAttachmentsToProcess);
        int totalNotVisibleAttachments = 0;
        // Each pass consumes at most one finished future, then sleeps about one second. The loop
        // exits when the processed count reaches the target or when stopProcessing is set, for
        // example by an interrupted sleep.
        while (processedAttachmentCount < packageAttachmentsToProcess && !stopProcessing) {
            Future<PackageDataDownloadResult> doneFuture = null;
            for (Future<PackageDataDownloadResult> future : futureFileList) {
                LOGGER.debug("future file " + future);
                if (!stopProcessing && future.isDone()) {
                    doneFuture = future;
                    this.processedAttachmentCount++;
                    try {
                        PackageDataDownloadResult downloadResult = future.get();
                        // A result is logged only when it carries API errors or needed more than
                        // one attempt.
                        if (!downloadResult.getApiExceptions().isEmpty() || downloadResult.getRetryCount() > 1) {
                            LOGGER.info("{}", downloadResult.toString(this.msgContext));
                        }
                        // API errors are reported only for packages that needed files and did not
                        // get them.
                        if (downloadResult.isFilesDownloadNeeded() && !downloadResult.isFileDataDownloaded()) {
                            archiveDownloadResult.getApiErrorsToReport().addAll(downloadResult.getApiExceptions());
                        }
                        totalNotVisibleAttachments += downloadResult.getNotVisibleAttachmentCount();

                    } catch (InterruptedException interruptedException) {
                        // The interrupt flag is restored before the helper inspects the exception,
                        // so it stays set even if that call ends the method with an exception.
                        LOGGER.error("Thread interrupted", interruptedException);
                        Thread.currentThread().interrupt();
                        DownloadExceptionHelper.checkUserActionRequiredException(interruptedException);
                        LOGGER.error("error processing package attachments download!", interruptedException);
                    } catch (ExecutionException executionException) {
                        DownloadExceptionHelper.checkUserActionRequiredException(executionException);
                        LOGGER.error("error processing package attachments download!", executionException);
                    }
                    // Stops after one finished future because the list is changed only after the
                    // loop; removing from a LinkedList while iterating it would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
            if (doneFuture != null) {
                futureFileList.remove(doneFuture);
            }
            // When the target is reached but futures remain, the target grows by one so polling
            // continues: target 3, processed 3 and one future left gives 4.
            if (this.processedAttachmentCount >= packageAttachmentsToProcess && !futureFileList.isEmpty()) {
                packageAttachmentsToProcess++;
            }
            // The one-second pause paces the status updates; with the 2 ms sleep that follows, an
            // interrupt in either one sets stopProcessing and ends the loop.
            sleep("For count update", 1000L);
            archiveDownloadResult.setStatusMessage("Stage 2/9: Downloading package attachments", this.processedAttachmentCount,
                    packageAttachmentsToProcess);
            sleep("unable to sleep while getting package attachments for project id");
        }
        int packageAttachmentsNotDone = 0;
        // Counts futures still running when polling ended; the number is only logged.
        for (Future<PackageDataDownloadResult> future : futureFileList) {
            if (!stopProcessing && !future.isDone()) {
                packageAttachmentsNotDone++;
            }
        }
        LOGGER.info("PackageAttachmentsNotDone: " + packageAttachmentsNotDone + " packageAttachmentsFutureFileList size: " + futureFileList.size());

        // Completed metadata is counted from this run's results, while the success figure below
        // comes from everything the client has stored.
        for (PackageDataDownloadResult result : downloadResults) {
            if (result != null && result.isMetaDataDownloaded()) {
                archiveDownloadResult.setPackageMetaDataCompleted(archiveDownloadResult.getPackageMetaDataCompleted() + 1L);

            }
        }
        LOGGER.debug("package metadata downloaded:" + archiveDownloadResult.getPackageMetaDataCompleted());
        LOGGER.debug("package metadata Success:" + archiveDownloadResult.getPackageMetadaSuccess());
        // Stored after the two debug lines above, so those lines show the previous values.
        archiveDownloadResult.setPackageMetadaSuccess(packageDownloadClient.getAlreadyDownloadedMetadataIds().size());
        // Not-visible attachments reported by the file tasks are taken off the client's local
        // attachment total.
        archiveDownloadResult.setPackageAttachmentCount(packageDownloadClient.getLocalAttachments().size() -
                totalNotVisibleAttachments);
        // Copies the attachment success value the result holds at this point, before the two
        // updates below change it.
        archiveDownloadResult.setPackageFileCompleted((long) archiveDownloadResult.getPackageAttachmentSuccess());
        archiveDownloadResult.setPackageAttachmentSuccess(archiveDownloadResult.getPackageAttachmentSuccess() +
                        archiveDownloadResult.getAlreadyDownloadedPackageFiles());

        LOGGER.debug("Package attachment count = package local attachments ({}) - Total not visible attachments ({})",
                packageDownloadClient.getLocalAttachments().size(), totalNotVisibleAttachments);
        LOGGER.debug("Package attachment count = {}", archiveDownloadResult.getPackageAttachmentCount());
        LOGGER.debug("Total downloaded local attachments: {}",
                packageDownloadClient.getDownloadedLocalAttachments().size());
        try {
            // Overwrites the sum just computed with the size of the client's downloaded set. If
            // reading that set throws a RuntimeException, the summed value stays and a warning is
            // logged.
            archiveDownloadResult.setPackageAttachmentSuccess(packageDownloadClient.getDownloadedLocalAttachments().size());
            LOGGER.debug("Package attachment success: {}", archiveDownloadResult.getPackageAttachmentSuccess());
        } catch (RuntimeException e) {
            LOGGER.warn("Unable to read files downloaded", e);
        }

        // Example: 45 downloaded of 60 attachments gives 75.0; a count of zero or less gives 100.
        if (archiveDownloadResult.getPackageAttachmentCount() > 0) {
            archiveDownloadResult.setPackageFilePercentage(
                    (archiveDownloadResult.getPackageAttachmentSuccess() / (double) archiveDownloadResult.getPackageAttachmentCount()) * PERCENTAGE);
        } else {
            archiveDownloadResult.setPackageFilePercentage(PERCENTAGE);
        }

        // Below 100 percent, the value is still raised to 100 when every reported error has a null
        // message or is one of the three ENTITY_NOT_* kinds. An empty error list therefore also
        // gives 100, while one error of any other kind keeps the computed value.
        if (archiveDownloadResult.getPackageFilePercentage() < PERCENTAGE && archiveDownloadResult.getApiErrorsToReport() != null) {
            int otherThenEntityErrorCount = 0;
            for (com.soldenor.lcpa.archive.apiclient.ApiException exception : archiveDownloadResult.getApiErrorsToReport()) {
                if (exception.getApiErrorMessage() != null && (
                        !exception.getApiErrorMessage().equals(ApiErrorMessage.ENTITY_NOT_FOUND) &&
                                !exception.getApiErrorMessage().equals(ApiErrorMessage.ENTITY_NOT_VISIBLE) &&
                                !exception.getApiErrorMessage().equals(ApiErrorMessage.ENTITY_NOT_FOUND_FOR_PROJECT))) {
                    otherThenEntityErrorCount++;
                }
            }
            if (otherThenEntityErrorCount == 0) {
                LOGGER.info("setting set Package File Percentage to 100");
                archiveDownloadResult.setPackageFilePercentage(100);
            } else {
                LOGGER.info("found other then ENTITY_NOT_* type API messages");
            }
        }

        // Example: 90 successful of 120 counted packages gives 75.0; a count of zero or less gives
        // 100.
        if (archiveDownloadResult.getPackageCount() > 0) {
            archiveDownloadResult.setPackageMetadataPercentage(
                    (archiveDownloadResult.getPackageMetadaSuccess() / (double) archiveDownloadResult.getPackageCount()) * PERCENTAGE);
        } else {
            archiveDownloadResult.setPackageMetadataPercentage(PERCENTAGE);
        }
        LOGGER.info("{}", new LcpaLogMessage(this.msgContext, new LcpaLogMessageData().msg("Package download end").contentCount(Integer.toString(packageCount))
                .sDate(Instant.ofEpochMilli(startDate).atZone(ZoneOffset.UTC).format(DownloadParams.MESSAGE_DATE_FORMATTER))
                .fDate(LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER))
                .duration(Long.toString(System.currentTimeMillis() - startDate))));
        // Resets the counters and shuts the pool down before returning; an interrupt while waiting
        // for the pool only restores the interrupt flag.
        try {
            stopProcessing();
        } catch (InterruptedException e) {
            LOGGER.debug("problem at the end of download process", e);
            Thread.currentThread().interrupt();
        }
        return success;
        } finally {
            // Runs on every exit path. After stopProcessing() has already shut the pool down, this
            // second shutdownNow finds it stopped.
            this.executor.shutdownNow();
        }
    }

    /**
     * Removes, both locally and from packageList, each listed package whose "=" + id is not the
     * end of any transmitted package hyperlink.
     */
    private void deletePackages(PackageDownloadClient packageDownloadClient) {
        // Removal is collected first and applied after the loop, because packageList cannot be
        // changed while the for-each loop iterates it. transmittedPackageList must be non-null
        // here since it is streamed for every listed package.
        List<PackageContent> deletedPackages = new ArrayList<>();
        for(PackageContent content : packageList) {
            PackageContent contentData = transmittedPackageList.stream()
                    .filter(packageObject -> packageObject.getHyperlink().endsWith("=" + content.getPackageId()))
                    .findFirst().orElse(null);
            if(contentData == null) {
                packageDownloadClient.deletePackage(content.getPackageId());
                deletedPackages.add(content);
            }
        }
        packageList.removeAll(deletedPackages);
    }

    /**
     * Short fixed pause of THREAD_SLEEP_LENGTH milliseconds, used between attachment polling
     * passes.
     */
    private void sleep(String message) {
        sleep(message, THREAD_SLEEP_LENGTH);
    }

    /**
     * The long product makes this call resolve to the long overload instead of calling itself.
     * Retry 1 waits 5001 ms and retry 3 waits 15001 ms.
     */
    private void sleep(String message, int retryCount) {
        sleep(message, THREAD_SLEEP_RETRY * retryCount + 1);
    }

    /**
     * An interrupt sets stopProcessing and shuts the pool down, which ends the polling loops. The
     * interrupt flag is restored once, whether or not the shutdown wait itself was interrupted.
     */
    private void sleep(String message, long ms) {
        try {
            Thread.currentThread().sleep(ms);
        } catch (InterruptedException e) {
            LOGGER.error(message + projectId, e);
            this.stopProcessing = true;
            boolean alreadyInterupted = false;
            try {
                shutdownExecutor();
            } catch (InterruptedException shutdownException) {
                Thread.currentThread().interrupt();
                alreadyInterupted = true;
            }
            // Preserve interrupt status
            if(!alreadyInterupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Each entry is matched by its own PackageData package id. It is kept only when that id is
     * absent from justDownloaded and found in packageList, and every kept package raises
     * packageCount by one. An id not found in packageList is logged and skipped.
     */
    private List<PackageContent> getParentPackageIdsToDownload(List<PackageContent> justDownloaded,
            List<Object[]> alreadyDownloadedPackageIds,
            List<PackageContent> packageList, List<PackageDataDownloadResult> parentPackageToDownload) {
        // Stays empty when no parents were collected, and then the second metadata pass has
        // nothing to do.
        List<PackageContent> result = new LinkedList<>();
        if (!parentPackageToDownload.isEmpty()) {
            for (PackageDataDownloadResult packageResult : parentPackageToDownload) {
                if (!alreadyDownloadedPackageIds.contains(packageResult.getPackageData().getPackageId())) {
                    boolean skip = false;
                    for (PackageContent justDownloadedMail : justDownloaded) {
                        if (justDownloadedMail.getPackageId().equals(packageResult.getPackageData().getPackageId())) {
                            skip = true;
                            break;
                        }
                    }
                    if (!skip) {
                        PackageContent content = packageList.stream().filter(o -> packageResult.getPackageData()
                                        .getPackageId().equals(o.getPackageId())).findFirst()
                                .orElse(null);
                        if (content != null) {
                            result.add(content);
                            packageCount++;
                        } else {
                            LOGGER.warn("Attached Package not found in full Package List, skipping package -  {}",
                                    packageResult.getPackageData().getPackageId());
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Submits up to five tasks to match the pool size, then calls loopMetaDataDownload repeatedly.
     * Each finished future is replaced by the next queued package, so at most five are in flight.
     * The loop ends when processedPackageCount reaches packageCount minus packageCountLimitFactor,
     * or when stopped.
     */
    private void downloadMetadata(PackageDownloadClient packageDownloadClient,
            ArchiveDownloadResult archiveDownloadResult, PackageService packageService, List<PackageDataDownloadResult> downloadResults,
            int packageCountLimitFactor,
            List<PackageContent> packageToDownload, List<PackageDataDownloadResult> filesToDownload, List<PackageDataDownloadResult> parentPackageToDownload)
            throws UserActionRequiredException {

        // Holds only the futures of this pass; the set of parent ids seen is also per pass.
        List<Future<PackageDataDownloadResult>> futureList = new LinkedList<>();
        Set<String> downloadedParentIds = new HashSet<>();
        Iterator<PackageContent> metadataToDownloadIterator = packageToDownload.iterator();
        // The iterator throws NoSuchElementException once the queue is exhausted, so a queue
        // shorter than five ends priming early.
        for (int i = 0; i < 5; i++) {
            try {
                submitNewMetadataDownload(futureList, metadataToDownloadIterator.next(), packageService,
                        packageDownloadClient);
            } catch (NoSuchElementException e) {
                break;
            }
        }
        // Created only when missing, so ids collected in the first pass are kept in the second.
        if (archiveDownloadResult.getDocIdsAttachedToPackages() == null) {
            archiveDownloadResult.setDocIdsAttachedToPackages(new HashSet<>());
        }

        if (archiveDownloadResult.getMailIdsAttachedToPackages() == null) {
            archiveDownloadResult.setMailIdsAttachedToPackages(new HashSet<>());
        }

        // The loop does not pause, so it polls the futures continuously until enough results have
        // been processed.
        while (processedPackageCount < packageCount - packageCountLimitFactor && !stopProcessing) {
            PackageDataDownloadResult loopMetaDataDownload = loopMetaDataDownload(packageDownloadClient,
                    packageService, futureList, parentPackageToDownload, downloadedParentIds,
                    archiveDownloadResult,
                    metadataToDownloadIterator);
            if (loopMetaDataDownload != null) {
                downloadResults.add(loopMetaDataDownload);
            }
            // With the batch limit reached the total shown is the limit; otherwise it is
            // packageCount.
            archiveDownloadResult.setStatusMessage(STAGE_1_7_DOWNLOADING_PACKAGE_METADATA, processedPackageCount,
                    archiveDownloadResult.isPackageBatchDownloadLimitReached() ? packageBatchDownloadLimit : packageCount);
        }
    }

    /**
     * Returns null at once when no future has finished, leaving the caller to poll again.
     * Otherwise it takes the first finished future, submits the next queued package, counts the
     * future as processed and merges its result into the shared totals.
     */
    private PackageDataDownloadResult loopMetaDataDownload(PackageDownloadClient packageDownloadClient,
            PackageService packageService,
            List<Future<PackageDataDownloadResult>> futureList,
            List<PackageDataDownloadResult> parentPackageToDownload, Set<String> downloadedParentIds,
            ArchiveDownloadResult archiveDownloadResult,
            Iterator<PackageContent> metadataToDownloadIterator) throws UserActionRequiredException, DownloadClientException {
        PackageDataDownloadResult downloadResult = null;
        Future<PackageDataDownloadResult> doneFuture = null;
        // Once stopProcessing is set no future is picked, so the call returns null.
        for (Future<PackageDataDownloadResult> future : futureList) {
            if (!stopProcessing && future.isDone()) {
                doneFuture = future;
                break;
            }
        }
        if (doneFuture != null) {
            futureList.remove(doneFuture);
            try {
                submitNewMetadataDownload(futureList, metadataToDownloadIterator.next(), packageService,
                        packageDownloadClient);
            } catch (NoSuchElementException e) {
                // nothing left to submit
            }
            // Counted even when processing yields null, so a failed package still moves the caller
            // toward its stopping point.
            this.processedPackageCount++;

            downloadResult = processMetaDataDownload(packageDownloadClient,
                    doneFuture, archiveDownloadResult);
            // A null result comes from an exception already logged by processMetaDataDownload; a
            // placeholder message points to that log.
            if (downloadResult == null) {
                PackageDataDownloadResult tempMessage = new PackageDataDownloadResult();
                tempMessage.getDownloadMessages().add(
                        "result of document metadata download is null, " +
                                "look for error description in previous messages");
                LOGGER.info("{}", tempMessage.toString(lcpaLogMessageContext));
            } else {
                // Only the first result per parent id in this pass is queued; later results with
                // the same parent only add their document and mail ids.
                if (downloadResult.getPackageData().getParentId() != null &&
                        !downloadedParentIds.contains(downloadResult.getPackageData().getParentId())) {
                    this.parentPackageCount++;
                    archiveDownloadResult.setParentPackageCount(archiveDownloadResult.getParentPackageCount() + 1);
                    downloadedParentIds.add(downloadResult.getPackageData().getParentId());
                    parentPackageToDownload.add(downloadResult);
                    downloadResult.setTryParentDownload(true);
                }
                if (!downloadResult.getAttachedDocIds().isEmpty()) {
                    archiveDownloadResult.getDocIdsAttachedToPackages().addAll(downloadResult.getAttachedDocIds());
                }
                if (!downloadResult.getAttachedMailIds().isEmpty()) {
                    archiveDownloadResult.getMailIdsAttachedToPackages().addAll(downloadResult.getAttachedMailIds());
                }
                // Results needing files are logged later by the file stage, so only those without
                // a file download are logged here.
                if (!downloadResult.isFilesDownloadNeeded() &&
                        (!downloadResult.getApiExceptions().isEmpty() ||
                                downloadResult.getRetryCount() > 1)) {
                    LOGGER.info("{}", downloadResult.toString(this.lcpaLogMessageContext));
                }
            }
        }
        return downloadResult;
    }

    /**
     * The future is already done, so get returns without waiting. Any exception is shown to the
     * helper, logged, and turned into a null return. A result that was not downloaded, or had no
     * client, is returned unchanged and is logged as an error only when visible.
     */
    private PackageDataDownloadResult processMetaDataDownload(
            PackageDownloadClient packageDownloadClient,
            Future<PackageDataDownloadResult> future,
            ArchiveDownloadResult archiveDownloadResult) throws UserActionRequiredException, DownloadClientException {
        try {
            PackageDataDownloadResult downloadResult = future.get();
            if (packageDownloadClient != null && downloadResult.isMetaDataDownloaded()) {
                if (downloadResult.getParentIds() == null) {
                    downloadResult.setParentIds(new HashSet<>());
                }
                // Fills events only when the download task left them null, using the same
                // case-insensitive id filter as at submission.
                if(downloadResult.getPackageData().getPackageEvents() == null) {
                    List<PackageEventContent> packageEventForPackageId =
                            packageEvents.stream().filter(x -> x.getPackageId().equalsIgnoreCase(downloadResult.getPackageData().getPackageId()))
                                    .collect(Collectors.toList());
                    downloadResult.getPackageData().setPackageEvents(packageEventForPackageId);
                }
                // The parent from the related-packages metadata goes into the result's parentIds
                // set, not into the PackageData parent id that loopMetaDataDownload checks.
                if (downloadResult.getPackageData().getPackageMetaData().getRelatedPackages() != null &&
                        downloadResult.getPackageData().getPackageMetaData().getRelatedPackages().getParentPackage() != null) {
                    downloadResult.getParentIds().add(downloadResult.getPackageData().getPackageMetaData().getRelatedPackages().getParentPackage().getPackageId());
                }

                // The type name is resolved against the types saved earlier by getPackageTypes, so
                // the entity carries the stored PackageType.
                if(downloadResult.getPackageData().getType() != null) {
                    PackageType packageType = packageDownloadClient.fetchPackageType(downloadResult.getPackageData().getType().getName());
                    downloadResult.getPackageData().setTypeFromDb(packageType);
                }

                // Copies the transmitted flag from the listed entry with the same id, ignoring
                // case; without a match the metadata keeps its own value.
                PackageContent contentData = packageList.stream()
                        .filter(x -> x.getPackageId().equalsIgnoreCase(downloadResult.getPackageData().getPackageId()))
                        .findFirst().orElse(null);

                if(contentData != null) {
                    downloadResult.getPackageData().getPackageMetaData().setTransmitted(contentData.getTransmitted());
                }

                // The client's boolean answer decides whether the file stage will fetch files for
                // this package.
                downloadResult.setFilesDownloadNeeded(packageDownloadClient
                        .packageMetaDataReceived(packageDataToPackageConverter.convertPackageData(downloadResult.getPackageData(), transmittedPackageList), downloadResult));
                // Versions without documents and documents without ids are skipped.
                if (downloadResult.getPackageData().getPackageMetaData().getVersions() != null) {
                    for (PackageVersionContent content : downloadResult.getPackageData().getPackageMetaData().getVersions()) {
                        if (content.getDocuments() == null) {
                            continue;
                        }
                        for (PackageDocument doc : content.getDocuments()) {
                            if (doc.getDocumentId() != null) {
                                downloadResult.getAttachedDocIds().add(doc.getDocumentId());
                            }
                        }
                    }
                }

                // Attached mail ids are collected here, and transmittal ids are added to the same
                // set below.
                if (downloadResult.getPackageData().getMailMetadata() != null) {
                    for (PackageMail mail : downloadResult.getPackageData().getMailMetadata().getContent()) {
                        if (mail.getMailId() != null) {
                            downloadResult.getAttachedMailIds().add(mail.getMailId());
                        }
                    }
                }

                if (downloadResult.getPackageData().getPackageTransmittal() != null) {
                    for (PackageTransmittalContent transmittal : downloadResult.getPackageData().getPackageTransmittal().getContent()) {
                        if (transmittal.getTransmittalId() != null) {
                            downloadResult.getAttachedMailIds().add(transmittal.getTransmittalId());
                        }
                    }
                }
            } else if (downloadResult.isVisible()) {
                // Results that are not visible pass through without this error line; the caller
                // subtracts them from the total.
                LOGGER.error("no download client set or metadata not downloaded for package id: " + downloadResult.getPackageData().getPackageId());
            }
            return downloadResult;
        } catch (Exception e) {
            // The helper sees the exception first, before the generic error log and the null
            // return.
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            LOGGER.error("error processing metadata download!", e);
        }
        return null;
    }

    /**
     * A null content list saves nothing; each field is converted and stored under the field type
     * class found by the name "PACKAGE_PROJECTFIELD_TYPE".
     */
    private void saveProjectField(PackageDownloadClient packageDownloadClient, PackageProjectFieldType fieldType) {
        if(fieldType.getContent() != null) {
            for (PackageProjectFieldContent projectFieldContent : fieldType.getContent()) {
                packageDownloadClient
                        .packageFieldTypeReceived(new FieldTypeConverter().convertPackageProjectField(projectFieldContent),
                        FieldTypeClass.findByName("PACKAGE_PROJECTFIELD_TYPE"));
            }
        }
    }

    /**
     * Fetches the mail groups with backoff retries and enriches each group's owner and members
     * with user information, retrying each lookup. It then saves the groups through the client. A
     * lookup that fails, or whose entity is excluded from the project, leaves a user object
     * holding only the id.
     */
    private void downloadMailGroups(PackageService packageService, PackageDownloadClient packageDownloadClient)
            throws UserActionRequiredException {
        int retryCount = 0;
        boolean success = false;

        MailGroup mailGroups = null;
        // Only an ApiException or a null response advances retryCount, each followed by a backoff
        // sleep.
        while (retryCount < DownloadParams.getDownloadMaxRetry()
                && !success) {
            try {
                mailGroups = packageService.getMailGroups(projectId);
                // A non-null response with a null group list ends the loop here, because success
                // is already true, and nothing is saved.
                success = mailGroups != null;
                if (!success) {
                    retryCount++;
                    sleep("wait for retry", retryCount);
                }
            } catch (ApiException e) {
                DownloadExceptionHelper.checkUserActionRequiredException(e);
                LOGGER.error("{}", new LcpaLogMessage(this.msgContext, new LcpaLogMessageData("Unable to downloadMailGroups for packages", e)
                        .success(MESSAGE_PART_FALSE)));
                retryCount++;
                sleep("wait for retry", retryCount);
            }
            if (mailGroups != null && mailGroups.getMailingGroups() != null) {
                for (MailGroupDto mailGroupDto : mailGroups.getMailingGroups()) {

                    PackageUserType userInfo = null;
                    // retryCount and success are shared with the group fetch above; success is
                    // set again once the groups are saved, so the outer loop does not fetch the
                    // groups again.
                    retryCount = 0;
                    success = false;
                    while (retryCount < DownloadParams.getDownloadMaxRetry()
                            && !success) {
                        try {
                            userInfo = packageService.getUserInformation(projectId, mailGroupDto.getGroupOwnerUserId());
                            success = userInfo != null;
                        } catch (ApiException groupUserException) {
                            DownloadExceptionHelper.checkUserActionRequiredException(groupUserException);
                            LOGGER.error("{}", new LcpaLogMessage(this.msgContext, new LcpaLogMessageData("Unable to getUserInformation for packages", groupUserException)
                                    .success(MESSAGE_PART_FALSE)));
                            if (groupUserException.isElementExcludedFromProject()) {
                                LOGGER.info("entity excluded.", groupUserException);
                                break;
                            } else {
                                retryCount++;
                                sleep("wait for retry", retryCount);
                            }
                        }
                    }
                    // The owner id is parsed from text, so a value that is not a number throws
                    // NumberFormatException.
                    if (userInfo == null) {
                        userInfo = new PackageUserType();
                        userInfo.setUserId(Long.parseLong(mailGroupDto.getGroupOwnerUserId()));
                    }
                    mailGroupDto.setGroupOwnerUserInfo(userInfo);
                    // A missing member list is replaced by an empty one so the loop below can run.
                    if (mailGroupDto.getUsers() == null) {
                        mailGroupDto.setUsers(new ArrayList<>());
                    }

                    for (MailGroupUser mailGroupDtoUsers : mailGroupDto.getUsers()) {
                        userInfo = null;
                        retryCount = 0;
                        success = false;
                        while (retryCount < DownloadParams.getDownloadMaxRetry()
                                && !success) {
                            try {
                                userInfo = packageService.getUserInformation(projectId, mailGroupDtoUsers.getUserId().toString());
                                success = userInfo != null;
                            } catch (ApiException memberException) {
                                DownloadExceptionHelper.checkUserActionRequiredException(memberException);
                                LOGGER.error("{}", new LcpaLogMessage(this.msgContext, new LcpaLogMessageData("Unable to getUserInformation for packages", memberException)
                                        .success(MESSAGE_PART_FALSE)));
                                if (memberException.isElementExcludedFromProject()) {
                                    LOGGER.info("entity excluded.", memberException);
                                    break;
                                } else {
                                    retryCount++;
                                    sleep("wait for retry", retryCount);
                                }
                            }
                        }
                        if (userInfo == null) {
                            userInfo = new PackageUserType();
                            userInfo.setUserId(mailGroupDtoUsers.getUserId());
                        }
                        mailGroupDtoUsers.setPackageUserInfo(userInfo);
                    }
                }
                if (mailGroups != null) {
                    packageDownloadClient.saveMailGroups(mailGroups);
                } else {
                    LOGGER.error("{}", new LcpaLogMessage(this.msgContext, new LcpaLogMessageData("Unable to saveMailGroups for packages")
                            .success(MESSAGE_PART_FALSE)));
                }
                // Marks the whole fetch as done after saving, overriding the success value the
                // member lookups left behind.
                success = true;
            }
        }
    }

    /**
     * The local packageList hides the field; the caller assigns the returned copy to it. Pages 1
     * to totalPages are read in order, so totalPages 3 reads page 1, then 2 and 3. Each page gets
     * a fresh retry budget because retryCount is passed by value.
     */
    private List<PackageContent> getPackageList(PackageService packageService, PackageDownloadClient packageDownloadClient)
            throws UserActionRequiredException {
        List<PackageContent> packageList = new ArrayList<>();
        // Reset on every call; events from pages read before a failure stay in it even when null
        // is returned.
        packageEvents = new ArrayList<>();
        int retryCount = 0;
        int pageNumber = 1;
        List<Object[]> alreadyDownloadedPackageIds = packageDownloadClient.getAlreadyDownloadedMetadataIds();
        PackageChangeDto packageSearch = getPackages(packageService, retryCount, pageNumber);
        if (packageSearch != null) {
            packageEvents.addAll(packageSearch.getContent());
        }
        setPackageId(packageSearch, packageList, alreadyDownloadedPackageIds);
        // Events of the first page are already stored and filtered before the empty or failed
        // check returns null.
        if(packageSearch == null || packageSearch.getPage().getSize() == 0) {
            return null;
        }

        if (packageSearch.getPage().getTotalPages() > 1) {
            for (int j = pageNumber + 1; j <= packageSearch.getPage().getTotalPages(); j++) {
                packageSearch = getPackages(packageService, retryCount, j);
                if(packageSearch == null) {
                    return null;
                }
                setPackageId(packageSearch, packageList, alreadyDownloadedPackageIds);
                packageEvents.addAll(packageSearch.getContent());
            }
        }
        // Returns a copy, so later additions to the field do not touch this local list.
        return new ArrayList<>(packageList);
    }

    /**
     * Same paging as getPackageList but with no date window. Null is returned for an empty first
     * page or any failed page, dropping pages already read.
     */
    private List<PackageContent> getTransmittedPackagesList(PackageService packageService)
            throws UserActionRequiredException {
        int retryCount = 0;
        int pageNumber = 1;

        Packages packageSearch = getTransmittedPackages(packageService, retryCount, pageNumber);

        if(packageSearch == null || packageSearch.getPage().getSize() == 0) {
            return null;
        }
        List<PackageContent> packageList = new ArrayList<>(packageSearch.getContent());

        if (packageSearch.getPage().getTotalPages() > 1) {

            for (int j = pageNumber + 1; j <= packageSearch.getPage().getTotalPages(); j++) {
                packageSearch = getTransmittedPackages(packageService, retryCount, j);
                if(packageSearch == null) {
                    return null;
                }
                packageList.addAll(packageSearch.getContent());
            }
        }

        return new ArrayList<>(packageList);
    }

    /**
     * Each attempt calls the API directly, so an ApiException leaves the method on the first
     * failure. Null responses are retried with no pause, and after the last one the method returns
     * without saving anything.
     */
    private void getPackageTypes(PackageService packageService, PackageDownloadClient packageDownloadClient) throws ApiException {
        LOGGER.info("Fetching Package Types");
        int retryCount = 0;
        boolean success = false;
        while (retryCount < DownloadParams.getDownloadMaxRetry() && !success) {
            PackageTypeDto types = packageService.getPackageTypes(projectId);
            if(types != null) {
                success = true;
                for(com.soldenor.lcpa.model.dto.PackageType type : types.getContent()) {
                    PackageType packageType = new PackageType();
                    packageType.setName(type.getName());
                    // Boolean.parseBoolean gives true only for "true" in any case; any other text
                    // or null gives false.
                    packageType.setActive(Boolean.parseBoolean(type.getActive()));
                    packageType.setCode(type.getCode());
                    packageDownloadClient.persistPackageTypes(packageType);
                }
            } else {
                retryCount++;
            }
        }
    }

    /**
     * Adds one id-only PackageContent per event package that is new or changed since it was
     * stored, skipping ids already in packageList regardless of case. A null search does nothing.
     */
    public void setPackageId(PackageChangeDto packageSearch, List<PackageContent> packageList, List<Object[]> alreadyDownloadedPackageIds) {
        if (packageSearch != null) {
            for (PackageEventContent content : packageSearch.getContent()) {
                // Event times are read in the system default zone, while transmitted creation
                // times elsewhere are read as UTC.
                LocalDateTime timeStamp =
                        LocalDateTime.ofInstant(content.getTimestamp().toGregorianCalendar().getTime().toInstant(),
                                ZoneId.systemDefault());
                String packageId = content.getPackageId();
                Object[] obj =
                        alreadyDownloadedPackageIds.stream().filter(packageObj -> packageObj[0].toString().equalsIgnoreCase(packageId))
                                .findFirst().orElse(null);
                // A package is kept when it has no stored row, when the row has no LocalDateTime,
                // or when the event is not earlier than the stored time. Example: stored 10:00,
                // event 09:59 is skipped, event 10:00 is kept.
                if (obj == null || !(obj[1] instanceof LocalDateTime) ||
                        !timeStamp.isBefore((LocalDateTime) obj[1])) {
                    PackageContent packageContent = new PackageContent();
                    packageContent.setPackageId(content.getPackageId());
                    PackageContent existingPackageContent =
                            packageList.stream().filter(x -> x.getPackageId().equalsIgnoreCase(content.getPackageId())).findFirst()
                                    .orElse(null);
                    if (existingPackageContent == null) {
                        packageList.add(packageContent);
                    }
                }
            }
        }
    }

    /**
     * Attempts follow each other with no pause. Only an ApiException advances retryCount, after
     * being shown to the helper and logged; a null response is attempted again without counting.
     */
    private PackageChangeDto getPackages(PackageService packageService, int retryCount, int pageNumber)
            throws UserActionRequiredException {
        PackageChangeDto packages = null;
        boolean success = false;
        while (retryCount < DownloadParams.getDownloadMaxRetry() && !success) {
            try {
                packages = getPackageFromApi(packageService, pageNumber);
                success = packages != null;
            } catch (ApiException e) {
                DownloadExceptionHelper.checkUserActionRequiredException(e);
                LOGGER.error("{}", new LcpaLogMessage(this.msgContext,
                        new LcpaLogMessageData("Unable to list packages", e).success(MESSAGE_PART_FALSE)));
                retryCount++;
            }
        }
        return packages;
    }

    /**
     * Same attempt rules as getPackages, for the transmitted-package endpoint.
     */
    private Packages getTransmittedPackages(PackageService packageService, int retryCount, int pageNumber)
            throws UserActionRequiredException {
        Packages packages = null;
        boolean success = false;
        while (retryCount < DownloadParams.getDownloadMaxRetry() && !success) {
            try {
                packages = getTransmittedPackageFromApi(packageService, pageNumber);
                success = packages != null;
            } catch (ApiException e) {
                DownloadExceptionHelper.checkUserActionRequiredException(e);
                LOGGER.error("{}", new LcpaLogMessage(this.msgContext,
                        new LcpaLogMessageData("Unable to list transmiited packages", e).success(MESSAGE_PART_FALSE)));
                retryCount++;
            }
        }
        return packages;
    }


    /**
     * A new list downloader is created for each page, asked for events between fromDate and
     * toDate; a null answer is logged here and handled by the caller.
     */
    private PackageChangeDto getPackageFromApi(PackageService packageService, int pageNumber) throws UserActionRequiredException {

        PackageChangeDto packages = downloadHelper.createPackageDownloader(packageService)
                .downloadPackageList(projectId, pageNumber, fromDate, toDate);
        if (packages == null) {
            LOGGER.error("{}", new LcpaLogMessage(this.msgContext, new LcpaLogMessageData(
                    "Unable to start package download - unable to get packages-last-updated ")
                    .success(MESSAGE_PART_FALSE)));
        }
        return packages;
    }

    /**
     * Asks for one page of transmitted packages without a date window; a null answer is logged
     * here.
     */
    private Packages getTransmittedPackageFromApi(PackageService packageService, int pageNumber) throws UserActionRequiredException {

        Packages packages = downloadHelper.createPackageDownloader(packageService)
                .downloadTransmittedPackageList(projectId, pageNumber);
        if (packages == null) {
            LOGGER.error("{}", new LcpaLogMessage(this.msgContext, new LcpaLogMessageData("Unable to get transmitted package")
                    .success(MESSAGE_PART_FALSE)));
        }
        return packages;
    }

    /**
     * Public and setting the volatile flag, it can end a run's polling loops and cancel its pool
     * tasks. The run itself also calls it at the end to reset the counters for the next run.
     */
    public void stopProcessing() throws InterruptedException {
        this.processedPackageCount = 0;
        this.processedAttachmentCount = 0;
        this.packageCount = 0;
        this.stopProcessing = true;
        shutdownExecutor();
    }

    /**
     * Does nothing before the first run. shutdownNow interrupts running tasks, and the wait lasts
     * up to THREAD_SLEEP_LENGTH seconds. An InterruptedException from that wait is passed to the
     * caller.
     */
    private void shutdownExecutor() throws InterruptedException {
        if (this.executor != null) {
            this.executor.shutdownNow();
            this.executor.awaitTermination(THREAD_SLEEP_LENGTH, TimeUnit.SECONDS);
        }
    }
}
