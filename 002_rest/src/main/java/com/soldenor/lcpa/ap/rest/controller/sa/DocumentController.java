/*
 * Serves REST endpoints under /document that return document metadata, event logs, mail
 * registrations and revision history as JSON shaped by ResponseEntityBuilder field filters, and
 * that stream the stored files themselves. File endpoints resolve each stored relative path
 * against the folder named by the app.filesfolder system property plus an archivefiles subfolder.
 * They then either copy one file straight into the servlet response or gather several into a zip
 * through getFiles. Streaming endpoints return null once the body is written, and answer with a
 * RestResponse carrying code "1" when the record is missing. Generic CRUD behaviour comes from
 * GenericCRUDController, which reaches DocumentService through getService.
 */
package com.soldenor.lcpa.ap.rest.controller.sa;

import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.service.sa.DocumentService;
import com.soldenor.lcpa.ap.backend.service.viewer.DocumentEventLogService;
import com.soldenor.lcpa.ap.backend.service.viewer.RegisteredDocumentAttachmentService;
import com.soldenor.lcpa.ap.backend.utils.datafilter.DataFilter;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedData;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilter;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilterBuilder;
import com.soldenor.lcpa.ap.rest.controller.common.GenericCRUDController;
import com.soldenor.lcpa.ap.rest.controller.common.RestResponse;
import com.soldenor.lcpa.ap.rest.utils.ResponseEntityBuilder;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@SuppressWarnings("unused")
@RestController
@RequestMapping( "/document" )
public class DocumentController extends GenericCRUDController<Document> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentController.class);
    /**
     * Used both as the type name given to addFilterFor and as the field name excluded from event
     * log rows.
     */
    private static final String DOCUMENT = "Document";
    private static final String FILE_NOT_FOUND = "File not found";
    /**
     * System property naming the root folder; every file path here is built as that root, then
     * ARCHIVE_FILES, then the stored relative path, joined with File.separator.
     */
    private static final String APP_FILES_FOLDER = "app.filesfolder";
    private static final String ARCHIVE_FILES = "archivefiles";
    private static final String CONTENT_DISPOSITION = "Content-disposition";

    /**
     * Source of single documents, local attachments and documents grouped by document number for
     * the endpoints below.
     */
    @Autowired
    private DocumentService documentService;
    @Autowired
    private DocumentEventLogService eventLogService;
    @Autowired
    private RegisteredDocumentAttachmentService registeredDocumentAttachmentService;


    /**
     * Each listed document leaves out the confidential access lists, contract and package numbers
     * and its event log; the rows come from the inherited getAllResults with the client's filter.
     */
    @Override
    /**
     * Gets all document metadata (minus confidential fields)
     */
    public ResponseEntity<String> getAll(DataFilter dataFilter) {
       return new ResponseEntityBuilder(LOGGER)
                .addFilterFor(DOCUMENT)
                .serializeAllExcept(
                        "confidentialUserAccessList",
                        "confidentialUserIdAccessList",
                        "contractNumber",
                        "packageNumber",
                        "documentEventLog"
                )
                .build(getAllResults(dataFilter));
    }

    @SuppressWarnings("SameReturnValue")
    @RequestMapping( value = "/{id}/eventlog", method = RequestMethod.GET )
    @ResponseBody
    public ResponseEntity<String> getDocumentEventLog(@PathVariable(value = "id", required = true) Long id, DataFilter dataFilter) {
        // The client filter is first converted to typed form, then a condition document.id = id
        // with operator "=" is added, so the log rows returned belong to the document in the path.
        TypedDataFilter createTypedDataFilter = TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER);
        createTypedDataFilter.getTypedfilter().put("TYPEDFIELD_STRING_id", new TypedData("document.id", id, "="));

        return new ResponseEntityBuilder(LOGGER)
                .addFilterFor("DocumentEventLog")
                .serializeAllExcept(DOCUMENT) // do not include the parent Document
                .build(getAllResults(createTypedDataFilter, eventLogService, null));
    }

    /**
     * Used as the source for the 'Sent as Mail' panel in the document catalogue tab
     */
    @SuppressWarnings("SameReturnValue")
    @RequestMapping( value = "/sentasmail", method = RequestMethod.GET )
    @ResponseBody
    public ResponseEntity<String> getDocumentSentAsMail(DataFilter dataFilter) {
        // Each type is cut down to a whitelist, so a registration carries only its ids, revision,
        // registeredAs and mail, and the mail's sender details shrink to a name; rows come from
        // registeredDocumentAttachmentService.
        return new ResponseEntityBuilder(LOGGER)
                .addFilterFor("Mail")
                .filterOutAllExcept(
                        "id",
                        "mailId",
                        "mailNo",
                        "subject",
                        "status",
                        "sentDate",
                        "fromUserDetails")
                .addFilterFor("RegisteredDocumentAttachment")
                .filterOutAllExcept("id","revision","mail","documentId","registeredAs")
                .addFilterFor("MailUserInfo")
                .filterOutAllExcept("name")
                .build(getAllResults(dataFilter, registeredDocumentAttachmentService));
    }

    /**
     * Gets the 'physical' file attached to this document.
     */
    @RequestMapping( value = "/{id}/file", method = RequestMethod.GET )
    public ResponseEntity<String> getDocumentFileByDocumentId(@PathVariable(value = "id", required = true) Long id, HttpServletResponse response) {
        // An unknown id is answered with a JSON RestResponse before any download header is set.
        Document doc = documentService.getById(id);
        if (doc == null) {
            RestResponse res = new RestResponse("1", FILE_NOT_FOUND);
            return new ResponseEntityBuilder(LOGGER).build(res);
        }
        // The property is read on each request, so a changed folder setting applies to the next
        // download.
        String destFolder = System.getProperty(APP_FILES_FOLDER);

        // Only documents with a stored local path have a file; a document without one falls to the
        // else branch and gets the not-found response.
        if ((doc.getLocalDocumentFilePath() != null) ) {
            try {
                // Try-with-resources closes the file stream; the servlet output stream is left to
                // the container.
                try (InputStream is = Files.newInputStream(Paths.get(destFolder +
                        File.separator + ARCHIVE_FILES +
                        File.separator + doc.getLocalDocumentFilePath()));) {
                    // The download name is the document's stored filename, while the disk path is
                    // its local path, so the two may differ; octet-stream makes the client treat
                    // the body as a download.
                    response.setHeader(CONTENT_DISPOSITION, "attachment; filename=\"" + doc.getFilename() + "\"");
                    response.setContentType("application/octet-stream");
                    IOUtils.copy(is, response.getOutputStream());
                    // Flushing commits headers and body before the method returns.
                    response.flushBuffer();
                }
            } catch (IOException ex) {
                // Any IOException, including Files.newInputStream failing on a file that is absent
                // on disk, is logged with the id and stack trace and rethrown unchecked so the
                // request fails.
                LOGGER.info("Error writing file to output stream. Document Id was '{}'", id, ex);
                throw new RuntimeException("IOError writing file to output stream");
            }
            // Returning null leaves the already written response as it is.
            return null;
        } else {
            LOGGER.info("File does not exist. Document Id was '{}'", id);
            RestResponse res = new RestResponse("1", FILE_NOT_FOUND);
            return new ResponseEntityBuilder(LOGGER).build(res);
        }
    }

    /**
     * Gets a local file attachment attached to this document.
     */
    @RequestMapping( value = "/{id}/attachment", method = RequestMethod.GET )
    public ResponseEntity<String> getLocalAttachmentById(@PathVariable(value = "id", required = true) Long id, HttpServletResponse response) {
        // The id here is a local attachment id, not a document id, and the file is taken from the
        // attachment's own path and name.
        LocalFileAttachment local = documentService.getLocalAttachment(id);
        if (local == null) {
            RestResponse res = new RestResponse("1", FILE_NOT_FOUND);
            return new ResponseEntityBuilder(LOGGER).build(res);
        }

        String destFolder = System.getProperty(APP_FILES_FOLDER);
        String filePath = local.getLocalFilePath();
        try (InputStream is = Files.newInputStream(Paths.get(destFolder +
                File.separator + ARCHIVE_FILES +
                File.separator + filePath));) {
            response.setHeader(CONTENT_DISPOSITION, "attachment; filename=\"" + local.getFileName() + "\"");
            response.setContentType("application/octet-stream");
            IOUtils.copy(is, response.getOutputStream());
            response.flushBuffer();
        } catch (IOException ex) {
            LOGGER.info("Error writing file to output stream. Local Attachment Id was '{}'", id, ex);
            throw new RuntimeException("IOError writing file to output stream");
        }
        // As with the document file, null is returned because the body has already been streamed.
        return null;
    }

    /**
     * Gets an array of one or more documents. This implicitly works in cases where only one document is requested
     * @param ids The document ids
     * @param markups Should we download the markup files as well?
     * @param response The response with the files
     * @return The result of the process
     * @throws IOException If there's an issue with getting the files
     */
    @SuppressWarnings("DefaultFileTemplate")
    @RequestMapping( value = "/{id}/files/{markups}", method = RequestMethod.GET )
    public ResponseEntity<String> getDocumentFiles(@PathVariable(value = "id", required = true) Long[] ids, @PathVariable(value = "markups", required = true) boolean markups, HttpServletResponse response) throws IOException {
        // A HashSet of File collapses equal paths, so a document requested twice, such as ids 5,5,
        // is zipped only once.
        Set<File> files = new HashSet<>();

        String destFolder = System.getProperty(APP_FILES_FOLDER);

        // Spring converts a comma-separated path segment into the array, so
        // /document/3,7/files/true yields ids 3 and 7 with markups true.
        for (Long id : ids) {
            // Null elements are skipped rather than treated as missing.
            if (id != null) {
                Document doc = documentService.getById(id);
                // One unknown id aborts the whole request before anything is written, so the
                // client gets the message and no zip.
                if (doc == null) {
                    RestResponse res = new RestResponse("1", "Could not find one or more files.");
                    return new ResponseEntityBuilder(LOGGER).build(res);
                }
                // A document without a local path is skipped silently, so the zip can hold fewer
                // entries than ids were requested.
                if (doc.getLocalDocumentFilePath() != null) {
                    File file = new File(Paths.get(destFolder +
                            File.separator + ARCHIVE_FILES +
                            File.separator + doc.getLocalDocumentFilePath()).toString());
                    files.add(file);

                    // A markup file is added only when the caller asked for markups and the
                    // document has a markup path.
                    if (markups && doc.getLocalMarkupFilePath() != null) {
                        File markupFile = new File(Paths.get(destFolder +
                                File.separator + ARCHIVE_FILES +
                                File.separator + doc.getLocalMarkupFilePath()).toString());
                        files.add(markupFile);
                    }
                }
            }
        }

        // The markups flag only picks the zip's download name inside getFiles; the markup files
        // were already chosen above.
        getFiles(markups, response, files);

        return null;
    }


    /**
     * Gets an array of one or more attachments
     */
    @RequestMapping( value = "/{id}/attachments", method = RequestMethod.GET )
    public ResponseEntity<String> getAttachmentFiles(@PathVariable(value = "id", required = true) Long[] ids, HttpServletResponse response) throws IOException {
        // Same flow as getDocumentFiles but over local attachment ids, with no markup handling.
        Set<File> files = new HashSet<>();

        String destFolder = System.getProperty(APP_FILES_FOLDER);

        for (Long id : ids) {
            if (id != null) {
                LocalFileAttachment local = documentService.getLocalAttachment(id);
                if (local == null) {
                    RestResponse res = new RestResponse("1", "Could not find one or more files.");
                    return new ResponseEntityBuilder(LOGGER).build(res);
                }
                String filePath = local.getLocalFilePath();
                // Attachments with no stored path are skipped, unlike the single attachment
                // endpoint, which builds the path unconditionally.
                if (filePath != null) {
                    File file = new File(Paths.get(destFolder +
                            File.separator + ARCHIVE_FILES +
                            File.separator + filePath).toString());
                    files.add(file);
                }
            }
        }

        // Passing false gives the zip the plain download name.
        getFiles(false, response, files);
        
        return null;
    }


    /**
     * Builds the whole zip in memory, then writes it to the response in one call; a failure
     * reading any file propagates as IOException after the header has already been set.
     */
    private void getFiles(boolean markups, HttpServletResponse response, Set<File> files) throws IOException {
        // The zip stream is layered over a buffer over a byte array, so the complete archive is
        // held in memory before the client receives any bytes.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);
        ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);

        if (markups) {
            response.setHeader(CONTENT_DISPOSITION, "attachment; filename=\"Soldenor files (with markups).zip\"");
        } else {
            response.setHeader(CONTENT_DISPOSITION, "attachment; filename=\"Soldenor files.zip\"");
        }

        // ZipOutputStream rejects a second entry with the same name, and files from different
        // folders can share a base name such as report.pdf, so each name goes through
        // uniqueEntryName with the set of names used so far.
        Set<String> entryNames = new HashSet<>();
        for (File file : files) {
            zipOutputStream.putNextEntry(new ZipEntry(uniqueEntryName(entryNames, file.getName())));
            // The file stream is closed in the finally block even if copying fails, and the
            // failure still propagates.
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                IOUtils.copy(fileInputStream, zipOutputStream);
            } finally {
                fileInputStream.close();
            }
            // Each entry is closed before the next putNextEntry starts another.
            zipOutputStream.closeEntry();
        }
        // finish writes the zip's central directory and must run before toByteArray, otherwise the
        // bytes sent would not form a complete archive.
        zipOutputStream.finish();
        zipOutputStream.flush();
        IOUtils.closeQuietly(zipOutputStream);
        IOUtils.closeQuietly(bufferedOutputStream);
        // Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray below
        // still returns the full archive.
        IOUtils.closeQuietly(byteArrayOutputStream);
        // Only at this point does the response receive body bytes.
        ServletOutputStream sos = response.getOutputStream();
        sos.write(byteArrayOutputStream.toByteArray());
        sos.flush();
    }

    /**
     * Gets a single document by its id
     */
    @RequestMapping( value = "/{id}/metadata", method = RequestMethod.GET )
    @ResponseBody
    public ResponseEntity<String> getSingle(@PathVariable(value = "id", required = true) Long id) {
        // Unlike the list in getAll, the single view keeps confidentialUserAccessList but drops
        // the id and both download flags, and it loads through getByIdWithConfidential.
        return new ResponseEntityBuilder(LOGGER)
                .addFilterFor(DOCUMENT)
                .serializeAllExcept(
                        "confidentialUserIdAccessList",
                        "contractNumber",
                        "packageNumber",
                        "documentEventLog",
                        "fileIsDownloaded",
                        "filesAreDownloaded",
                        "id"
                )
                .build(documentService.getByIdWithConfidential(id));
    }

    /**
     * Gets the history for a document
     */
    @RequestMapping( value = "/{docNo}/history", method = RequestMethod.GET )
    @ResponseBody
    public ResponseEntity<String> getDocumentHistory(@PathVariable(value = "docNo", required = true) String docNo) {
        // Every document sharing the number is returned, reduced to its revision, status, version,
        // modification date and ids.
        Set<Document> document = documentService.getByDocumentNumber(docNo);
        return new ResponseEntityBuilder(LOGGER)
                .addFilterFor("Document")
                .filterOutAllExcept("revision","documentStatus","versionNumber","dateModified","id","documentId")
                .build(document);
    }

    /**
     * Supplies the service that the inherited CRUD endpoints and getAllResults operate on.
     */
    @Override
    protected GenericCRUDService<Document> getService(){
        return documentService;
    }
}
