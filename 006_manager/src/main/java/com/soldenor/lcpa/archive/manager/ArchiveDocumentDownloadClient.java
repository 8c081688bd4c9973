/*
 * Stores what the archive downloader reports (document metadata, confidential users and field
 * types) through JPA, writes each downloaded document or markup file into a dated folder under
 * archiveFilesPath, and later links registered attachments to stored documents. Most database work
 * is handed to ArchiveDocumentDownloadClientT together with one of two entity managers: the AR
 * unit for documents and the INFO unit for retry lists. saveFile only works for documents that
 * documentMetaDataReceived has already stored, because it looks the row up by content id and
 * returns -1 when none is found. The volatile stopProcessing flag can be set by stopProcessing()
 * or by the free-space watcher thread in saveFile, and it makes file writes fail until
 * enableProcessing() clears it. archiveFilesPath has to be set before any file is saved.
 */
package com.soldenor.lcpa.archive.manager;

import com.soldenor.lcpa.archive.apiclient.ApiFileType;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;
import com.soldenor.lcpa.archive.downloader.ArchiveDownloadResult;
import com.soldenor.lcpa.archive.downloader.document.DocumentDataDownloadResult;
import com.soldenor.lcpa.archive.downloader.document.DocumentDownloadClient;
import com.soldenor.lcpa.archive.downloader.document.dto.AlreadyDownloadedDocInfo;
import com.soldenor.lcpa.archive.downloader.document.dto.DocumentDownloadClientInfo;
import com.soldenor.lcpa.archive.exception.DownloadClientException;
import com.soldenor.lcpa.archive.message.LcpaLogMessage;
import com.soldenor.lcpa.archive.message.LcpaLogMessageContext;
import com.soldenor.lcpa.archive.message.LcpaLogMessageData;
import com.soldenor.lcpa.model.entity.lcpa.ConfidentialUser;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.DocumentEventLog;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.FieldValue;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * processes data downloaded from the archive API.
 *
 */
@Lazy
@Component
@Scope("prototype")
public class ArchiveDocumentDownloadClient implements DocumentDownloadClient {

    // logger
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveDocumentDownloadClient.class);

    // format for local filename
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    // database entity manager
    @PersistenceContext(unitName = "persistenceUnitAR")
    private EntityManager entityManager;

    /**
     * Second persistence unit, used only by the two retry-id lookups (getRetryDocumentsInDb and
     * getRetryDocsInDb); every other query goes through entityManager.
     */
    @PersistenceContext(unitName = "persistenceUnitINFO")
    private EntityManager entityManagerInfo;


    // path to stored archive files
    private String archiveFilesPath;

    /**
     * Context passed into each structured LcpaLogMessage logged by saveFile.
     */
    @Autowired
    private LcpaLogMessageContext lcpaLogMessageContext;

    /**
     * Supplies dictionary values for event log entries; its cache is loaded on first use in
     * documentMetaDataReceived.
     */
    @Autowired
    private DictValueLocalManager dictManager;

    // processing flag
    private volatile boolean stopProcessing;
    
    /**
     * Runs the queries and persists for most helpers below, always using the entity manager handed
     * to it.
     */
    @Autowired
    private ArchiveDocumentDownloadClientT archiveDocumentDownloadClientT;
    

    /**
     * Each row from getDocumentsInDb is read by position: [0] document id, [1] files-downloaded
     * flag, [2] filename, [3] file-downloaded flag, [4] markup count. A flag counts as true unless
     * it is null or its text equals "false" in any case, so Boolean.TRUE, "TRUE" and "1" are all
     * true. Columns 2 and 4 must not be null, and column 4 must parse as an int, or a runtime
     * exception escapes.
     */
    @Override
    public AlreadyDownloadedDocInfo getAlreadyDownloadedDocumentInfo()
        throws DownloadClientException {
    	
        AlreadyDownloadedDocInfo result = new AlreadyDownloadedDocInfo();
        Set<DocumentDownloadClientInfo> infoset = new HashSet<>();
        Set<String> idset = new HashSet<>();
        List<Object[]> docsInDb = getDocumentsInDb();
        
        for (Object[] dbdata : docsInDb) {
            DocumentDownloadClientInfo info = new DocumentDownloadClientInfo();
            
            idset.add(dbdata[0].toString());
            info.setDocumentId(dbdata[0].toString());
            info.setFilesAreDownloaded(dbdata[1] != null && 
               !dbdata[1].toString().equalsIgnoreCase("false"));
            info.setFilename(dbdata[2].toString());
            info.setFileIsDownloaded(dbdata[3] != null && 
               !dbdata[3].toString().equalsIgnoreCase("false"));
            info.setNumberOfMarkups(Integer.parseInt(dbdata[4].toString()));
            infoset.add(info);
        }
        // Retry ids come from the INFO unit and are copied into a HashSet, so duplicate ids
        // collapse to one.
        result.setRetryDocumentIds(new HashSet<>(getRetryDocumentsInDb()));
        result.setAlreadyDownloadedDocumentInfo(infoset);
        result.setAlreadyDownloadedDocumentIds(idset);
        
        return result;
    }

    private List<Object[]> getDocumentsInDb() throws DownloadClientException {

    	return archiveDocumentDownloadClientT.getDocumentsInDb(entityManager);
    }
    private List<String> getRetryDocumentsInDb() throws DownloadClientException {

    	return archiveDocumentDownloadClientT.getRetryDocumentsInDb(entityManagerInfo);
    }


    /**
     * Returns true when the document has a non-empty filename, meaning a file is still to be
     * fetched. A document already in the database is judged by its stored filename, and the
     * incoming metadata is dropped, not merged. Every RuntimeException, including parse errors and
     * null lists below, is wrapped in DownloadClientException.
     */
    @Override
    public boolean documentMetaDataReceived(Document document, DocumentDataDownloadResult docDataDownloadResult)
            throws DownloadClientException {
        Document documentInDb = null;
        Document supersededDocument = null;
        try {
            // skip documents that are already stored in db
            documentInDb = getDocument(document.getDocumentId());
            if (documentInDb != null) {
                LOGGER.warn("Document already in database {}", document.getDocumentId());
                return (documentInDb.getFilename() != null && !documentInDb.getFilename().isEmpty());
            }

            // Sets filesAreDownloaded before the first persist, so the stored row already says
            // whether any file remains to fetch.
            checkDocumentFilesMetadata(document);
            
            // if incoming document is current, then check for a current versions in db
            if (Boolean.TRUE.equals(document.getCurrent())) {
                // The row that was current for the same document number is marked not current and
                // saved before the new document is stored.
                supersededDocument = getDocumentByDocNo(document.getDocumentNumber());
                // if there is any, set it as not current
                if (supersededDocument != null) {
                    supersededDocument.setCurrent(false);
                    persistDocument(supersededDocument);
                }
            }

            // An index of -1 is read as an unloaded dictionary cache.
            if (dictManager.getDictValueIndex() == -1) {
                dictManager.loadLocalCache();
            }

            // check that event types are valid. if necessary add them to local dictionary
            List<DocumentEventLog> documentEventLog = document.getDocumentEventLog();
            // For each event log entry, any of the four references that is missing is filled with
            // a dictionary value built from the entry's raw text. A null event log list raises
            // NullPointerException, which the catch wraps.
            for (DocumentEventLog eventlog : documentEventLog) {

                if (eventlog.getEventType() == null) {
                    eventlog.setEventType(dictManager.createDictionaryValue(eventlog.getEventTypeValue()));
                }

                if (eventlog.getOrganization() == null) {
                    eventlog.setOrganization(dictManager.createDictionaryValue(eventlog.getOrganizationValue()));
                }

                if (eventlog.getUser() == null) {
                    eventlog.setUser(dictManager.createDictionaryValue(eventlog.getUserValue()));
                }

                if (eventlog.getEvent() == null) {
                    eventlog.setEvent(dictManager.createDictionaryValue(eventlog.getEventValue()));
                }

            }

            // A null id list is treated as empty. The id strings are parsed with Long.parseLong,
            // so a non-numeric id aborts the whole call. Ids with no matching user are skipped
            // silently.
            Set<String> idAccessList = (document.getConfidentialUserIdAccessList()==null) ? new HashSet<>() : document.getConfidentialUserIdAccessList();

            if (document.getConfidentialUserAccessList()==null) {
                document.setConfidentialUserAccessList(new HashSet<>());
            }

            for (String idString : idAccessList) {
                // check if conf user is valid (exists in db)
                ConfidentialUser user = getDocConfUser(Long.parseLong(idString));
                if (user != null) {
                    document.getConfidentialUserAccessList().add(user);
                }
            }
            // check if projectfields are valid (field type exists in db)
            for (Map.Entry<String, FieldValue> entry : document.getProjectFields().entrySet()) {
                // Project fields whose key matches no stored field type keep whatever field type
                // they already had.
                FieldType fieldType = getFieldTypeIdentifier(entry.getKey());
                if (fieldType != null) {
                    entry.getValue().setFieldType(fieldType);
                }
            }
            persistDocument(document);

        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }

        return (document.getFilename() != null && !document.getFilename().isEmpty());
    }


    /**
     * Only ever sets filesAreDownloaded to true, never back to false. It is true when there is a
     * local document path and no markups, when both local paths are present, or when there is no
     * filename to download. For example, a document path with 2 markups and no markup path leaves
     * the flag unchanged.
     */
    private void checkDocumentFilesMetadata(Document document) {
        if (document.getLocalDocumentFilePath() != null && document.getNumberOfMarkups() == 0) {
            document.setFilesAreDownloaded(true);
        }
        if (document.getLocalDocumentFilePath() != null && document.getLocalMarkupFilePath() != null) {
            document.setFilesAreDownloaded(true);
        }
        if (document.getFilename() == null || document.getFilename().isEmpty()) {
            document.setFilesAreDownloaded(true);
        }
    }

    private void persistDocument(Document document) {
    	
    	archiveDocumentDownloadClientT.persistDocument(entityManager, document);
    }

    private Document getDocument(String documentID) {
        return archiveDocumentDownloadClientT.getDocument(entityManager, documentID);
    }

    private Document getDocumentByDocNo(String documentNumber) {
        return archiveDocumentDownloadClientT.getDocumentByDocNo(entityManager, documentNumber);
    }
    
    private ConfidentialUser getDocConfUser(Long userID) {
        return archiveDocumentDownloadClientT.getDocConfUser(entityManager, userID);
    }

    /**
     * Makes a single read of up to available() bytes, capped at 33554432 bytes (32 MiB). When read
     * returns fewer bytes than requested, the array is cut to the count actually read.
     */
    private byte[] preFetch(InputStream fileStream) throws IOException {
        int size = fileStream.available();
        if (size == 0) {
            return new byte[0];
        }
        if (size > 33554432) {
            size=33554432;
        }
        byte[] result = new byte[size];
        int bytesRead = fileStream.read(result);
        if (bytesRead != result.length) {
            byte[] smallerData = new byte[bytesRead];
            System.arraycopy(result, 0, smallerData, 0, bytesRead);
            result = smallerData;
        }
        return result;
    }
    
    /**
     * Returns the number of bytes written. It returns 1 when a "nofiledownload" marker file exists
     * in the archive folder, and -1 when no document row matches contentID or when the file type
     * is neither DOCUMENT nor DOCUMENT_MARKUP. In every branch that skips the write, the content
     * stream is closed without being read.
     */
    @Override
    public long saveFile(String contentID, HttpEntity fileStream, ApiFileType fileType, String localFilename)
        throws IOException {

        long result = -1;

        if (Paths.get(archiveFilesPath + "/nofiledownload").toFile().exists()) {
            fileStream.getContent().close();
            return 1;
        }

        // save files for document and markups
        if (fileType.equals(ApiFileType.DOCUMENT) || fileType.equals(ApiFileType.DOCUMENT_MARKUP)) {

            // The document row must already exist, having been stored by documentMetaDataReceived.
            Document document = getDocument(contentID);
            if (document == null) {
                LOGGER.error("{}", new LcpaLogMessage(lcpaLogMessageContext,
                    new LcpaLogMessageData().msg("ERROR no document in db for file")
                    .contentType(fileType.getName()).contentID(contentID)
                    .success("false")));
                fileStream.getContent().close();
                return result;
            }

            // process documents
            Path documentPath = getDocumentFile(document, fileType);

            // Creates the dated folder on first use; the call does nothing when the folder already
            // exists.
            Files.createDirectories(documentPath.getParent());
            // The "nosave" marker only suppresses the hash file at the end; the file itself is
            // still written.
            boolean saveFile = !Paths.get(archiveFilesPath + "/nosave").toFile().exists();
            // try-with-resources closes the output stream on every exit. The catch below logs any
            // IOException together with the target path and rethrows it.
            try (
                FileOutputStream out = new FileOutputStream(documentPath.toFile())) {

                final File documentFile = documentPath.toFile();
                // Shared between this thread and the watcher. The watcher clears it when it fails,
                // and this thread clears it once the write ends.
                AtomicBoolean spaceCheckRunning = new AtomicBoolean(true);
                // Carrier for the watcher's failure. Its cause is set at most once, because the
                // watcher leaves its loop right after setting it.
                Exception outOfSpaceExceptionShell = new Exception();
                // watches free disk space while the file is written
                Thread t = new Thread(new Runnable() {
                      @Override
                      public void run() {
                        try {
                          // The first check runs as soon as the thread starts, then one runs every
                          // 15 seconds until the write ends or processing is stopped.
                          while(spaceCheckRunning.get() && !stopProcessing) {
                            verifyFreeSpace(documentFile);
                            Thread.currentThread().sleep(15000);
                          }
                        }
                        catch (InterruptedException | UserActionRequiredException e) {
                            // A low-space failure also sets the shared stopProcessing flag, so
                            // this save and every later one fail until enableProcessing is called.
                            spaceCheckRunning.set(false);
                            LOGGER.error("file download, verifyFreeSpace error!", e);
                            if (e instanceof UserActionRequiredException) {
                              LOGGER.error("file download, verifyFreeSpace error! UserActionRequiredException!", e.getCause());
                              stopProcessing = true;
                              // the calling thread picks this up after the write and rethrows it
                              outOfSpaceExceptionShell.initCause(new IOException(e));
                            }
                            // Restores the interrupt status as the thread ends.
                            Thread.currentThread().interrupt();
                        }
                      }
                })
                ; 
                t.start();

                try {
                    // The watcher cannot break into this blocking write. Its result is checked
                    // only after the write has finished.
                    fileStream.writeTo(out);
                } catch (IOException e) {
                    spaceCheckRunning.set(false);
                    throw e;
                }
                // After a low-space failure the wrapped IOException is thrown, then logged and
                // rethrown by the outer catch. An interruption of the watcher leaves no
                // IOException cause, so it does not fail the save.
                if (!spaceCheckRunning.get()&&outOfSpaceExceptionShell.getCause() instanceof IOException) {
                  throw (IOException)outOfSpaceExceptionShell.getCause();
                }
                spaceCheckRunning.set(false);
                // This also fires when stopProcessing() was called from outside during the write.
                // A RuntimeException is not caught by the IOException handler, so it leaves
                // without the error log.
                if (stopProcessing) {
                    throw new RuntimeException("download interupted");
                }
                // The stream opened in truncate mode, so the channel size equals the number of
                // bytes just written.
                result = out.getChannel().size();

                // The document row is updated only after a complete write that passed both checks.
                updateDocumentWithFileInfo(fileType, document, documentPath);

            } catch (IOException e) {
                LOGGER.error("{}", new LcpaLogMessage(lcpaLogMessageContext, new LcpaLogMessageData()
                    .msg("error downloading document file").contentType(fileType.getName())
                    .contentID(contentID)
                    .success("no")
                    .fPath(documentPath.toString())), e);
                throw e;
            }
            // A hash file is created only when the "nosave" marker is absent and at least one byte
            // was written.
            if (saveFile&&(result>0)) { HashHelper.createHashFile(documentPath, LOGGER); }
        } else {
            // Other file types are not stored; the method closes the stream and returns -1.
            fileStream.getContent().close();
        }

        return result;
    }

    private void updateDocumentWithFileInfo(ApiFileType fileType, Document document, Path documentPath) throws IOException {
        archiveDocumentDownloadClientT.updateDocumentWithFileInfo(entityManager, fileType, document, documentPath, archiveFilesPath);
    }

    /**
     * Closes quietly and logs any failure only at debug level.
     */
    private void closeStream(Closeable fileStream) {
        try {
            fileStream.close();
        } catch (Exception e) {
            LOGGER.debug("closing input stream problem", e);
        }
    }

    /**
     * Fails only when free space is between 1 byte and 50 MiB (52,428,800 bytes). A null file, or
     * a reported free space of 0, which File.getFreeSpace gives when it cannot name a partition,
     * passes.
     */
    private void verifyFreeSpace(File file) throws UserActionRequiredException {
      if (file!=null) {
          if (file.getFreeSpace() > 0 && file.getFreeSpace() < 50 * 1024 * 1024) {
              throw new UserActionRequiredException(new IOException("There is not enough space on the disk"), "There is not enough space on the disk");
          }
      }
    }

    /**
     * Builds <archiveFilesPath>/<date>/<name>-<documentId><shortName><extension>, and markup files
     * get a further ".pdf". The date falls back from created to modified to now. Example: the
     * filename "Plan  A:1.docx" becomes "Plan A_1", giving "Plan
     * A_1-<documentId><shortName>.docx". The document must have a non-null filename.
     */
    private Path getDocumentFile(Document document, ApiFileType fileType) {
        StringBuilder sb = new StringBuilder();
        LocalDateTime dateCreated = document.getDateCreated();
        if (dateCreated == null) {
            dateCreated = document.getDateModified();
        }
        if (dateCreated == null) {
            dateCreated = LocalDateTime.now();
        }
        
        sb.append(archiveFilesPath + "/" + dateCreated.format(FORMATTER) + "/");
        // Collapses each run of whitespace into one space and replaces each of \ / : * ? " < > |
        // with an underscore.
        String localFileName = document.getFilename().replaceAll("\\s+", " ").replaceAll("[\\\\/:*?\"<>|]", "_");
        if (localFileName.length()>64) {
          localFileName = shortenFileName(localFileName);
        }
        // The extension is split at the last dot. A name with no dot simply gets "-", the id and
        // the short name appended.
        if (localFileName.contains(".")) {
            sb.append(localFileName.substring(0, localFileName.lastIndexOf('.')));
            sb.append("-" + FilenameUtils.normalize(document.getDocumentId()));
            sb.append(fileType.getShortName());
            sb.append(localFileName.substring(localFileName.lastIndexOf('.'), localFileName.length()));
            if (fileType.equals(ApiFileType.DOCUMENT_MARKUP)) {
                sb.append(".pdf");
            }
        } else {
            sb.append(localFileName);
            sb.append("-");
            sb.append(FilenameUtils.normalize(document.getDocumentId()));
            sb.append(fileType.getShortName());
        }
        return Paths.get(sb.toString());
    }
    /**
     * Keeps the first 64 characters and then appends the text from the last dot onward. An
     * 80-character name ending in ".pdf" therefore becomes 64 characters plus ".pdf", 68 in total.
     */
    private String shortenFileName(String localFileName) {
      String fileExtension = "";
      if (localFileName.contains(".")) {
        fileExtension = localFileName.substring(localFileName.lastIndexOf('.'));
      }
      localFileName = localFileName.substring(0, 64) + fileExtension;
      return localFileName;
    }


    public String getArchiveFilesPath() {

        return archiveFilesPath;
    }

    /**
     * Must be called before saveFile, since both marker checks and getDocumentFile build paths
     * from this value.
     */
    public void setArchiveFilesPath(String archiveFilesPath) {

        this.archiveFilesPath = archiveFilesPath;
    }

    /**
     * Always reports success; any persistence exception propagates unwrapped.
     */
    @Override
    public boolean documentConfidentialUserReceived(ConfidentialUser user) {

        persistConfUser(user);
        return true;
    }

    private void persistConfUser(ConfidentialUser user) {

        archiveDocumentDownloadClientT.persistConfUser(entityManager, user);
    }
    
    /**
     * The flag is volatile, so the change is seen by a watcher thread that is already running.
     */
    public void stopProcessing() {
      stopProcessing = true;
    }
    /**
     * Clears a stop set either here or by the low-space watcher.
     */
    public void enableProcessing() {
      stopProcessing = false;
    }
    
    /**
     * Reads rows of [0] attachment id (must be a Long), [1] document id and [2] registered-as
     * value, and links each attachment whose values find a document. A side thread logs progress
     * every 10 seconds until processedCount is set to -1.
     */
    public void linkDocumentAttachments(ArchiveDownloadResult archiveDownloadResult) {
      LOGGER.info("linkDocumentAttachments start");
      List<Object[]> idsInDb = getRegisteredDocumentAttachmentIdsInDb();
      LOGGER.info("linkDocumentAttachments reg attachments count: "+idsInDb.size());
      // Shared with the progress logger; a negative value tells it to exit.
      AtomicInteger processedCount = new AtomicInteger(0);
      // logs progress until processedCount is set to -1
      new Thread(new Runnable() {
        @Override
        public void run() { try {
          while (processedCount.get()>=0) {
            LOGGER.info("linkDocumentAttachments processedCount: "+ processedCount.get()+" / "+idsInDb.size());
            Thread.currentThread().sleep(10000);
          }
        }
        catch (InterruptedException e) {
          LOGGER.error("context", e);
        }
      }}).start();
      Double extraWaitTime = 10000.0;
      // The loop sleeps about 10 seconds in total plus 1 ms per item. With 4 rows each sleep is
      // 10000/4+1 = 2501 ms. With no rows the double division yields Infinity and the loop never
      // runs.
      Double waitTimePerItem = (extraWaitTime/idsInDb.size())+1.0;
      try {
      for (Object[] reg : idsInDb) {
        try {
          Thread.currentThread().sleep(waitTimePerItem.intValue());
        }
        catch (InterruptedException e) {
          LOGGER.error("context", e);
        }
        processedCount.incrementAndGet();
        if (archiveDownloadResult!=null) {
          archiveDownloadResult.setStatusMessage("Stage 5/5: Linking attachments", processedCount.get(), idsInDb.size());
        }
        
        // Rows with both values null are skipped. A single missing value is sent to the lookup as
        // the literal text "no value".
        if (reg[1]==null&&reg[2]==null) { continue; }
        Document findDocument = findDocumentByValues((reg[1]==null)?"no value":reg[1].toString(), (reg[2]==null)?"no value":reg[2].toString());
        if (findDocument != null) {
          updateRegisteredDocumentAttachment((Long)reg[0], findDocument);
        }
      }
      } finally {
        // Stops the progress logger even when an exception escapes the loop.
        processedCount.set(-1);
      }
      LOGGER.info("linkDocumentAttachments end");
    }
    private List<Object[]> getRegisteredDocumentAttachmentIdsInDb() {
      return archiveDocumentDownloadClientT.getRegisteredDocumentAttachmentIdsInDb(entityManager);
    }
    private Document findDocumentByValues(String documentId, String registeredAs) {
      return archiveDocumentDownloadClientT.findDocumentByValues(entityManager, documentId, registeredAs);
    }
    private void updateRegisteredDocumentAttachment(Long id, Document document) {
      archiveDocumentDownloadClientT.updateRegisteredDocumentAttachment(entityManager, id, document);
    }


    /**
     * Project field types are copied into a new entity with the class set. It is inserted when no
     * PROJECTFIELD_TYPE row has that identifier; otherwise the managed row's type and label are
     * updated and saved when the transaction commits. This branch always returns false. Any other
     * class is persisted as given, returning true, only when no field type with that identifier
     * exists yet, and an existing one is left untouched.
     */
    @Override
    @Transactional
    public boolean documentFieldTypeReceived(FieldType fieldType, FieldTypeClass fieldTypeClass)
        throws DownloadClientException {
        if (fieldTypeClass != null && fieldTypeClass.equals(FieldTypeClass.PROJECTFIELD_TYPE)) {
            FieldType field = new FieldType();
            field.setIdentifier(fieldType.getIdentifier());
            field.setLabel(fieldType.getLabel());
            field.setType(fieldType.getType());
            field.setFieldTypeClass(fieldTypeClass);
            field.setSpecifications(fieldType.getSpecifications());
            List<FieldType> resultList = entityManager.createQuery(
                "SELECT c FROM FieldType c where c.identifier=:identifier and c.fieldTypeClass='PROJECTFIELD_TYPE'",
                FieldType.class).setParameter("identifier", field.getIdentifier()).getResultList();

            if (resultList.isEmpty()) {
                try {
                    entityManager.persist(field);
                } catch (RuntimeException e) {
                    throw new DownloadClientException(e);
                }
            } else {
                // Only type and label are refreshed on an existing row; specifications stay as
                // stored.
                resultList.get(0).setType(fieldType.getType());
                resultList.get(0).setLabel(fieldType.getLabel());
            }
        } else {
            // This lookup goes through getFieldTypeIdentifier and, unlike the query above, does
            // not filter by field type class in this code.
            if (getFieldTypeIdentifier(fieldType.getIdentifier()) == null) {
                try {
                    entityManager.persist(fieldType);
                    return true;
                } catch (RuntimeException e) {
                    throw new DownloadClientException(e);
                }
            }
        }
        return false;
    }

    /**
     * Reads retry ids from the INFO unit; copying them into a HashSet removes duplicates.
     */
    @Override
    public Set<String> getRetryMetadataIds() throws DownloadClientException {
        return new HashSet<>(getRetryDocsInDb());
    }

    private List<String> getRetryDocsInDb() {
        return archiveDocumentDownloadClientT.getRetryDocsInDb(entityManagerInfo);
    }

    private FieldType getFieldTypeIdentifier(String identifier) {

        return archiveDocumentDownloadClientT.getFieldTypeIdentifier(entityManager, identifier);
    }

    /**
     * Renames five short identifiers to their long forms, prefixes the result with DOC_LABEL's
     * name, then inserts the row or updates type and label on the one already present. For
     * example, "approved" is stored as DOC_LABEL's name followed by "DateApproved". A null
     * identifier is concatenated as the text "null".
     */
    @Override
    @Transactional
    public void schemaModifiedFieldNameReceived(FieldType fieldType) {

        if (fieldType.getIdentifier() != null && fieldType.getIdentifier().equals("received")) {
            fieldType.setIdentifier("DateCreated");
        }
        if (fieldType.getIdentifier() != null && fieldType.getIdentifier().equals("approved")) {
            fieldType.setIdentifier("DateApproved");
        }
        if (fieldType.getIdentifier() != null && fieldType.getIdentifier().equals("toclient")) {
            fieldType.setIdentifier("ToClientDate");
        }
        if (fieldType.getIdentifier() != null && fieldType.getIdentifier().equals("forreview")) {
            fieldType.setIdentifier("DateForReview");
        }
        if (fieldType.getIdentifier() != null && fieldType.getIdentifier().equals("reviewed")) {
            fieldType.setIdentifier("DateReviewed");
        }
        // The new row gets no field type class, and the lookup below matches on identifier alone.
        FieldType field = new FieldType();
        field.setIdentifier(FieldTypeClass.DOC_LABEL.getName() + fieldType.getIdentifier());
        field.setLabel(fieldType.getLabel());
        field.setType(fieldType.getType());


        List<FieldType> resultList = entityManager
            .createQuery("SELECT c FROM FieldType c where c.identifier=:identifier", FieldType.class)
            .setParameter("identifier", field.getIdentifier()).getResultList();
        if (resultList.isEmpty()) {
            try {
                entityManager.persist(field);
            } catch (RuntimeException e) {
                // DownloadClientException is unchecked, because this method throws it without
                // declaring it.
                throw new DownloadClientException(e);
            }

        } else {
            resultList.get(0).setType(fieldType.getType());
            resultList.get(0).setLabel(fieldType.getLabel());
        }
    }

}
