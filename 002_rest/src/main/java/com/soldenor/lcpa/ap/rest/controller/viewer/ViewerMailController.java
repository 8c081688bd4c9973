/*
 * Serves the viewer's read-only HTTP endpoints under /viewer/mail for archived mails. It lists and
 * fetches mails, and reports form fields, threads, user info, counts and archive state, delegating
 * the lookups to ViewerMailService, MailService and ArchiveStateService. Most JSON answers go
 * through ResponseEntityBuilder, whose addFilterFor chain names an entity type and then chooses
 * which of its properties are written. File endpoints join filesFolder, the archivefiles folder
 * and a stored relative path, then stream or return the bytes. Failures are mostly answered with a
 * RestResponse or string array holding a code, message, level and detail, rather than an HTTP
 * error status.
 */
package com.soldenor.lcpa.ap.rest.controller.viewer;

import com.soldenor.lcpa.ap.backend.common.CancelableQuery;
import com.soldenor.lcpa.ap.backend.common.EntityListPageResult;
import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.service.ArchiveStateService;
import com.soldenor.lcpa.ap.backend.service.sa.MailService;
import com.soldenor.lcpa.ap.backend.service.viewer.ViewerMailService;
import com.soldenor.lcpa.ap.backend.utils.datafilter.DataFilter;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilterBuilder;
import com.soldenor.lcpa.ap.rest.controller.common.GenericCRUDController;
import com.soldenor.lcpa.ap.rest.controller.common.RestResponse;
import com.soldenor.lcpa.ap.rest.utils.ResponseEntityBuilder;
import com.soldenor.lcpa.archive.manager.HashHelper;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.Mail;

import io.swagger.annotations.ApiOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.NoResultException;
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
@RequestMapping("/viewer/mail")
public class ViewerMailController extends GenericCRUDController<Mail> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ViewerMailController.class);
    /**
     * Keys passed to addFilterFor are entity type names, while DOWNLOADED_FILTER and
     * CONFIDENTIAL_FILTER are property names that are left out of MailAttachment output.
     */
    private static final String FIELD_VALUE_FILTER = "FieldValue";
    private static final String DOC_ATTACHMENT_FILTER = "RegisteredDocumentAttachment";
    private static final String MAIL_ATTACHMENT_FILTER = "MailAttachment";
    private static final String DOWNLOADED_FILTER = "downloaded";
    private static final String CONFIDENTIAL_FILTER = "confidential";
    /**
     * On Unix this is "/archivefiles/", so filesFolder "/data" and stored path "x/a.pdf" give
     * "/data/archivefiles/x/a.pdf".
     */
    private static final String ARCHIVE_PATH = File.separator + "archivefiles" + File.separator;
    private static final String CONTENT_DISPOSITION = "Content-disposition";

    @Autowired
    ViewerMailService mailService;
    @Autowired
    MailService mailAPService;
    @Autowired
    ArchiveStateService archiveStateService;

    /**
     * Root folder for every file read in this controller, taken from the app.filesfolder property.
     */
    @Value("${app.filesfolder}")
    private String filesFolder;

    @ResponseBody
    @RequestMapping(value = "/mailfields", method = RequestMethod.GET)
    public ResponseEntity<String> getMailFields() {
        return new ResponseEntityBuilder(LOGGER).build(mailAPService.getMailFields());
    }


    @Override @ApiOperation("get all mails")
    public ResponseEntity<String> getAll(final DataFilter dataFilter) {
        try {
            // Cancels each query still registered for this session before starting a new one, so a
            // newer listing request supersedes slower earlier ones.
            for (CancelableQuery cq : sessionQueries.getQueries()) {
                cq.cancel();
            }
            // This controller is passed as the cancelable query container, which lets a later
            // getAll call find and cancel this query.
            final EntityListPageResult<Mail> entities = getService()
                    .getFiltered(TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER).setCancelableQueryContainer(this),
                            isRequestForTwoPhaseData());
            final List<Object> result = new ArrayList<>(entities.getList().size());

            // the total count is sent as the last element of the list
            result.addAll(entities.getList());
            // For a page of 3 mails out of 40 matches, the JSON array is [mail1, mail2, mail3,
            // 40], so clients must read the last element separately.
            result.add(entities.getTotal());

            // Mail loses mailData, and field values and attachments lose their mail property, so
            // nested objects do not repeat the parent mail; mail attachments also hide the
            // downloaded and confidential flags.
            return new ResponseEntityBuilder(LOGGER).addFilterFor("Mail").serializeAllExcept("mailData")
                    .addFilterFor(FIELD_VALUE_FILTER).serializeAllExcept("mail")
                    .addFilterFor(DOC_ATTACHMENT_FILTER).serializeAllExcept("mail", "document")
                    .addFilterFor(MAIL_ATTACHMENT_FILTER).serializeAllExcept(DOWNLOADED_FILTER, CONFIDENTIAL_FILTER, "mail")
                    .build(result);
        } catch (Exception e) {
            // A cancelled query yields null, so this method builds no body; any other failure is
            // logged and answered with a generic warning array.
            if (wasQueryCanceled(e)) {
                return null;

            } else {
                LOGGER.error("context", e);
                return new ResponseEntityBuilder(LOGGER).build(new String[] { "1",
                        "Something went wrong", "warn",
                        "Please try again." });
            }

        }

    }

    @Override
    public ResponseEntity<String> getSingleObject(@PathVariable("id") final Long id) {
        // Referenced documents are reduced to their id; unlike the metadata endpoint,
        // MailAttachment gets no filter here.
        return new ResponseEntityBuilder(LOGGER).addFilterFor(FIELD_VALUE_FILTER).serializeAllExcept("mail")
                .addFilterFor(DOC_ATTACHMENT_FILTER).serializeAllExcept("mail")
                .addFilterFor("Document").filterOutAllExcept("id")
                .build(getService().getById(id));
    }

    @Override
    protected GenericCRUDService<Mail> getService() {
        return mailService;
    }

    @ApiOperation("get mail metadata")
    @RequestMapping(value = "/{id}/metadata", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getSingle(@PathVariable(value = "id", required = true) final Long id) {

        // Loads the mail together with its document ids. MailAttachment keeps its mail property
        // here, unlike in the refNo lookup.
        try {
            return new ResponseEntityBuilder(LOGGER)
                    .addFilterFor(FIELD_VALUE_FILTER)
                    .serializeAllExcept("mail")
                    .addFilterFor(DOC_ATTACHMENT_FILTER)
                    .serializeAllExcept("mail")
                    .addFilterFor(MAIL_ATTACHMENT_FILTER)
                    .serializeAllExcept(DOWNLOADED_FILTER, CONFIDENTIAL_FILTER)
                    .addFilterFor("Document")
                    .filterOutAllExcept("id")
                    .build(mailService.getByIdWithDocumentId(id));
        } catch (Exception e) {
            // NoResultException yields the code "0" entry-not-found message; any other exception
            // is logged and reported as an archive storage failure.
            return getStorageError(e);
        }
    }

    @ResponseBody
    @RequestMapping(value = "/{id}/refNo", method = RequestMethod.GET)
    public ResponseEntity<String> getSingleByMailId(@PathVariable(value = "id", required = true) final String id) {
        // Looks the mail up by its string mail id rather than the numeric key; there is no catch,
        // so exceptions propagate.
        return new ResponseEntityBuilder(LOGGER)
                    .addFilterFor(FIELD_VALUE_FILTER)
                    .serializeAllExcept("mail")
                    .addFilterFor(DOC_ATTACHMENT_FILTER)
                    .serializeAllExcept("mail")
                    .addFilterFor(MAIL_ATTACHMENT_FILTER)
                    .serializeAllExcept(DOWNLOADED_FILTER, CONFIDENTIAL_FILTER, "mail")
                    .addFilterFor("Document")
                    .filterOutAllExcept("id")
                    .build(mailService.getByMailId(id));
    }

    @ResponseBody
    @RequestMapping(value = "/formfields", method = RequestMethod.GET)
    public ResponseEntity<String> getMailFormFields() {
        return new ResponseEntityBuilder(LOGGER).build(mailService.getMailFormFields());
    }

    @ResponseBody
    @GetMapping("/multiValueFields")
    public ResponseEntity<String> getMultiValueFields() {
        return new ResponseEntityBuilder(LOGGER).build(mailService.getMultiValueFields());
    }

    @ResponseBody
    @RequestMapping(value = "{id}/userInfo", method = RequestMethod.GET)
    public ResponseEntity<String> getMailUserInfo(@PathVariable(value = "id", required = true) final String id) {
        return new ResponseEntityBuilder(LOGGER).build(mailService.getMailUserInfo(id));
    }


    @ResponseBody
    @RequestMapping(value = "{id}/thread", method = RequestMethod.GET)
    public ResponseEntity<String> getMailThread(@PathVariable(value = "id", required = true) final String id) {
        try {
            // Thread items drop their mailThread and parent links, mails keep only the listed
            // summary fields, and every attachment type is cut down to its id.
            return new ResponseEntityBuilder(LOGGER).addFilterFor("MailThreadItem")
                    .serializeAllExcept("mailThread", "parent")
                    .addFilterFor("Mail")
                    .filterOutAllExcept("id", "mailNo", "fromUserDetails", "mailRecipients", "sentDate", "status",
                            "localFileAttachments", "documentAttachments", "mailAttachments", "confidentialFlag")
                    .addFilterFor(DOC_ATTACHMENT_FILTER).filterOutAllExcept("id")
                    .addFilterFor("MailAttachment").filterOutAllExcept("id")
                    .addFilterFor("LocalFileAttachment").filterOutAllExcept("id")
                    .build(mailService.getMailThread(id));
        } catch (NoResultException e) {
            // Both catch blocks call getStorageError, which tells NoResultException apart from
            // other exceptions by itself.
            return getStorageError(e);
        } catch (Exception e) {
            return getStorageError(e);

        }
    }

    @ResponseBody
    @RequestMapping(value = "/{id}/orgLogo", method = RequestMethod.GET)
    public byte[] getOrganizationLogo(@PathVariable(value = "id", required = true) final Long id, HttpServletResponse response) throws IOException {
        // The logo comes from the sender details of the mail with this id.
        final Mail mail = mailService.getById(id);
        String logoPath = mail.getFromUserDetails().getLogoFileLocalPath();
        // An empty array is returned when the sender has no logo path.
        if (logoPath == null || logoPath.isEmpty()) {
            return new byte[0];
        }
        String destFolder = filesFolder;
        // The stored path is normalized with FilenameUtils before being appended. Any IOException
        // propagates, because this method declares it instead of catching it.
        try (InputStream is = Files.newInputStream(Paths.get(destFolder + File.separator + "archivefiles" + File.separator
                + FilenameUtils.normalize(logoPath)))) {
            return IOUtils.toByteArray(is);
         }
    }

    @ResponseBody
    @RequestMapping(value = "/projectLogo", method = RequestMethod.GET)
    public byte[] getProjectLogo(HttpServletResponse response) {
        String path = archiveStateService.getProjectLogoLocalPath();
        String destFolder = filesFolder;

        // An empty array is returned when no project logo path is set.
        if(path == null || path.isEmpty()) {
            return new byte[0];
        }
        // Unlike the organization logo, the stored path is appended as is.
        try (InputStream is = Files.newInputStream(Paths.get(destFolder + File.separator + "archivefiles" + File.separator
                + path))) {
            return IOUtils.toByteArray(is);
        } catch (IOException e) {
            LOGGER.error("Error getting project logo", e);
            return new byte[0];
        }
    }

    @ResponseBody
    @RequestMapping(value = "/archiveStatus", method = RequestMethod.GET)
    public ResponseEntity<String> getProjectName() {
        return new ResponseEntityBuilder(LOGGER).build(archiveStateService.getProjectName());
    }

    @RequestMapping(value = "/{id}/attachment", method = RequestMethod.GET)
    public ResponseEntity<String> getLocalAttachmentById(
            @PathVariable(value = "id", required = true) final Long id,
                                 HttpServletResponse response) {
        final LocalFileAttachment local = mailService.getLocalAttachment(id);

        // An unknown id gets a RestResponse body plus an "error" header that the client can check.
        if(local == null) {
            RestResponse res = new RestResponse("1", "File not found", "warn", "Error downloading file.");
            response.setHeader("error", "file not found");
            return new ResponseEntityBuilder(LOGGER).build(res);
        }

        String filePath = local.getLocalFilePath();
        try (InputStream is = Files.newInputStream(Paths.get(filesFolder + ARCHIVE_PATH + filePath))) {
            // Headers are set before any bytes are copied, because copying and flushing commit the
            // response, after which headers can no longer change.
            response.setHeader(CONTENT_DISPOSITION, "attachment; filename=\"" + local.getFileName() + "\"");
            response.setContentType("application/octet-stream");
            IOUtils.copy(is, response.getOutputStream());
            response.flushBuffer();

        } catch (IOException ex) {
            LOGGER.info("Error writing file to output stream. Local Attachment Id was '{}'", id, ex);
            response.setHeader("error", "file not found");
            RestResponse res = new RestResponse("1", "File not found", "warn", "Error downloading file.");
            return new ResponseEntityBuilder(LOGGER).build(res);
        }
        // The file has already been written straight to the response, so null is returned and no
        // further body is built.
        return null;
    }

    @RequestMapping(value = "/{id}/attachments", method = RequestMethod.GET)
    public ResponseEntity<String> getAttachmentFiles(
            @PathVariable(value = "id", required = true) final Long[] ids,
                                 HttpServletResponse response) throws IOException {
        // A set is used, so two ids that resolve to the same file path are sent only once.
        Set<File> files = new HashSet<>();

        for(Long id: ids) {
            // Null ids and records without a local path are skipped. Any id with no record aborts
            // the whole request before a file is written.
            if (id != null) {
                final LocalFileAttachment local = mailService.getLocalAttachment(id);
                if(local == null) {
                    RestResponse res = new RestResponse("1", "Could not find one or more files.", "warn", "Error downloading file.");
                    response.addHeader("error", "file not found");
                    return new ResponseEntityBuilder(LOGGER).build(res);
                }
                String filePath = local.getLocalFilePath();
                if (filePath != null) {
                    File file = new File(Paths.get(filesFolder + ARCHIVE_PATH + filePath).toString());
                    files.add(file);
                }
            }
        }
        // The collected files are written to the response by ViewerDocumentController.getFiles,
        // which is why null is returned afterwards.
        ViewerDocumentController.getFiles(false, response, files);
        return null;
    }

    @RequestMapping(value = "localattachment/{id}/filehashcheck", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getLocalAttachmentFileHashCkeck(@PathVariable(value = "id", required = true) final Long id) {
        // Reports whether the stored hash of a local attachment still matches its file; an unknown
        // id gives null.
        final LocalFileAttachment attachment = mailService.getLocalAttachment(id);

        if (attachment == null) {
            LOGGER.info("Error getting file hash. Local attachment Id was '{}'", id);
            return null;
        }

        // The expected hash is the first line of a sidecar file at the attachment path plus ".h",
        // so "x/a.pdf" is checked against "x/a.pdf.h".
        try (final InputStream is = Files.newInputStream(Paths.get(filesFolder + ARCHIVE_PATH + attachment.getLocalFilePath() + ".h"))) {
            String hashFromFile = new BufferedReader(new InputStreamReader(is)).readLine();
            // HashHelper recomputes the hash from the file itself, and the JSON body is true or
            // false depending on whether the two strings match.
            String hashCalculated = HashHelper.getHash(Paths.get(filesFolder + ARCHIVE_PATH + attachment.getLocalFilePath()).toString());
            return new ResponseEntityBuilder(LOGGER).build(hashFromFile.equals(hashCalculated));
        } catch (IOException | NoSuchAlgorithmException ex) {
            // Read or algorithm failures are only logged, and the method then falls through to
            // return null.
            LOGGER.info("Error getting file hash. Local attachment Id was '{}'", id, ex);
        }
        return null;
    }

    @ResponseBody
    @RequestMapping(value = "/mailCount", method = RequestMethod.GET)
    public ResponseEntity<String> getNumberOfMails() {
        return new ResponseEntityBuilder(LOGGER).build(mailAPService.getMailCount());
    }

    /**
     * Turns an exception into a RestResponse: code "0" when no database entry was found, and code
     * "1" with logging for everything else.
     */
    private ResponseEntity<String> getStorageError(Exception e) {

        if (e instanceof NoResultException) {
            return new ResponseEntityBuilder(LOGGER).build(new RestResponse("0", "Something's not quite right. Please try that last step again.",
                    "error", "Unable to find entry in database."));
        }
        LOGGER.error("context", e);
        return new ResponseEntityBuilder(LOGGER).build(new RestResponse("1", "Please restart the application and check the storage is connected.",
                "error", "Unable to access archive storage."));
    }

    /**
     * Reports this controller as read-only to the GenericCRUDController base class.
     */
    @Override
    protected boolean isReadOnlyController() {
        return true;
    }
}
