/*
 * Serves REST endpoints under /mail that return mail records, form fields, sender info, threads
 * and the project name as JSON, plus raw logo bytes. Each JSON endpoint configures
 * ResponseEntityBuilder per entity type, removing back-references to the parent mail and shrinking
 * linked documents and attachments to ids so nested objects do not repeat the mail. The logo
 * endpoints read files from the app.filesfolder/archivefiles tree and return an empty array when
 * no path is recorded. Generic CRUD handling comes from GenericCRUDController through getService,
 * which hands it MailService.
 */
package com.soldenor.lcpa.ap.rest.controller.sa;

import com.soldenor.lcpa.ap.backend.common.EntityListPageResult;
import com.soldenor.lcpa.ap.backend.common.QueryPhase;
import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.service.ArchiveStateService;
import com.soldenor.lcpa.ap.backend.service.sa.MailService;
import com.soldenor.lcpa.ap.backend.utils.datafilter.DataFilter;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilterBuilder;
import com.soldenor.lcpa.ap.rest.controller.common.GenericCRUDController;
import com.soldenor.lcpa.ap.rest.utils.ResponseEntityBuilder;
import com.soldenor.lcpa.model.entity.lcpa.Mail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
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

@SuppressWarnings("SameReturnValue")
@RestController
@RequestMapping( "/mail" )
public class MailController extends GenericCRUDController<Mail> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MailController.class);

    /**
     * Both services are injected into package-private fields; mailService backs the mail lookups,
     * archiveStateService the project logo and name.
     */
    @Autowired
    MailService mailService;
    @Autowired
    ArchiveStateService archiveStateService;


    /**
     * Replaces the inherited single fetch so that field values and registered attachments drop
     * their mail back-reference and linked documents show only their id.
     */
    @Override
    public ResponseEntity<String> getSingleObject(@PathVariable( "id" ) Long id){
        return new ResponseEntityBuilder(LOGGER)
                .addFilterFor("FieldValue")
                .serializeAllExcept(
                        "mail")
                .addFilterFor("RegisteredDocumentAttachment")
                .serializeAllExcept(
                        "mail")
                .addFilterFor("Document")
                .filterOutAllExcept(
                        "id")
                .build(getService().getById(id));
    }

    /**
     * The list is fetched in one query phase from the typed form of the client filter.
     */
    @Override
    public ResponseEntity<String> getAll(DataFilter dataFilter) {
        // the total is added as a separate element of the array
        EntityListPageResult<Mail> entities = getService().getFiltered(
                TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER), QueryPhase.QUERY_ONEPHASE);
        // Capacity matches the page size; the extra total element added below simply grows the
        // list once.
        List<Object> result = new ArrayList<>(entities.getList().size());
        result.addAll(entities.getList());
        // Clients read the last element as the total row count: a page of 20 mails out of 57
        // matches becomes a 21-element array ending in 57.
        result.add(entities.getTotal());

        // Registered attachments also drop their document here, and mail attachments drop download
        // and confidential flags along with the mail.
        return new ResponseEntityBuilder(LOGGER)
                .addFilterFor("FieldValue")
                .serializeAllExcept(
                        "mail")
                .addFilterFor("RegisteredDocumentAttachment")
                .serializeAllExcept(
                        "mail",
                        "document")
                .addFilterFor("MailAttachment")
                .serializeAllExcept(
                        "downloaded",
                        "confidential",
                        "mail")
                .build(result);
    }

    /**
     * Loads through getByIdWithDocumentId, and unlike getAll and the refNo lookup it keeps the
     * mail field on mail attachments.
     */
    @RequestMapping( value = "/{id}/metadata", method = RequestMethod.GET )
    @ResponseBody
    public ResponseEntity<String> getSingle(@PathVariable(value = "id", required = true) Long id) {
        return new ResponseEntityBuilder(LOGGER)
                .addFilterFor("FieldValue")
                .serializeAllExcept(
                        "mail")
                .addFilterFor("RegisteredDocumentAttachment")
                .serializeAllExcept(
                        "mail")
                .addFilterFor("MailAttachment")
                .serializeAllExcept(
                        "downloaded",
                        "confidential")
                .addFilterFor("Document")
                .filterOutAllExcept(
                        "id")
                .build(mailService.getByIdWithDocumentId(id));
    }

    /**
     * Looks a mail up by its string mail id instead of the numeric primary key, with the same
     * filters as getAll plus documents reduced to id.
     */
    @RequestMapping( value = "/{id}/refNo", method = RequestMethod.GET )
    @ResponseBody
    public ResponseEntity<String> getSingleByMailId(@PathVariable(value = "id", required = true) String id) {
        return new ResponseEntityBuilder(LOGGER)
                .addFilterFor("FieldValue")
                .serializeAllExcept(
                        "mail")
                .addFilterFor("RegisteredDocumentAttachment")
                .serializeAllExcept(
                            "mail")
                .addFilterFor("MailAttachment")
                .serializeAllExcept(
                        "downloaded",
                        "confidential",
                        "mail")
                .addFilterFor("Document")
                .filterOutAllExcept(
                        "id")
                .build(mailService.getByMailId(id));
        }

    /**
     * Built without added field filters, so the result is serialized as the service returns it.
     */
    @RequestMapping( value = "/formfields", method = RequestMethod.GET )
    @ResponseBody
    public ResponseEntity<String> getMailFormFields() {
        return new ResponseEntityBuilder(LOGGER).build(mailService.getMailFormFields());
    }

    @RequestMapping( value = "{id}/userInfo", method = RequestMethod.GET )
    @ResponseBody
    public ResponseEntity<String> getMailUserInfo(@PathVariable(value = "id", required = true) String id) {
        // Sender details are looked up by a string mail id and returned without added field
        // filters.
        return new ResponseEntityBuilder(LOGGER).build(mailService.getMailUserInfo(id));
    }

    @RequestMapping( value = "{id}/thread", method = RequestMethod.GET )
    @ResponseBody
    public ResponseEntity<String> getMailThread(@PathVariable(value = "id", required = true) String id) {
        // Thread items drop mailThread and parent to keep the nesting one way, each mail shows
        // only header fields and attachment lists, and every attachment type shrinks to its id.
        return new ResponseEntityBuilder(LOGGER)
                .addFilterFor("MailThreadItem")
                .serializeAllExcept(
                        "mailThread",
                        "parent")
                .addFilterFor("Mail")
                .filterOutAllExcept(
                        "id",
                        "mailNo",
                        "fromUserDetails",
                        "mailRecipients",
                        "sentDate",
                        "status",
                        "localFileAttachments",
                        "documentAttachments",
                        "mailAttachments",
                        "confidentialFlag")
                .addFilterFor("RegisteredDocumentAttachment")
                .filterOutAllExcept(
                        "id")
                .addFilterFor("LocalFileAttachment")
                .filterOutAllExcept(
                        "id")
                .addFilterFor("MailAttachment")
                .filterOutAllExcept(
                        "id")
                .build(mailService.getMailThread(id));
    }


    @RequestMapping( value = "/{id}/orgLogo", method = RequestMethod.GET )
    @ResponseBody
    public byte[] getOrganizationLogo(@PathVariable(value = "id", required = true) Long id, HttpServletResponse response) throws IOException {
        // The logo belongs to the sender of the mail with this numeric id.
        Mail mail = mailService.getById(id);
        String logoPath = mail.getFromUserDetails().getLogoFileLocalPath();
        // A null or empty logo path yields a zero-length body rather than an error.
        if (logoPath == null || logoPath.isEmpty()) {
            return new byte[0];
        }
        String destFolder = System.getProperty("app.filesfolder");
        // FilenameUtils.normalize collapses "." and ".." segments in the stored path before it is
        // joined to the archive folder.
        try (InputStream is = Files.newInputStream(Paths.get(destFolder +
                File.separator + "archivefiles" +
                File.separator + FilenameUtils.normalize(logoPath)));) {
            // The whole file is read into memory; an IOException, such as a file absent on disk,
            // propagates to the caller.
            return IOUtils.toByteArray(is);
        }
    }

    @RequestMapping( value = "/projectLogo", method = RequestMethod.GET )
    @ResponseBody
    public byte[] getProjectLogo(HttpServletResponse response) throws IOException {
        // The project logo path comes from the archive state rather than from any mail.
        String path = archiveStateService.getProjectLogoLocalPath();
        String destFolder = System.getProperty("app.filesfolder");
        if (path != null && !path.isEmpty()) {
            try (InputStream is = Files.newInputStream(Paths.get(destFolder
                    + File.separator + "archivefiles"
                    + File.separator + path));) {
                return IOUtils.toByteArray(is);
            }
        } else {
            // As with the organization logo, no recorded path gives an empty byte array.
            return new byte[0];
        }
    }

    @RequestMapping( value = "/archiveStatus", method = RequestMethod.GET )
    @ResponseBody
    public ResponseEntity<String> getProjectName() {
        // Despite the /archiveStatus mapping, the body is the project name from the archive state
        // service.
        return new ResponseEntityBuilder(LOGGER).build(archiveStateService.getProjectName());
    }

    /**
     * Hands MailService to the inherited CRUD endpoints and to getSingleObject and getAll above.
     */
    @Override
    protected GenericCRUDService<Mail> getService(){
        return mailService;
    }
}
