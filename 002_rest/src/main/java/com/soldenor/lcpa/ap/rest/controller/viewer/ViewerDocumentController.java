/*
 * Read-only REST endpoints under /viewer/document for archived documents. They cover filtered
 * listing, metadata, revision history, event logs, mail registrations, counts and field lists,
 * plus downloads of one document's file or a zip of several files, and a check of a file against
 * its stored hash. Document records come from ViewerDocumentService, while stored files are read
 * from disk at filesFolder plus ARCHIVE_PATH plus the document's local path. JSON replies go
 * through ResponseEntityBuilder with per-type field filters, and failures mostly become
 * RestResponse messages, often through getStorageError. The download handlers write straight to
 * the servlet response and then return null.
 */
package com.soldenor.lcpa.ap.rest.controller.viewer;

import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.service.sa.DocumentService;
import com.soldenor.lcpa.ap.backend.service.viewer.DocumentEventLogService;
import com.soldenor.lcpa.ap.backend.service.viewer.RegisteredDocumentAttachmentService;
import com.soldenor.lcpa.ap.backend.service.viewer.ViewerDocumentService;
import com.soldenor.lcpa.ap.backend.utils.datafilter.DataFilter;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedData;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilter;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilterBuilder;
import com.soldenor.lcpa.ap.rest.controller.common.GenericCRUDController;
import com.soldenor.lcpa.ap.rest.controller.common.RestResponse;
import com.soldenor.lcpa.ap.rest.utils.ResponseEntityBuilder;
import com.soldenor.lcpa.archive.manager.HashHelper;
import com.soldenor.lcpa.model.entity.lcpa.Document;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.NoResultException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/viewer/document")
public class ViewerDocumentController extends GenericCRUDController<Document> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ViewerDocumentController.class);
    private static final String DOCUMENT_FILTER = "Document";
    /**
     * Wrapped in separators so that plain concatenation works: with filesFolder /data and local
     * path a/b.pdf, the result is /data/archivefiles/a/b.pdf on a system that uses / as the
     * separator.
     */
    private static final String ARCHIVE_PATH = File.separator + "archivefiles" + File.separator;
    private static final String CONTENT_DISPOSITION = "Content-disposition";

    /**
     * Root folder for stored files, taken from the app.filesfolder property.
     */
    @Value("${app.filesfolder}")
    private String filesFolder;

    @Autowired
    private ViewerDocumentService documentService;

    /**
     * Second document service, used only for the modified-field list and the document count.
     */
    @Autowired
    private DocumentService documentAPService;

    @Autowired
    private DocumentEventLogService eventLogService;

    @Autowired
    private RegisteredDocumentAttachmentService registeredDocumentAttachmentService;

    @Override
    public ResponseEntity<String> getAll(final DataFilter dataFilter) {
        try {
            // Times the building and serializing of the result set for a debug log line. Any
            // exception, including NoResultException, is mapped by getStorageError.
            final long startTime = System.currentTimeMillis();
            final ResponseEntity<String> result = new ResponseEntityBuilder(LOGGER).
                    addFilterFor(DOCUMENT_FILTER).
                    serializeAllExcept("confidentialUserAccessList", "confidentialUserIdAccessList", "documentEventLog").
                    build(getAllResults(dataFilter));
            LOGGER.debug("controller getAll took " + (System.currentTimeMillis() - startTime) + "ms");
            return result;
        } catch (final Exception e) {
            return getStorageError(e);
        }
    }

    @RequestMapping(value = "/{id}/eventlog", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getDocumentEventLog(@PathVariable(value = "id", required = true) final Long id,
            final DataFilter dataFilter) {
        try {
            // Adds the typed condition document.id = id to whatever the request filter already
            // holds. Because put is used, a request entry under the same TYPEDFIELD_STRING_id key
            // is replaced rather than combined.
            final TypedDataFilter createTypedDataFilter = TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER);
            createTypedDataFilter.getTypedfilter().put("TYPEDFIELD_STRING_id", new TypedData("document.id", id, "="));
            return new ResponseEntityBuilder(LOGGER)
                    .addFilterFor("DocumentEventLog").serializeAllExcept("document").build(getAllResults(createTypedDataFilter, eventLogService, null));
        } catch (final Exception e) {
            return getStorageError(e);
        }
    }

    @RequestMapping(value = "/sentasmail", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getDocumentSentAsMail(final DataFilter dataFilter) {
        try {
            // Mail registrations are reduced to the listed fields on each of the three types, so
            // nested mail and user objects serialize only those properties.
            return new ResponseEntityBuilder(LOGGER).addFilterFor("Mail")
                    .filterOutAllExcept("id", "mailId", "mailNo", "subject", "status", "sentDate", "fromUserDetails")
                    .addFilterFor("RegisteredDocumentAttachment")
                    .filterOutAllExcept("id", "revision", "mail", "documentId", "registeredAs")
                    .addFilterFor("MailUserInfo")
                    .filterOutAllExcept("name")
                    .build(getAllResults(dataFilter, registeredDocumentAttachmentService));
        } catch (final Exception e) {
            return getStorageError(e);
        }
    }


    @RequestMapping(value = "/docmodifiedfields", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getDocModifiedFields() {
        // Passes the service result through unfiltered; getMultiValueFields, getProjectFields and
        // getNumberOfDocs below do the same.
        return new ResponseEntityBuilder(LOGGER).build(documentAPService.getDocModifiedFields());
    }



    @GetMapping("/multiValueFields")
    @ResponseBody
    public ResponseEntity<String> getMultiValueFields() {
        return new ResponseEntityBuilder(LOGGER).build(documentService.getMultiValueFields());
    }


    /**
     * Gets the Document file.
     *
     * @param id the document id.
     * @param response the response the file is written to.
     */
    @RequestMapping(value = "/{id}/file", method = RequestMethod.GET)
    public ResponseEntity<String> getDocumentFileByDocumentId(@PathVariable(value = "id", required = true) final Long id,
            final HttpServletResponse response) {
        // There are three outcomes. An unknown id, or a document with no local file path, yields a
        // RestResponse warning and an error header. Otherwise the file is streamed raw and null is
        // returned, because the body has already been written to the response.
        final Document doc = documentService.getById(id);
        if (doc == null) {
            final RestResponse res = new RestResponse("1", "File not found.", "warn", "Error downloading file.");
            response.setHeader("error", "file not found");
            return new ResponseEntityBuilder(LOGGER).build(res);
        } else if (doc.getLocalDocumentFilePath() == null) {
            LOGGER.info("File does not exist. Document Id was '{}'", id);
            response.setHeader("error", "file not found");
            final RestResponse res = new RestResponse("1", "File not found.", "warn", "Error downloading file.");
            return new ResponseEntityBuilder(LOGGER).build(res);
        } else {
            // The download name comes from the stored filename, and the bytes are copied to the
            // servlet stream before flushBuffer commits the response. An IOException here, such as
            // a missing file, gives the same warning as a missing path.
            try (InputStream is = Files.newInputStream(Paths.get(filesFolder + ARCHIVE_PATH + doc.getLocalDocumentFilePath()))) {
                response.setHeader(CONTENT_DISPOSITION, "attachment; filename=\"" + doc.getFilename() + "\"");
                response.setContentType("application/octet-stream");
                IOUtils.copy(is, response.getOutputStream());
                response.flushBuffer();
            } catch (final IOException ex) {
                LOGGER.info("Error writing file to output stream. Document Id was '{}'", id, ex);
                response.setHeader("error", "file not found");
                final RestResponse res = new RestResponse("1", "File not found", "warn", "Error downloading file.");
                return new ResponseEntityBuilder(LOGGER).build(res);
            }
        }
        return null;
    }

    /**
     * Spring converts the id segment to an array, so /5,7/files/true asks for documents 5 and 7
     * with markups. Null ids are skipped, and any unknown id aborts the whole request with a
     * warning. A document without a local file path is silently left out.
     */
    @RequestMapping(value = "/{id}/files/{markups}", method = RequestMethod.GET)
    public ResponseEntity<String> getDocumentFiles(@PathVariable(value = "id", required = true) final Long[] ids,
                                                   @PathVariable(value = "markups", required = true) final boolean markups,
            final HttpServletResponse response) throws IOException {

        // Collecting into a Set drops repeated paths, so the same id given twice is zipped only
        // once.
        final Set<File> files = new HashSet<>();
        for (final Long id: ids) {
            if (id != null) {
                final Document doc = documentService.getById(id);
                if (doc == null) {
                    final RestResponse res = new RestResponse("1", "Could not find one or more files.", "warn",
                            "Error downloading file.");
                    response.addHeader("error", "file not found");
                    return new ResponseEntityBuilder(LOGGER).build(res);
                } else if (doc.getLocalDocumentFilePath() != null) {
                    // Stored paths are normalized with FilenameUtils.normalize, which collapses .
                    // and .. segments, before being joined under the archive folder.
                    final File file = new File(Paths.get(filesFolder + ARCHIVE_PATH + FilenameUtils.normalize(doc.getLocalDocumentFilePath())).toString());
                    files.add(file);

                    // does a markup file exist?
                    if (markups && doc.getLocalMarkupFilePath() != null) {
                        final File markupFile = new File(Paths.get(filesFolder + ARCHIVE_PATH + FilenameUtils
                                .normalize(doc.getLocalMarkupFilePath())).toString());
                        files.add(markupFile);
                    }
                }
            }
        }

        // Returns null because getFiles has already written the zip body directly.
        getFiles(markups, response, files);
        return null;
    }

    /**
     * Builds the whole zip in memory and then writes it to the servlet response in one call, so
     * nothing reaches the client until every file has been read. The Content-disposition name
     * depends only on the markups flag. An IOException on any file is logged and rethrown after
     * that header is set but before any body bytes are written. Being static, the method uses no
     * instance state.
     */
    static void getFiles(final boolean markups, final HttpServletResponse response, final Set<File> files) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);
        final ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);

        if (markups) {
            response.setHeader(CONTENT_DISPOSITION, "attachment; filename=\"Soldenor files (with markups).zip\"");
        } else {
            response.setHeader(CONTENT_DISPOSITION, "attachment; filename=\"Soldenor files.zip\"");
        }

        // Each entry's name comes from uniqueEntryName, given the file's own name and this set
        // shared across the loop. getName drops the folder, so files from different folders can
        // arrive with the same name.
        final Set<String> entryNames = new HashSet<>();
        for (final File file: files) {
            zipOutputStream.putNextEntry(new ZipEntry(uniqueEntryName(entryNames, file.getName())));

            FileInputStream fileInputStream = null;

            try {
                fileInputStream = new FileInputStream(file);
                IOUtils.copy(fileInputStream, zipOutputStream);
                fileInputStream.close();
                zipOutputStream.closeEntry();
            } catch (final IOException e) {
                LOGGER.error("error", e);
                throw e;
            } finally {
                // Closes the input if copying failed; after the successful close above, this
                // second close has no effect.
                IOUtils.closeQuietly(fileInputStream);
            }
        }

        // finish writes the zip's central directory, and the byte array must be complete before
        // toByteArray, so these calls come before the copy to the servlet stream. Closing a
        // ByteArrayOutputStream does not discard its bytes.
        zipOutputStream.finish();
        zipOutputStream.flush();
        IOUtils.closeQuietly(zipOutputStream);
        IOUtils.closeQuietly(bufferedOutputStream);
        IOUtils.closeQuietly(byteArrayOutputStream);
        final ServletOutputStream sos = response.getOutputStream();
        sos.write(byteArrayOutputStream.toByteArray());
        sos.flush();
    }

    @RequestMapping(value = "/projectFields", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getProjectFields() {
        return new ResponseEntityBuilder(LOGGER)
                .build(documentService.getProjectFields());
    }

    /**
     * Loads the document through getByIdWithConfidential and omits id among other fields. Any
     * exception becomes the storage message without being logged, unlike in getStorageError.
     */
    @RequestMapping(value = "/{id}/metadata", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getSingle(@PathVariable(value = "id", required = true) final Long id) {
        try {
            return new ResponseEntityBuilder(LOGGER).
                    addFilterFor(DOCUMENT_FILTER).
                    serializeAllExcept("confidentialUserIdAccessList",
                            "documentEventLog",
                            "fileIsDownloaded",
                            "filesAreDownloaded",
                            "id").
                    build(documentService.getByIdWithConfidential(id));
        } catch (final Exception e) {
            return new ResponseEntityBuilder(LOGGER).build(
                    new RestResponse("1",
                            "Please restart the application and check the storage is connected.",
                            "error",
                            "Unable to access archive storage."));
        }
    }

    @RequestMapping(value = "/{docNo}/history", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getDocumentHistory(@PathVariable(value = "docNo", required = true) final String docNo) {
        // Returns every document that shares the document number, each reduced to the six listed
        // fields.
        final Set<Document> document = documentService.getByDocumentNumber(docNo);
        return new ResponseEntityBuilder(LOGGER).addFilterFor(DOCUMENT_FILTER).filterOutAllExcept("revision", "documentStatus", "versionNumber", "dateModified", "id", "documentId").build(document);
    }

    @RequestMapping(value = "/{id}/filehashcheck", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getFileHashCkeck(@PathVariable(value = "id", required = true) final Long id) {

        // Compares the first line of the sidecar file at the document path plus .h with a hash
        // that HashHelper computes over the document file, and replies with true or false. An
        // unknown id is only logged and falls through to return null. A missing or unreadable hash
        // file or document file gives an error RestResponse.
        final Document doc = documentService.getById(id);
        if (doc == null) {
            LOGGER.info("Error getting file hash. Document Id was '{}'", id);
        } else if (doc.getLocalDocumentFilePath() == null) {
            return new ResponseEntityBuilder(LOGGER).build("document without a file");
        } else {
            try (InputStream is = Files.newInputStream(Paths.get(filesFolder + ARCHIVE_PATH + doc.getLocalDocumentFilePath() + ".h"))) {

                final String hashFromFile = new BufferedReader(new InputStreamReader(is)).readLine();
                final String hashCalculated = HashHelper.getHash(Paths.get(filesFolder + ARCHIVE_PATH + doc.getLocalDocumentFilePath()).toString());
                return new ResponseEntityBuilder(LOGGER).build(hashFromFile.equals(hashCalculated));
            } catch (final IOException | NoSuchAlgorithmException ex) {
                LOGGER.info("Error getting file hash. Document Id was '{}'", id, ex);
                return new ResponseEntityBuilder(LOGGER).build(
                        new RestResponse("1", "Unable to check the file hash.", "error", "Error checking file hash."));
            }
        }
        return null;
    }


    @RequestMapping(value = "/docCount", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getNumberOfDocs() {
        return new ResponseEntityBuilder(LOGGER).build(documentAPService.getDocCount());
    }


    @Override
    protected GenericCRUDService<Document> getService() {
        return documentService;
    }

    /**
     * A NoResultException means the database had no matching entry; it is answered with code 0 and
     * a retry message, without logging. Every other exception is logged and reported as
     * unreachable storage with code 1.
     */
    private ResponseEntity<String> getStorageError(final Exception e) {
        if (e instanceof NoResultException) {
            return new ResponseEntityBuilder(LOGGER)
                    .build(new RestResponse("0", "Something's not quite right. Please try that last step again.", "error", "Unable to find entry in database."));
        } else {
            LOGGER.error("context", e);
            return new ResponseEntityBuilder(LOGGER)
                    .build(new RestResponse("1", "Please restart the application and check the storage is connected.", "error", "Unable to access archive storage."));
        }

    }

    @Override
    protected boolean isReadOnlyController() {
        return true;
    }
}
