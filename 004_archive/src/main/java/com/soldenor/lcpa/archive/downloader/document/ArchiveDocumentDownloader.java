/*
 * Downloads a project's documents from a remote document service in two pooled stages, metadata
 * first and then files. Each result goes to a DocumentDownloadClient, and progress and tallies are
 * kept on an ArchiveDownloadResult. configure must run first. startDocumentDownload then reads the
 * schema, builds the list of ids, drops ids that were already downloaded and applies the batch
 * limit. It keeps at most DOWNLOAD_POOL_SIZE tasks running by submitting the next one each time
 * one finishes. The volatile stopProcessing flag ends every loop, and the executor, counters and
 * flag are per-instance state shared by these methods.
 */
package com.soldenor.lcpa.archive.downloader.document;

import com.soldenor.lcpa.archive.DownloadExceptionHelper;
import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.archive.apiclient.DocumentService;
import com.soldenor.lcpa.archive.apiclient.ProxySettingsProvider;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;
import com.soldenor.lcpa.archive.converter.DocumentDataToConfidentialUserConverter;
import com.soldenor.lcpa.archive.converter.DocumentDataToDocumentConverter;
import com.soldenor.lcpa.archive.converter.FieldTypeConverter;
import com.soldenor.lcpa.archive.downloader.ArchiveDownloadResult;
import com.soldenor.lcpa.archive.downloader.AuthHttpHeadersProvider;
import com.soldenor.lcpa.archive.downloader.AuthenticationDetailsProvider;
import com.soldenor.lcpa.archive.downloader.DownloadParams;
import com.soldenor.lcpa.archive.downloader.document.dto.AlreadyDownloadedDocInfo;
import com.soldenor.lcpa.archive.downloader.document.dto.DocumentDownloadClientInfo;
import com.soldenor.lcpa.archive.exception.DownloadClientException;
import com.soldenor.lcpa.archive.message.LcpaLogMessage;
import com.soldenor.lcpa.archive.message.LcpaLogMessageContext;
import com.soldenor.lcpa.archive.message.LcpaLogMessageData;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;
import com.soldenor.lcpa.model.xml.ConfidentialUserType;
import com.soldenor.lcpa.model.xml.DocumentFormFieldType;
import com.soldenor.lcpa.model.xml.DocumentFormFieldsType;
import com.soldenor.lcpa.model.xml.DocumentIntegrity;
import com.soldenor.lcpa.model.xml.DocumentType;
import com.soldenor.lcpa.model.xml.MultiValueSchemaFieldType;
import com.soldenor.lcpa.model.xml.RegisterSchemaType;
import com.soldenor.lcpa.model.xml.RegisterSearchType;
import com.soldenor.lcpa.model.xml.SingleValueSchemaFieldType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each request, so the executor, counters
 * and stop flag of one download are not shared with another.
 */
@Component
@Scope("prototype")
public class ArchiveDocumentDownloader {

    /**
     * Status text reused for the initial, the per-document and the final progress updates of the
     * metadata stage.
     */
    private static final String STAGE_3_5_DOWNLOADING_DOCUMENT_METADATA = "Stage 3/5: Downloading document metadata";
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveDocumentDownloader.class);
    /**
     * Multiplier turning a success ratio into a percentage, for example 150 of 200 gives 0.75 *
     * 100 = 75.0.
     */
    private static final int PERCENTAGE = 100;
    /**
     * Pause in milliseconds between polling rounds of the metadata and file loops, and when no
     * file future has finished yet.
     */
    private static final long THREAD_SLEEP_LENGTH = 5;
    /**
     * Milliseconds per retry used by sleep(String, int), for example a retryCount of 2 sleeps 2 *
     * 5000 + 1 = 10001 ms.
     */
    private static long THREAD_SLEEP_RETRY = 5000;

    private String instanceUrl;
    private String projectId;
    private LocalDateTime fromDate;
    private LocalDateTime toDate;
    /**
     * Volatile because stopProcessing() may be called from another thread while the polling loops
     * read it; an interrupted sleep also sets it.
     */
    private volatile boolean stopProcessing;
    /**
     * Extra query parameters passed to every DocumentService; configure turns a null value into an
     * empty string.
     */
    private String queryParams = "";
    /**
     * Number of finished metadata futures taken from the pool. It is set back to zero only by
     * stopProcessing(), not at the start of a download.
     */
    private long processedDocumentCount;
    /**
     * Maximum number of new documents whose metadata is fetched in one run; zero or a negative
     * value means no limit.
     */
    private int docBatchDownloadLimit = 0;


    private AuthHttpHeadersProvider authHttpHeadersProvider = null;
    private ProxySettingsProvider proxySettingsProvider = null;

    /**
     * Documents counted for the metadata stage, including ones skipped by the batch limit and ones
     * attached to mails; stopProcessing() resets it to zero.
     */
    private int documentCount = 0;
    /**
     * Number of file downloads to wait for in downloadFiles, set once the metadata stage has
     * filled filesToDownload.
     */
    private int fileCount = 0;

    @Autowired
    private DocumentDataToDocumentConverter docDataToDocumentConverter;
    @Autowired
    private DocumentDataToConfidentialUserConverter docDataToConfUserConverter;

    @Autowired
    private LcpaLogMessageContext lcpaLogMessageContext;

    @Autowired
    private ArchiveDocumentDownloaderHelper helper;

    /**
     * Created fresh by each startDocumentDownload call, with DownloadParams.DOWNLOAD_POOL_SIZE
     * threads, and shut down in its finally block or by stopProcessing().
     */
    private ExecutorService executor;

    /**
     * Stores the connection and range settings that checkUser and startDocumentDownload later
     * read, so it has to be called before either of them. The API key and authentication details
     * are wrapped into one header provider.
     */
    public void configure(String instanceUrl, String apiKey, String projectId, String apiCallExtraParams,
                          AuthenticationDetailsProvider authenticationDetailsProvider,
                          LocalDateTime fromDate, LocalDateTime toDate, int docBatchDownloadLimit, ProxySettingsProvider proxySettingsProvider) {
        this.authHttpHeadersProvider = new AuthHttpHeadersProvider(authenticationDetailsProvider, apiKey);
        this.proxySettingsProvider = proxySettingsProvider;
        this.instanceUrl = instanceUrl;
        this.projectId = projectId;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.docBatchDownloadLimit = docBatchDownloadLimit;
        if (apiCallExtraParams != null) {
            queryParams = apiCallExtraParams;
        } else {
            queryParams = "";
        }
    }

    /**
     * Checks that the configured credentials can read the project by fetching its schema. Returns
     * a one-element list with the project name; any ApiException becomes a
     * UserActionRequiredException.
     */
    public List<String> checkUser() throws UserActionRequiredException {
        DocumentService documentService = helper.createDocumentService();
        List<String> result = new ArrayList<>();
        documentService.configure(authHttpHeadersProvider, instanceUrl, queryParams, proxySettingsProvider == null ? null : proxySettingsProvider);
        try {
            result.add(documentService.getDocumentSchema(projectId).getProjectName());
        } catch (ApiException e) {
            throw new UserActionRequiredException(e);
        }
        return result;
    }

    /**
     * The label argument is stored as the type, and customLabel as the label shown to the client.
     */
    private FieldType createFieldType(String identifier, String label, String customLabel) {

        FieldType ft = new FieldType();
        ft.setIdentifier(identifier);
        ft.setLabel(customLabel);
        ft.setType(label);
        return ft;
    }

    /**
     * Reads the schema of the configured project and wraps an ApiException in
     * UserActionRequiredException, so the caller sees a problem that needs user action.
     */
    public RegisterSchemaType getDocumentSchema(DocumentService documentService) throws UserActionRequiredException {
        try {
            return documentService.getDocumentSchema(projectId);
        } catch (ApiException e) {
            throw new UserActionRequiredException(e);
        }
    }

    /**
     * Turns each single-value and multi-value schema field into a FieldType, in schema order;
     * entries of any other type are ignored. A null schema, null field container or empty field
     * list gives an empty list.
     */
    public List<FieldType> getDocumentSchemaModifiedFieldNames(RegisterSchemaType documentSchema) throws UserActionRequiredException {

        List<FieldType> result = new LinkedList<>();
        try {
            if (documentSchema != null && documentSchema.getSearchSchemaFields() != null && documentSchema.getSearchSchemaFields().getMultiValueSchemaFieldAndSingleValueSchemaField() != null) {
                if (!documentSchema.getSearchSchemaFields().getMultiValueSchemaFieldAndSingleValueSchemaField().isEmpty()) {
                    for (Object obj : documentSchema.getSearchSchemaFields().getMultiValueSchemaFieldAndSingleValueSchemaField()) {
                        if (obj instanceof SingleValueSchemaFieldType) {
                            SingleValueSchemaFieldType svsft = ((SingleValueSchemaFieldType) obj);
                            // The custom label is the modified field name unless that is null or
                            // blank. For example, a field "Status" with modified name "  " gets
                            // "Status" as its label.
                            result.add(createFieldType(svsft.getIdentifier(), svsft.getFieldName(), (svsft.getModifiedFieldName() == null || svsft.getModifiedFieldName().trim().isEmpty()) ? svsft.getFieldName() : svsft.getModifiedFieldName()));
                        } else if (obj instanceof MultiValueSchemaFieldType) {
                            MultiValueSchemaFieldType mvsft = ((MultiValueSchemaFieldType) obj);
                            result.add(createFieldType(mvsft.getIdentifier(), mvsft.getFieldName(), (mvsft.getModifiedFieldName() == null || mvsft.getModifiedFieldName().trim().isEmpty()) ? mvsft.getFieldName() : mvsft.getModifiedFieldName()));
                        }
                    }
                }
            }

        } catch (Exception e) {
            throw e;
        }
        return result;
    }

    /**
     * Asks every loop to end, resets the document counters and interrupts the running tasks.
     * startDocumentDownload also calls it when a run finishes, so getDocCount returns zero
     * afterwards.
     */
    public void stopProcessing() throws InterruptedException {
        this.stopProcessing = true;
        this.processedDocumentCount = 0;
        this.documentCount = 0;
        shutDownExecutor();
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones; the wait is limited to two
     * seconds, so tasks may still be ending when this returns.
     */
    private void shutDownExecutor() throws InterruptedException {
        if (executor != null) {
            executor.shutdownNow();
            executor.awaitTermination(2, TimeUnit.SECONDS);
        }
    }

    /**
     * Queues the metadata download of one document id on the pool and records its future. Returns
     * false without queuing once stopping has been requested.
     */
    private boolean submitNewMetadataDownload(List<Future<DocumentDataDownloadResult>> futureList, DocumentType documentIntegrity, final DocumentService documentService, ArchiveDownloadResult archiveDownloadResult) {
        if (stopProcessing) {
            return false;
        }
        return futureList.add(executor.submit(() -> {
            // Each task builds its own DocumentDataDownloader from only the id and project id; the
            // fetched metadata comes back inside the task's result.
            DocumentDataDownloader docDown = helper.createDocumentDataDownloader(new DocumentData(documentIntegrity.getDocumentId(), projectId), documentService);
            return docDown.downloadDocumentMetaData(archiveDownloadResult);
        }));
    }

    /**
     * Queues the file download for a document whose metadata result is already known; the future
     * is added to the given list, which downloadFiles polls.
     */
    private boolean submitNewFilesDownload(List<Future<DocumentDataDownloadResult>> futureList, DocumentDataDownloadResult metaDataDownloadResult, final DocumentService documentService, DocumentDownloadClient documentDownloadClient) {
        if (stopProcessing) {
            return false;
        }
        return futureList.add(executor.submit(() -> {
            DocumentDataDownloader docDown = helper.createDocumentDataDownloader(metaDataDownloadResult.getDocumentData(), documentService);
            return docDown.downloadDocumentFiles(metaDataDownloadResult, documentDownloadClient);
        }));
    }

    /**
     * Runs the full metadata and file download for the configured project and fills
     * archiveDownloadResult with progress and final counts. With docAttachedToMailsOnly, only ids
     * from getDocIdsAttachedToMails are fetched. With partialDownload, the 'everythingsince' call
     * is tried before the date-range search. It returns early without final counts when stopping
     * is requested or no document list can be obtained.
     */
    public void startDocumentDownload(DocumentDownloadClient documentDownloadClient, ArchiveDownloadResult archiveDownloadResult, boolean docAttachedToMailsOnly, boolean partialDownload)
            throws UserActionRequiredException, DownloadClientException {

        long startDate = System.currentTimeMillis();
        archiveDownloadResult.setStatusMessage(STAGE_3_5_DOWNLOADING_DOCUMENT_METADATA, 0, 0);
        LOGGER.info("{}",
                new LcpaLogMessage(this.lcpaLogMessageContext,
                        new LcpaLogMessageData()
                                .msg("Document download start, fromDate: " + this.fromDate)
                                .sDate(Instant.ofEpochMilli(startDate)
                                        .atZone(ZoneOffset.UTC)
                                        .format(DownloadParams.MESSAGE_DATE_FORMATTER))));

        // One DocumentService is shared by every task of this run.
        DocumentService documentService = helper.createDocumentService();
        documentService.configure(authHttpHeadersProvider, instanceUrl, queryParams, proxySettingsProvider == null ? null : proxySettingsProvider);
        // Clears a stop request left over from an earlier run before any loop checks the flag.
        stopProcessing = false;
        executor = Executors.newFixedThreadPool(DownloadParams.DOWNLOAD_POOL_SIZE);
        try {

        // ids of documents attached to mails
        Set<String> docIdsAttachedToMails = archiveDownloadResult.getDocIdsAttachedToMails();

        // No mail-attached ids from earlier stages means an empty set, so the later loops need no
        // null checks.
        if (docIdsAttachedToMails == null)
            docIdsAttachedToMails = new HashSet<>();

        // list of doc ids to retry
        Set<String> retryDocIds = documentDownloadClient.getRetryMetadataIds();

        // get documentSchemaModifiedFieldNames for future use
        RegisterSchemaType registerSchemaType = getDocumentSchema(documentService);

        // Project fields for document types are optional: an ApiException here is printed and the
        // download carries on without them.
        try {
            DocumentFormFieldsType documentFormFieldsType = documentService.getDocTypePorjectField(registerSchemaType);
            saveProjectFieldForDocType(documentDownloadClient, documentFormFieldsType);
        } catch (ApiException e2) {
            e2.printStackTrace();
        }

        // notify download client
        List<FieldType> modifiedFieldNames = getDocumentSchemaModifiedFieldNames(registerSchemaType);
        modifiedFieldNames.forEach(v -> documentDownloadClient.schemaModifiedFieldNameReceived(v));

        List<DocumentType> documentList = null;
        List<DocumentType> metadataToDownload = new LinkedList<>();
        List<String> metadataSkipped = new LinkedList<>();

        // A stop request made while the schema was being read ends the run here; the finally block
        // still shuts the executor down.
        if (stopProcessing) {
            return;
        }

        List<DocumentDataDownloadResult> downloadResults = new LinkedList<>();

        // An empty list here means that only the mail-attached ids added further down are
        // downloaded.
        if (docAttachedToMailsOnly) {
            // only documents attached to mails are downloaded
            documentList = new LinkedList<>();
        } else {
            DocumentDownloader documentDownloader = helper.createDocumentDownloader(documentService);
            if (partialDownload) {
                // 'everythingsince' API call (partial download only)
                try {
                    // The 'everythingsince' response carries only integrity records, so each one
                    // is turned into a DocumentType holding just its id.
                    List<DocumentIntegrity> documentIntegrityList = documentDownloader.downloadDocumentsLastUpdated(projectId, fromDate);
                    documentList = new LinkedList<>();
                    // transfer ids to document list
                    for (DocumentIntegrity documentIntegrity : documentIntegrityList) {
                        DocumentType documentType = new DocumentType();
                        documentType.setDocumentId(documentIntegrity.getId());
                        documentList.add(documentType);
                    }
                } catch (Exception e) {
                    // Any failure of the 'everythingsince' call falls back to the paged search
                    // over fromDate and toDate.
                    LOGGER.warn("'everythingsince' API call failed, switch to serach for docs...", e);
                    documentList = getDocumentList(documentDownloader);
                }
            } else {
                documentList = getDocumentList(documentDownloader);
            }
        }

        // A null list comes only from getDocumentList when its first page is null. The failure is
        // logged with its duration and the run ends without setting downloadStarted.
        if (documentList == null) {
            LOGGER.error("{}",
                    new LcpaLogMessage(this.lcpaLogMessageContext,
                            new LcpaLogMessageData("Unable to start documents download - unable to get document-list")
                                    .sDate(Instant.ofEpochMilli(startDate)
                                            .atZone(ZoneOffset.UTC)
                                            .format(DownloadParams.MESSAGE_DATE_FORMATTER))
                                    .fDate(LocalDateTime.now()
                                            .format(DownloadParams.MESSAGE_DATE_FORMATTER))
                                    .duration(Long.toString((System.currentTimeMillis() - startDate)))
                                    .success("false")));
            return;
        } else {
            LOGGER.info("{}", new LcpaLogMessage(this.lcpaLogMessageContext, new LcpaLogMessageData("API call doc metedata count: " + documentList.size())));
        }
        archiveDownloadResult.setDownloadStarted(true);

        // get already downloaded documents info if any
        AlreadyDownloadedDocInfo alreadyDownloadedDocumentInfo = null;
        archiveDownloadResult.setAlreadyDownloadedDocMetadata(0);
        // A failure while reading what the client already holds is logged and rethrown, because
        // the filtering below depends on it.
        try {
            alreadyDownloadedDocumentInfo = documentDownloadClient.getAlreadyDownloadedDocumentInfo();
        } catch (RuntimeException e2) {
            LOGGER.warn("Unable to read alreadyDownloadedDocumentInfo", e2);
            throw e2;
        }
        // Counts stored documents whose file is already downloaded; downloadFiles later starts the
        // success tally from this value.
        archiveDownloadResult.setAlreadyDownloadedDocFiles(countDocsWithoutFiles(alreadyDownloadedDocumentInfo.getAlreadyDownloadedDocumentInfo()));

        archiveDownloadResult.setAlreadyDownloadedDocMetadata(alreadyDownloadedDocumentInfo.getAlreadyDownloadedDocumentIds().size());

        // add doc ids to reatry
        documentList = addRetryDocs(documentList, retryDocIds, alreadyDownloadedDocumentInfo.getAlreadyDownloadedDocumentIds());

        List<Future<DocumentDataDownloadResult>> futureList = new ArrayList<>();

        // 'documentList' == all docs to be exported
        // create now the initial metadataToDownload list (docs to be downloaded minus 'already downloaded docs')
        // and calculate the docCount = docs to be downloaded by the crawler (including previous 'errored' docs)
        //
        // ATTENTION: this list will be modified by adding docs that are attached to mails!
        //
        documentCount = 0;
        boolean docBatchDownloadLimitReached = false;
        int docCountLimitFactor = 0;
        if (stopProcessing)
            return;

        archiveDownloadResult.setDocumentBatchDownloadLimitReached(false);
        // Only ids not yet downloaded are counted. For example, with a limit of 2 and 5 new ids,
        // the first two are queued and the other three are skipped. documentCount ends at 5 and
        // docCountLimitFactor at 5 - 2 = 3, so the metadata loop waits for 5 - 3 = 2 results.
        for (DocumentType documentIntegrity : documentList) {
            if (documentIntegrity.getDocumentId() != null && !alreadyDownloadedDocumentInfo.getAlreadyDownloadedDocumentIds().contains(documentIntegrity.getDocumentId())) {
                // apply doc-batch download limit
                if (!docBatchDownloadLimitReached && this.docBatchDownloadLimit > 0 && this.docBatchDownloadLimit <= metadataToDownload.size()) {
                    LOGGER.info("{}",
                            new LcpaLogMessage(this.lcpaLogMessageContext,
                                    new LcpaLogMessageData("Applied doc batch download limit: " + this.docBatchDownloadLimit + " out of " + documentList.size())));
                    docBatchDownloadLimitReached = true;
                    archiveDownloadResult.setDocumentBatchDownloadLimitReached(true);
                }
                documentCount++;
                if (!docBatchDownloadLimitReached) {
                    metadataToDownload.add(documentIntegrity);
                } else {
                    metadataSkipped.add(documentIntegrity.getDocumentId());
                }
                // This is recalculated for each skipped id, so the factor holds the total number
                // of skipped ids. Mail ids counted later are added after this, so they raise the
                // loop target.
                if (docBatchDownloadLimitReached) {
                    // when doc-batch download limit is reached we will substract from the documentCount the number of skipped docs
                    docCountLimitFactor = documentCount - this.docBatchDownloadLimit;
                }
            }
        }
        LOGGER.info("{}",
                new LcpaLogMessage(this.lcpaLogMessageContext,
                        new LcpaLogMessageData("AlreadyDownloadedDocMetadata for this update, count: " + archiveDownloadResult.getAlreadyDownloadedDocMetadata()))
                        + ", initial doc metadata to be downloaded count: " + metadataToDownload.size());
        // remove from 'docIdsAttachedToMails' any id that is already queued for download
        for (DocumentType documentIntegrity : metadataToDownload) {
            if (docIdsAttachedToMails.contains(documentIntegrity.getDocumentId()))
                docIdsAttachedToMails.remove(documentIntegrity.getDocumentId());
        }
        LOGGER.info("{}",
                new LcpaLogMessage(this.lcpaLogMessageContext,
                        new LcpaLogMessageData("Adding documents attached to mails, count: " + docIdsAttachedToMails.size()).contentCount(Integer.toString(docIdsAttachedToMails.size()))));
        // add documents attached to mails
        for (String docId : docIdsAttachedToMails) {
            // Mail-attached documents are queued even beyond the batch limit. A skipped id that is
            // also attached to a mail moves from the skipped list to the queue.
            if (docId != null && !alreadyDownloadedDocumentInfo.getAlreadyDownloadedDocumentIds().contains(docId)) {
                documentCount++;
                DocumentType di = new DocumentType();
                di.setDocumentId(docId);
                metadataToDownload.add(di);
                // remove from 'skip' list, the doc is downloaded now
                if (metadataSkipped.contains(docId))
                    metadataSkipped.remove(docId);
            }
        }
        LOGGER.info("{}",
                new LcpaLogMessage(this.lcpaLogMessageContext,
                        new LcpaLogMessageData("after - Adding documents attached to mails. Doc metadata to be downloaded count: " + metadataToDownload.size())));

        // calculate docCount as:
        // number of docs to download
        // + number of docs that were successfully downloaded on last update/s
        // + number of docs that are skipped
        archiveDownloadResult.setDocCount(metadataToDownload.size() + alreadyDownloadedDocumentInfo.getAlreadyDownloadedDocumentIds().size() + metadataSkipped.size());

        // this represents now the docCount = docs to be downloaded
        archiveDownloadResult.setDocMetaDataAttempted(metadataToDownload.size());

        LOGGER.info("{}",
                new LcpaLogMessage(this.lcpaLogMessageContext,
                        new LcpaLogMessageData("setDocCount: " + archiveDownloadResult.getDocCount())) + " = toDownload: " + metadataToDownload.size()
                        + " + alreadyDownloaded: " + alreadyDownloadedDocumentInfo.getAlreadyDownloadedDocumentIds().size()
                        + " + skipped: " + metadataSkipped.size());
        LOGGER.info("{}",
                new LcpaLogMessage(this.lcpaLogMessageContext,
                        new LcpaLogMessageData("setDocMetaDataAttempted: " + archiveDownloadResult.getDocMetaDataAttempted())));

        // store doc ids to be downloaded as retry ids
        for (DocumentType documentType : metadataToDownload) {
            archiveDownloadResult.getRetryDocIds().add(documentType.getDocumentId());
        }

        // download metadata for the documents
        long stageStart = System.currentTimeMillis();

        LOGGER.info("{}",
                new LcpaLogMessage(this.lcpaLogMessageContext,
                        new LcpaLogMessageData("Final document metadata to download count: " + metadataToDownload.size())));

        Iterator<DocumentType> metadataToDownloadIterator = metadataToDownload.iterator();
        // Primes the pool with up to DOWNLOAD_POOL_SIZE tasks. With fewer ids than threads, next()
        // throws NoSuchElementException and the extra rounds add nothing; the rest are submitted
        // as tasks finish.
        for (int i = 0; i < DownloadParams.DOWNLOAD_POOL_SIZE; i++) {
            if (stopProcessing) {
                return;
            }
            try {
                submitNewMetadataDownload(futureList, metadataToDownloadIterator.next(), documentService, archiveDownloadResult);
            } catch (NoSuchElementException e1) {
                // do nothing
            }
        }

        archiveDownloadResult.setStatusMessage(STAGE_3_5_DOWNLOADING_DOCUMENT_METADATA, 0, documentCount);
        LOGGER.info("{}",
                new LcpaLogMessage(this.lcpaLogMessageContext,
                        new LcpaLogMessageData("Document list downloaded, count " + documentList.size() + " documents")
                                .contentCount(Integer.toString(documentCount))
                                .sDate(Instant.ofEpochMilli(stageStart)
                                        .atZone(ZoneOffset.UTC)
                                        .format(DownloadParams.MESSAGE_DATE_FORMATTER))
                                .success(Integer.toString(alreadyDownloadedDocumentInfo.getAlreadyDownloadedDocumentIds().size()))
                                .duration(Long.toString((System.currentTimeMillis() - stageStart)))));


        stageStart = System.currentTimeMillis();
        // The id list is not read after this point, and clearing it releases its entries while the
        // metadata results are collected.
        documentList.clear();

        List<DocumentDataDownloadResult> filesToDownload = new LinkedList<>();
        // Polls until the expected number of futures has been handled. A round with no finished
        // future adds null to downloadResults, and the later loops skip those nulls. Each round
        // sleeps briefly, so this does not spin.
        while (processedDocumentCount < (documentCount - docCountLimitFactor) && !stopProcessing) {
            DocumentDataDownloadResult downloadResult = loopMetaDataDownload(documentDownloadClient, documentService, futureList,
                    filesToDownload, metadataToDownloadIterator, archiveDownloadResult);
            downloadResults.add(downloadResult);
            archiveDownloadResult.setStatusMessage(STAGE_3_5_DOWNLOADING_DOCUMENT_METADATA, processedDocumentCount, documentCount);

            sleep("unable to sleep while getting document metadata for project id") ;
        }

        if (stopProcessing) {
            return;
        }

        // recalculate doc count
        // do not add documents that are not visible (== "failed")
        int notVisible = 0;
        // Results whose document is not visible are not counted in the final docCount, for example
        // 17 documents with 2 not visible become 15.
        for (DocumentDataDownloadResult r : downloadResults) {
            if (r != null && !r.isVisible()) {
                notVisible++;
            }
        }
        archiveDownloadResult.setDocCount(archiveDownloadResult.getDocCount() - notVisible);

        // files download
        for (DocumentDownloadClientInfo di : alreadyDownloadedDocumentInfo.getAlreadyDownloadedDocumentInfo()) {
            if (!di.isFilesAreDownloaded()) {
                DocumentData docData = new DocumentData(di.getDocumentId(), projectId);
                DocumentDataDownloadResult x = new DocumentDataDownloadResult();
                x.setMarkupFileDownloadNeeded(di.getNumberOfMarkups() > 0);
                x.setDocumentData(docData);
                filesToDownload.add(x);
            }
        }

        // fileCount covers both the documents the client asked files for during this run and the
        // ones left over from earlier runs.
        fileCount = filesToDownload.size();
        archiveDownloadResult.setDocFileAttempted(fileCount);

        LOGGER.info("{}",
                new LcpaLogMessage(this.lcpaLogMessageContext,
                        new LcpaLogMessageData("Documents metadata downloaded, processing " + fileCount + " files")
                                .sDate(Instant.ofEpochMilli(stageStart)
                                        .atZone(ZoneOffset.UTC)
                                        .format(DownloadParams.MESSAGE_DATE_FORMATTER))
                                .duration(Long.toString((System.currentTimeMillis() - stageStart)))));

        archiveDownloadResult.setStatusMessage("Stage 4/5: Downloading document files", 0, fileCount);
        if (stopProcessing) {
            return;
        }
        List<Future<DocumentDataDownloadResult>> fileDataDownloadSet = new LinkedList<>();
        Iterator<DocumentDataDownloadResult> filesToDownloadIterator = filesToDownload.iterator();
        // Primes the file stage the same way as the metadata stage; submitNewFilesDownload itself
        // refuses new work once stopping has been requested.
        for (int i = 0; i < DownloadParams.DOWNLOAD_POOL_SIZE; i++) {
            try {
                submitNewFilesDownload(fileDataDownloadSet, filesToDownloadIterator.next(), documentService, documentDownloadClient);
            } catch (NoSuchElementException e1) {
                // do nothing
            }
        }
        downloadFiles(fileDataDownloadSet, archiveDownloadResult, filesToDownloadIterator, documentDownloadClient, documentService);
        // Final tallies are computed only when the run was not stopped; a stopped run returns with
        // the partial counts gathered so far.
        if (!stopProcessing) {
            // summary message for ArchiveDownloadResult
            documentDownloadClient.linkDocumentAttachments(archiveDownloadResult);
            // Sums the reported and downloaded sizes over all metadata results and counts each
            // successful metadata download once.
            for (DocumentDataDownloadResult r : downloadResults) {
                if (r != null) {
                    // append summary message to r
                    r.addSummaryMessage();
                    archiveDownloadResult.setTotalDocSizeMetaData(archiveDownloadResult.getTotalDocSizeMetaData() + r.getFileSizeByMetaData());
                    archiveDownloadResult.setTotalDocSizeDownloaded(archiveDownloadResult.getTotalDocSizeDownloaded() + r.getFileSizeDownloaded());
                    if (r.isMetaDataDownloaded()) {
                        archiveDownloadResult.setDocMetadataSuccess(archiveDownloadResult.getDocMetadataSuccess() + 1);
                    }
                }
            }

            // metadata completed count, then add the previously downloaded metadata to the success count
            archiveDownloadResult.setDocMetaDataCompleted(archiveDownloadResult.getDocMetadataSuccess());
            archiveDownloadResult.setDocMetadataSuccess(archiveDownloadResult.getDocMetadataSuccess() + archiveDownloadResult.getAlreadyDownloadedDocMetadata());

            // file completed count, then add the previously downloaded files to the success count
            archiveDownloadResult.setDocFileCompleted(archiveDownloadResult.getDocAttachmentSuccess());
            archiveDownloadResult.setDocAttachmentSuccess(archiveDownloadResult.getDocAttachmentSuccess() + archiveDownloadResult.getAlreadyDownloadedDocFiles());

            // The attachment count and success are then read again from the client's stored state,
            // replacing the tallies above. If that read fails, the tallies stay in place.
            try {
                alreadyDownloadedDocumentInfo = documentDownloadClient.getAlreadyDownloadedDocumentInfo();
                archiveDownloadResult.setDocAttachmentCount(countDocsWithFiles(alreadyDownloadedDocumentInfo.getAlreadyDownloadedDocumentInfo()));
                archiveDownloadResult.setDocAttachmentSuccess(countDocsWithDownloadedFiles(alreadyDownloadedDocumentInfo.getAlreadyDownloadedDocumentInfo()));
            } catch (RuntimeException e2) {
                LOGGER.warn("Unable to read alreadyDownloadedDocumentInfo", e2);
            }

            // A docCount of zero reports 100% instead of dividing by zero.
            if (archiveDownloadResult.getDocCount() > 0) {
                archiveDownloadResult.setDocumentMetadataPercentage(((double) archiveDownloadResult.getDocMetadataSuccess() / (double) archiveDownloadResult.getDocCount()) * PERCENTAGE);
            } else {
                // no doc to be downloaded: report 100%
                archiveDownloadResult.setDocumentMetadataPercentage(PERCENTAGE);
            }

            if (archiveDownloadResult.getDocAttachmentCount()  > 0) {
                archiveDownloadResult.setDocumentFilePercentage(((double) archiveDownloadResult.getDocAttachmentSuccess() / (double) archiveDownloadResult.getDocAttachmentCount()) * PERCENTAGE);
            } else {
                // no doc-file to be downloaded: report 100%
                archiveDownloadResult.setDocumentFilePercentage(PERCENTAGE);
            }

            LOGGER.info("{}",
                    new LcpaLogMessage(this.lcpaLogMessageContext,
                            new LcpaLogMessageData()
                                    .msg("Document download end")
                                    .contentCount(Integer.toString(documentCount))
                                    .sDate(Instant.ofEpochMilli(startDate)
                                            .atZone(ZoneOffset.UTC)
                                            .format(DownloadParams.MESSAGE_DATE_FORMATTER))
                                    .fDate(LocalDateTime.now()
                                            .format(DownloadParams.MESSAGE_DATE_FORMATTER))
                                    .duration(Long.toString((System.currentTimeMillis() - startDate)))));
        } else {
            return;
        }
        // Ends the run through stopProcessing(), which also resets the counters; an interruption
        // while waiting for the pool is logged and the thread's interrupt flag is set again.
        try {
            this.stopProcessing();
        } catch (InterruptedException e) {
            LOGGER.debug("problem at the end of download process", e);
            Thread.currentThread().interrupt();
        }
        } finally {
            // Runs on every exit from the try block, including the early returns and thrown
            // exceptions, so no pool threads stay alive after this method.
            executor.shutdownNow();
        }
    }

    /**
     * Sends each project form field of the document types to the client as a field type of the
     * class found under the name "PROJECTFIELD_TYPE"; a null field list sends nothing.
     */
    private void saveProjectFieldForDocType(DocumentDownloadClient documentDownloadClient, DocumentFormFieldsType documentFormFieldsType) {
        if (documentFormFieldsType.getDocumentProjectFormField() != null) {
            for (DocumentFormFieldType documentFormFieldType : documentFormFieldsType.getDocumentProjectFormField()) {
                documentDownloadClient.documentFieldTypeReceived(
                        new FieldTypeConverter().convertDocTypeProjectFieldType(documentFormFieldType),
                        FieldTypeClass.findByName("PROJECTFIELD_TYPE"));
            }
        }
    }

    /**
     * Reads page 1 of the date-range search, then appends every further page to that same list.
     * For example, with 3 total pages, pages 2 and 3 are added to the list from page 1. Zero total
     * results gives a new empty list; a null first page gives null.
     */
    private List<DocumentType> getDocumentList(DocumentDownloader documentDownloader) throws UserActionRequiredException {
        List<DocumentType> documentList = null;
        int pageNumber = 1;
        RegisterSearchType registerType = documentDownloader.downloadDocumentList(projectId, fromDate, toDate, pageNumber);
        if (registerType != null) {
            if (registerType.getTotalResults() == 0) {
                return new ArrayList<>();
            }
            documentList = registerType.getSearchResults().getDocument();
            if (registerType.getTotalPages() > 1) {
                for (int i = pageNumber + 1; i <= registerType.getTotalPages(); i++) {
                    registerType = documentDownloader.downloadDocumentList(projectId, fromDate, toDate, i);
                    documentList.addAll(registerType.getSearchResults().getDocument());
                }
            }
        }
        return documentList;
    }

    // counts the docs whose file is already downloaded
    private int countDocsWithoutFiles(Set<DocumentDownloadClientInfo> alreadyDownloadedDocumentInfo) {
        int result = 0;
        for (DocumentDownloadClientInfo documentDownloadClientInfo : alreadyDownloadedDocumentInfo) {
            if (documentDownloadClientInfo.isFileIsDownloaded())
                result++;
        }
        return result;
    }

    /**
     * Counts stored documents that have a non-empty filename, which becomes the attachment total
     * for the file percentage.
     */
    private int countDocsWithFiles(Set<DocumentDownloadClientInfo> alreadyDownloadedDocumentInfo) {
        int result = 0;
        for (DocumentDownloadClientInfo documentDownloadClientInfo : alreadyDownloadedDocumentInfo) {
            if (documentDownloadClientInfo.getFilename()!= null && !documentDownloadClientInfo.getFilename().isEmpty())
                result++;
        }
        return result;
    }

    /**
     * Counts stored documents that have a non-empty filename and whose file is downloaded, which
     * becomes the attachment success count.
     */
    private int countDocsWithDownloadedFiles(Set<DocumentDownloadClientInfo> alreadyDownloadedDocumentInfo) {
        int result = 0;
        for (DocumentDownloadClientInfo documentDownloadClientInfo : alreadyDownloadedDocumentInfo) {
            if (documentDownloadClientInfo.getFilename() != null && !documentDownloadClientInfo.getFilename().isEmpty() && documentDownloadClientInfo.isFileIsDownloaded())
                result++;
        }
        return result;
    }

    /**
     * Takes one finished file future per round, submits the next queued file in its place and adds
     * its outcome to the result counters. It stops after fileCount futures or when stopping is
     * requested. The counter is counted once per finished future, whether it succeeded or threw.
     */
    private void downloadFiles(List<Future<DocumentDataDownloadResult>> fileDataDownloadList, ArchiveDownloadResult archiveDownloadResult,
                               Iterator<DocumentDataDownloadResult> filesToDownloadIterator, DocumentDownloadClient documentDownloadClient,
                               DocumentService documentService) throws UserActionRequiredException {
        AtomicReference<Long> processedFileDataCount = new AtomicReference<>(0L);
        while (processedFileDataCount.get() < fileCount && !stopProcessing) {
            Future<DocumentDataDownloadResult> doneFileDataFuture = getDoneFileFuture(fileDataDownloadList);
            // No finished future yet; getDoneFileFuture has already slept, so the loop polls
            // again.
            if (doneFileDataFuture == null) {
                continue;
            }
            fileDataDownloadList.remove(doneFileDataFuture);
            try {
                submitNewFilesDownload(fileDataDownloadList, filesToDownloadIterator.next(), documentService, documentDownloadClient);
            } catch (NoSuchElementException e1) {
                // do nothing
            }
            try {
                DocumentDataDownloadResult downloadResult = doneFileDataFuture.get();
                // A markup is counted as expected only when the file data itself was downloaded,
                // while markup success is counted on its own.
                if (downloadResult.isFileDataDownloaded()) {
                    archiveDownloadResult.setDocAttachmentSuccess(archiveDownloadResult.getDocAttachmentSuccess() + 1);
                    if (downloadResult.isMarkupFileDownloadNeeded()) {
                        archiveDownloadResult.setDocMarkupCount(archiveDownloadResult.getDocMarkupCount() + 1);
                    }
                }
                if (downloadResult.isMarkupFileDownloaded()) {
                    archiveDownloadResult.setDocMarkupSuccess(archiveDownloadResult.getDocMarkupSuccess() + 1);
                }
                if (!downloadResult.getApiExceptions().isEmpty() || downloadResult.getRetryCount() > 1) {
                    // log warning messages of the result
                    LOGGER.info("{}", downloadResult.toString(this.lcpaLogMessageContext));
                }
                // if file download is needed and not successful, add the error (there might be multiple downloads of the file data)
                if (downloadResult.isFilesDownloadNeeded() && !downloadResult.isFileDataDownloaded()) {
                    archiveDownloadResult.getApiErrorsToReport().addAll(downloadResult.getApiExceptions());
                }
            } catch (Exception e) {
                // The exception goes to DownloadExceptionHelper.checkUserActionRequiredException
                // before the failure is logged and the loop moves on.
                DownloadExceptionHelper.checkUserActionRequiredException(e);
                LOGGER.error("error downloading files, project id:" + projectId, e);
            }
            processedFileDataCount.set(processedFileDataCount.get() + 1);
            fileDataDownloadList.remove(doneFileDataFuture);
            archiveDownloadResult.setStatusMessage("Stage 4/5: Downloading document files", processedFileDataCount.get(), fileCount);

            sleep("unable to sleep while getting document files for project id") ;
        }
    }

    /**
     * Returns the first finished future in list order, or sleeps briefly and returns null when
     * none has finished.
     */
    private Future<DocumentDataDownloadResult> getDoneFileFuture(List<Future<DocumentDataDownloadResult>> fileDataFutureList) {
        for (Future<DocumentDataDownloadResult> fileDataFuture : fileDataFutureList) {
            if (fileDataFuture.isDone()) {
                return fileDataFuture;
            }
        }
        sleep("no done files download to process...");
        return null;
    }

    /**
     * Handles at most one finished metadata future per call. It removes that future, submits the
     * next queued id and passes the outcome to the client; documents that need files go to
     * filesToDownload. Returns null when no future has finished or when processing failed.
     */
    private DocumentDataDownloadResult loopMetaDataDownload(DocumentDownloadClient documentDownloadClient, DocumentService documentService,
                                                            List<Future<DocumentDataDownloadResult>> futureList, List<DocumentDataDownloadResult> filesToDownload,
                                                            Iterator<DocumentType> metadataToDownloadIterator,
                                                            ArchiveDownloadResult archiveDownloadResult) throws UserActionRequiredException, DownloadClientException {
        DocumentDataDownloadResult downloadResults = null;
        Future<DocumentDataDownloadResult> doneFuture = null;
        for (Future<DocumentDataDownloadResult> future : futureList) {
            // Once stopping is requested no future is picked, so the call returns null and the
            // caller's loop ends on the flag.
            if (!stopProcessing && future.isDone()) {
                doneFuture = future;
                break;
            }
        }

        if (doneFuture != null) {
            futureList.remove(doneFuture);

            try {
                submitNewMetadataDownload(futureList, metadataToDownloadIterator.next(), documentService, archiveDownloadResult);
            } catch (NoSuchElementException e1) {
                // do nothing
            }

            // Counted before processing, so a failed result still moves the loop toward its
            // target.
            processedDocumentCount++;
            DocumentDataDownloadResult downloadResult = processMetaDataDownload(documentDownloadClient, doneFuture);
            if (downloadResult == null) {
                DocumentDataDownloadResult tempMessage = new DocumentDataDownloadResult();
                tempMessage.getDownloadMessages().add("result of document metadata download is null, look for error description in previous messages");
                LOGGER.info("{}", tempMessage.toString(this.lcpaLogMessageContext));
            } else {
                if (downloadResult.isFilesDownloadNeeded()) {
                    filesToDownload.add(downloadResult);
                } else {
                    if (!downloadResult.getApiExceptions().isEmpty() || downloadResult.getRetryCount() > 1) {
                        // log warning messages of the result
                        LOGGER.info("{}", downloadResult.toString(this.lcpaLogMessageContext));
                    }
                }
                downloadResults = downloadResult;
            }
        }
        return downloadResults;
    }

    private void sleep(String message) {
        sleep(message, THREAD_SLEEP_LENGTH);
    }

    /**
     * Waits retryCount times THREAD_SLEEP_RETRY milliseconds plus one.
     */
    private void sleep(String message, int retryCount) {
        sleep(message, (THREAD_SLEEP_RETRY * retryCount) + 1);
    }

    /**
     * An interrupt during the sleep stops the whole download: the flag is set, the pool is shut
     * down and the thread's interrupt flag is set again, once even if the shutdown wait is
     * interrupted too.
     */
    private void sleep(String message, long ms) {
        try {
            Thread.currentThread().sleep(ms);
        } catch (InterruptedException e) {
            // The message is joined directly with the project id, so the messages passed in end
            // where the id is appended.
            LOGGER.error(message + projectId, e);
            stopProcessing = true;
            boolean alreadyInterupted = false;
            try {
                shutDownExecutor();
            } catch (InterruptedException e1) {
                // Restore interrupted state...
                Thread.currentThread().interrupt();
                alreadyInterupted = true;
            }
            if (!alreadyInterupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Waits for the task's result. When a client is present and the metadata arrived, confidential
     * users are sent first, then the converted document. The client's answer decides whether files
     * are still needed. Any exception, including a failed task, is logged and gives a null result.
     */
    private DocumentDataDownloadResult processMetaDataDownload(DocumentDownloadClient documentDownloadClient,
                                                               Future<DocumentDataDownloadResult> future) throws UserActionRequiredException, DownloadClientException {
        DocumentDataDownloadResult downloadResult;
        try {
            downloadResult = future.get();
            if (documentDownloadClient != null && downloadResult.isMetaDataDownloaded()) {
                // convert confidential users
                convertConfidentialUsers(documentDownloadClient, downloadResult);

                // The boolean returned by the client becomes filesDownloadNeeded, which
                // loopMetaDataDownload uses to queue the file download.
                downloadResult.setFilesDownloadNeeded(documentDownloadClient.documentMetaDataReceived(docDataToDocumentConverter.convertDocumentData(downloadResult.getDocumentData()), downloadResult));
                // clear XML objects from downloadResult
                clearXmlData(downloadResult);
            } else {
                LOGGER.debug("no document metadata ({}) or download client set! ({})", downloadResult.isMetaDataDownloaded(), documentDownloadClient);
            }
        } catch (Exception e) {
            DownloadExceptionHelper.checkUserActionRequiredException(e);
            downloadResult = null;
            LOGGER.error("error processing metadata download!", e);
        }
        return downloadResult;
    }

    /**
     * Sends each confidential user of the document to the client after conversion; a null or empty
     * list sends nothing.
     */
    private void convertConfidentialUsers(DocumentDownloadClient documentDownloadClient, DocumentDataDownloadResult downloadResult) throws DownloadClientException {
        if (downloadResult.getDocumentData().getConfidentialUsers() != null && !downloadResult.getDocumentData().getConfidentialUsers().isEmpty()) {
            for (ConfidentialUserType userType : downloadResult.getDocumentData().getConfidentialUsers()) {
                documentDownloadClient.documentConfidentialUserReceived(docDataToConfUserConverter.convertDocumentData(userType));
            }
        }
    }

    /**
     * Drops the event log, metadata and search data after the client has received them. The result
     * object remains in downloadResults until the run ends, and only its summary and size fields
     * are read later.
     */
    private void clearXmlData(DocumentDataDownloadResult downloadResult) {
        if (downloadResult.getDocumentData().getDocumentEventLog() != null) {
            downloadResult.getDocumentData().getDocumentEventLog().clear();
            downloadResult.getDocumentData().setDocumentEventLog(null);
        }
        if (downloadResult.getDocumentData().getDocumentMetaData() != null) {
            downloadResult.getDocumentData().setDocumentMetaData(null);
        }
        if (downloadResult.getDocumentData().getDocumentSearchData() != null) {
            downloadResult.getDocumentData().setDocumentSearchData(null);
        }
    }

    /**
     * Returns the counted documents of the current run. stopProcessing() resets this to zero,
     * including at the end of a completed run.
     */
    public int getDocCount() {
        return this.documentCount;
    }

    public String getInstanceUrl() {
        return instanceUrl;
    }

    /**
     * Appends a DocumentType for each retry id that is not already downloaded. A null list is
     * returned unchanged, and the list passed in is changed in place.
     */
    private List<DocumentType> addRetryDocs(List<DocumentType> docsList, Set<String> retryDocIds, Set<String> alreadyDownloadedDocIds) {
        if (docsList == null) {
            return docsList;
        }
        for (String docId : retryDocIds) {
            if (alreadyDownloadedDocIds.contains(docId)) {
                continue;
            }
            DocumentType integrity = new DocumentType();
            integrity.setDocumentId(docId);
            docsList.add(integrity);
        }
        return docsList;
    }
}
