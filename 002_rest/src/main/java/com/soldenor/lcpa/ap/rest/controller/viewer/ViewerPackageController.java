/*
 * Serves GET endpoints under /viewer/package for packages and the records linked to them:
 * versions, events, mails, transmittals, collaborators, distributors, file attachments and
 * registered documents. It also downloads stored attachment files. Most sub-resource endpoints
 * follow one path. They build a TypedDataFilter from the request's DataFilter, add an equality
 * condition that ties rows to the id in the URL, and run it through the inherited getAllResults
 * with the matching service. The rows are then serialized by a ResponseEntityBuilder whose
 * per-entity exclusion lists drop back-references and heavy collections. File downloads resolve
 * stored local paths under the configured files folder and stream either one file or a zip built
 * in memory.
 */
package com.soldenor.lcpa.ap.rest.controller.viewer;

import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.service.viewer.PackageAttachmentService;
import com.soldenor.lcpa.ap.backend.service.viewer.PackageCollaboratorService;
import com.soldenor.lcpa.ap.backend.service.viewer.PackageDistributorService;
import com.soldenor.lcpa.ap.backend.service.viewer.PackageEventService;
import com.soldenor.lcpa.ap.backend.service.viewer.PackageHierarchyService;
import com.soldenor.lcpa.ap.backend.service.viewer.PackageMailAttachmentService;
import com.soldenor.lcpa.ap.backend.service.viewer.PackageMailService;
import com.soldenor.lcpa.ap.backend.service.viewer.PackageRegisteredDocumentService;
import com.soldenor.lcpa.ap.backend.service.viewer.PackageTransmittalService;
import com.soldenor.lcpa.ap.backend.service.viewer.PackageVersionService;
import com.soldenor.lcpa.ap.backend.service.viewer.ViewerPackageService;
import com.soldenor.lcpa.ap.backend.utils.datafilter.DataFilter;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedData;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilter;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilterBuilder;
import com.soldenor.lcpa.ap.rest.controller.common.GenericCRUDController;
import com.soldenor.lcpa.ap.rest.controller.common.RestResponse;
import com.soldenor.lcpa.ap.rest.utils.FilePathSecurityUtil;
import com.soldenor.lcpa.ap.rest.utils.ResponseEntityBuilder;
import com.soldenor.lcpa.model.dto.PackageTransmitted;
import com.soldenor.lcpa.model.dto.PackagesResult;
import com.soldenor.lcpa.model.entity.lcpa.PackageFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.Packages;

import javax.persistence.NoResultException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each endpoint answers with a JSON string built by ResponseEntityBuilder. The two file endpoints
 * instead write straight to the servlet response. getAll and getSingleObject override the generic
 * controller's versions, and getService binds that base class to the package service.
 */
@RestController
@RequestMapping("/viewer/package")
@SuppressWarnings("PMD.ExcessiveImports")
public class ViewerPackageController extends GenericCRUDController<Packages> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ViewerPackageController.class);
    /**
     * This is the filter name used for the Packages entity in every exclusion chain. Changing it
     * would stop those exclusions from applying.
     */
    private static final String PACKAGE_FILTER = "Packages";
    private static final String ARCHIVE_PATH = File.separator + "archivefiles" + File.separator;
    /**
     * Both download endpoints use this header name to send the attachment file name to the client.
     */
    private static final String CONTENT_DISPOSITION = "Content-disposition";

    /**
     * This is the root folder taken from the app.filesfolder property. Attachment files are
     * resolved under its "archivefiles" subfolder, together with each attachment's stored local
     * path.
     */
    @Value("${app.filesfolder}")
    private String filesFolder;
    @Autowired
    private ViewerPackageService packageService;

    /**
     * This is the filter name for registered-document links on a package version. It is reused by
     * the versions, related-packages, events, documents and doc-id endpoints.
     */
    private static final String DOC_ATTACHMENT_FILTER = "PackageRegisteredDocument";
    /**
     * This is the filter name for mail attachments of a package. It is used by the mail-lookup and
     * mailbox endpoints.
     */
    private static final String DOC_MAIL_FILTER = "PackageMailAttachment";

    @Autowired
    private PackageMailAttachmentService packageMailAttachmentService;

    @Autowired
    private PackageVersionService packageVersionService;

    @Autowired
    private PackageRegisteredDocumentService packageRegisteredDocumentService;

    @Autowired
    private PackageMailService packageMailService;

    @Autowired
    private PackageTransmittalService transmittalService;

    @Autowired
    private PackageCollaboratorService packageCollaboratorService;

    @Autowired
    private PackageDistributorService packageDistributorService;

    @Autowired
    private PackageHierarchyService hierarchyService;

    @Autowired
    private PackageAttachmentService attachmentService;

    @Autowired
    private PackageEventService eventService;

    /**
     * This is the filter name for the Document entity. Each use excludes the confidential access
     * lists and the event log from the JSON.
     */
    private static final String DOCUMENT_FILTER="Document";


    /**
     * Loads packages matching the request filter and wraps them in a PackagesResult through
     * packageService.setResult. Any exception is converted by getStorageError into a RestResponse
     * body instead of being thrown.
     */
    @Override
    public ResponseEntity<String> getAll(DataFilter dataFilter) {
        try{

            // The start time is only used for the debug timing message below.
            long startTime = System.currentTimeMillis();
            List<Object> packages = getAllResults(dataFilter);
            // The null check must come first, because calling equalsIgnoreCase on a null showAll
            // would throw. A value such as "SHOWANCESTORS" also matches. Any other value, or none,
            // skips loading ancestors.
            if ((dataFilter.getShowAll() != null) && dataFilter.getShowAll().equalsIgnoreCase("showancestors")){
                // fetchAncestorForPackages receives the same list object that setResult uses next,
                // so whatever it does to that list is what gets serialized.
                packageService.fetchAncestorForPackages(packages);
            }

            PackagesResult res = packageService.setResult(packages, dataFilter);

            // Each addFilterFor names an entity, and serializeAllExcept lists the properties to
            // leave out. For example, FieldValue drops "packages" and "packageVersion", which
            // point back to the owner. PackageTransmittal drops "version", "packages" and "mail".
            // This keeps linked entities from nesting back into their parents.
            ResponseEntity<String> result =  new ResponseEntityBuilder(LOGGER).addFilterFor(PACKAGE_FILTER).serializeAllExcept("documentAttachments", "mailAttachments","localFileAttachments","packageEvents","packageVersion")
                    .addFilterFor("FieldValue").serializeAllExcept("packages","packageVersion")
                    .addFilterFor("PackageCollaborator").serializeAllExcept("packages")
                    .addFilterFor("PackageDistributor").serializeAllExcept("packages")
                    .addFilterFor("PackageUserInfo").serializeAllExcept("mailGroup")
                    .addFilterFor("MailGroup").serializeAllExcept("groupOwner","users")
                    .addFilterFor("PackageTransmittal").serializeAllExcept("version","packages","mail").build(res);

            LOGGER.debug("controller getAll took " + (System.currentTimeMillis()-startTime) + "ms");
            return result;
        } catch (Exception e) {
            return getStorageError(e);
        }
    }


    /**
     * Lists the versions of one package, matched on packages.id. Related-packages runs the same
     * query but does not exclude FieldValue's back-references.
     */
    @RequestMapping(value = "/{id}/versions", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getPackageVersions(@PathVariable(value = "id", required = true) Long packageId, DataFilter dataFilter) {

        TypedDataFilter createTypedDataFilter = TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER);
        // For packageId 42, this adds TypedData("packages.id", 42, "="), so only rows whose
        // packages.id equals 42 are returned. The other conditions from the request's DataFilter
        // still apply alongside it.
        createTypedDataFilter.getTypedfilter().put("TYPEDFIELD_STRING_id", new TypedData("packages.id", packageId, "="));

        return new ResponseEntityBuilder(LOGGER).addFilterFor("PackageVersion").serializeAllExcept("packages")
                .addFilterFor(DOC_ATTACHMENT_FILTER).serializeAllExcept("version","document")
                .addFilterFor(DOCUMENT_FILTER).serializeAllExcept("confidentialUserAccessList", "confidentialUserIdAccessList", "documentEventLog")
                .addFilterFor("FieldValue").serializeAllExcept("packageVersion","packages")
                .build(getAllResults(createTypedDataFilter, packageVersionService, null));
    }

    /**
     * Lists the events of one package. Events can carry packages, mails, documents and change
     * records, which is why this chain has the most exclusions. FieldValue is registered twice,
     * first excluding "packages" and "packageVersion", then excluding "mail".
     */
    @RequestMapping(value = "/{id}/events", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getPackageEvents(@PathVariable(value = "id", required = true) Long packageId, DataFilter dataFilter) {

        TypedDataFilter createTypedDataFilter = TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER);
        createTypedDataFilter.getTypedfilter().put("TYPEDFIELD_STRING_id", new TypedData("packages.id", packageId, "="));

        return new ResponseEntityBuilder(LOGGER).addFilterFor("PackageEvent").serializeAllExcept("packages")
                .addFilterFor(PACKAGE_FILTER).serializeAllExcept("documentAttachments", "mailAttachments","localFileAttachments","packageEvents","packageVersion","packageDistributors","projectFields")
                .addFilterFor("PackageMailAttachment").serializeAllExcept("mail")
                .addFilterFor("FieldValue").serializeAllExcept("packages","packageVersion")
                .addFilterFor("PackageCollaborator").serializeAllExcept("packages")
                .addFilterFor("PackageTransmittal").serializeAllExcept("version","packages","mail")
                .addFilterFor("PackageEventChange").serializeAllExcept("events")
                .addFilterFor("PackageChangeObject").serializeAllExcept("eventChange")
                .addFilterFor(DOC_ATTACHMENT_FILTER).serializeAllExcept("version")
                .addFilterFor(DOCUMENT_FILTER).serializeAllExcept("confidentialUserAccessList", "confidentialUserIdAccessList", "documentEventLog","packageRegisteredDocuments")
                .addFilterFor("Mail").serializeAllExcept("mailData")
                .addFilterFor("FieldValue").serializeAllExcept("mail")
                .addFilterFor("RegisteredDocumentAttachment").serializeAllExcept("mail","document")
                .addFilterFor("MailAttachment").serializeAllExcept("downloaded","confidential","mail").build(getAllResults(createTypedDataFilter, eventService, null));
    }



    /**
     * Returns the service's administrator list. The DataFilter argument is not passed on, so
     * request filters have no effect here, and no exclusions are registered.
     */
    @RequestMapping(value = "/administrators", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getAdministrators(DataFilter dataFilter) {
        return new ResponseEntityBuilder(LOGGER).build(packageService.getAdministrators());
    }

    /**
     * Returns the service's editor list in the same way, without using the request filter.
     */
    @RequestMapping(value = "/editors", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getEditors(DataFilter dataFilter) {
        return new ResponseEntityBuilder(LOGGER).build(packageService.getEditors());
    }

    /**
     * Returns the package types from the service, serialized without exclusions.
     */
    @RequestMapping(value = "/packageTypes", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getPackageTypes(DataFilter dataFilter) {
        return new ResponseEntityBuilder(LOGGER).build(packageService.getPackageTypes());
    }

    /**
     * Looks up a package by its packageNumber query parameter, which is required. It uses the same
     * exclusions as getAll.
     */
    @RequestMapping(value = "/metadata", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getPackageMetadataByPackageNumber(@RequestParam(value = "packageNumber", required = true) String packageNumber) {

        try {
            return new ResponseEntityBuilder(LOGGER).addFilterFor(PACKAGE_FILTER).serializeAllExcept("documentAttachments", "mailAttachments","localFileAttachments","packageEvents","packageVersion")
                    .addFilterFor("FieldValue").serializeAllExcept("packages","packageVersion")
                    .addFilterFor("PackageCollaborator").serializeAllExcept("packages")
                    .addFilterFor("PackageDistributor").serializeAllExcept("packages")
                    .addFilterFor("PackageUserInfo").serializeAllExcept("mailGroup")
                    .addFilterFor("MailGroup").serializeAllExcept("groupOwner","users")
                    .addFilterFor("PackageTransmittal").serializeAllExcept("version","packages","mail").build(packageService.getByPackageNumber(packageNumber));

        }
        catch(Exception e){
            // A NoResultException from the lookup becomes a "Unable to find entry in database."
            // response. Other exceptions report a storage failure.
            return getStorageError(e);
        }

    }

    /**
     * Returns the distributor list from the service, without using the request filter.
     */
    @RequestMapping(value = "/distributors", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getDistributors(DataFilter dataFilter) {
        return new ResponseEntityBuilder(LOGGER).build(packageService.getDistributors());
    }


    /**
     * Lists the file attachments of one package, matched on packages.id. The "packages"
     * back-reference is left out of each attachment.
     */
    @RequestMapping(value = "/{id}/attacments", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getPackageAttacments(@PathVariable(value = "id", required = true) Long packageId, DataFilter dataFilter) {

        TypedDataFilter createTypedDataFilter = TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER);
        createTypedDataFilter.getTypedfilter().put("TYPEDFIELD_STRING_id", new TypedData("packages.id", packageId, "="));

        return new ResponseEntityBuilder(LOGGER).addFilterFor("PackageFileAttachment").serializeAllExcept("packages").build(getAllResults(createTypedDataFilter, attachmentService, null));
    }

    /**
     * Uses the same version query and exclusions as getPackageVersions, apart from the FieldValue
     * filter.
     */
    @RequestMapping(value = "/{id}/relatedPackages", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getRelatedPackages(@PathVariable(value = "id", required = true) Long packageId, DataFilter dataFilter) {

        TypedDataFilter createTypedDataFilter = TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER);
        createTypedDataFilter.getTypedfilter().put("TYPEDFIELD_STRING_id", new TypedData("packages.id", packageId, "="));

        return new ResponseEntityBuilder(LOGGER).addFilterFor("PackageVersion").serializeAllExcept("packages")
                .addFilterFor(DOC_ATTACHMENT_FILTER).serializeAllExcept("version","document")
                .addFilterFor(DOCUMENT_FILTER).serializeAllExcept("confidentialUserAccessList", "confidentialUserIdAccessList", "documentEventLog").build(getAllResults(createTypedDataFilter, packageVersionService, null));
    }

    /**
     * The path id here is a package version id, not a package id. Rows are matched on version.id
     * in the registered-document service.
     */
    @RequestMapping(value = "/{id}/documents", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getPackageRegisteredDocuments(@PathVariable(value = "id", required = true) Long packageVersionId, DataFilter dataFilter) {

        TypedDataFilter createTypedDataFilter = TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER);
        // For packageVersionId 7, this keeps registered-document rows whose version.id equals 7.
        createTypedDataFilter.getTypedfilter().put("TYPEDFIELD_STRING_id", new TypedData("version.id", packageVersionId, "="));

        return new ResponseEntityBuilder(LOGGER).addFilterFor(DOC_ATTACHMENT_FILTER).serializeAllExcept("version")
                .addFilterFor(DOCUMENT_FILTER).serializeAllExcept("confidentialUserAccessList", "confidentialUserIdAccessList", "documentEventLog","packageRegisteredDocuments").build(getAllResults(createTypedDataFilter, packageRegisteredDocumentService, null));
    }


    /**
     * The path id is a mail id. This endpoint returns the packages linked to that mail, both
     * directly and through transmittals.
     */
    @RequestMapping(value = "/{id}/packages", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getPackageMail(@PathVariable(value = "id", required = true) Long mailId, DataFilter dataFilter) {

        // The service takes the mail id as a String, so the Long is converted with String.valueOf.
        List<Packages> packages = packageService.getPackageByMailIdId(String.valueOf(mailId));
        List<Packages> tranmitals = packageService.getPackageTransmittalByMailIdId(String.valueOf(mailId));
        // Transmittal matches are appended after the direct matches. A package returned by both
        // lookups appears once for each.
        packages.addAll(tranmitals);
        return new ResponseEntityBuilder(LOGGER).addFilterFor(PACKAGE_FILTER).serializeAllExcept("documentAttachments", "mailAttachments","localFileAttachments","packageEvents","packageVersion","packageDistributors")
                .addFilterFor(DOC_MAIL_FILTER).serializeAllExcept("mail")
                .addFilterFor("FieldValue").serializeAllExcept("packages","packageVersion")
                .addFilterFor("PackageCollaborator").serializeAllExcept("packages")
                .addFilterFor("PackageTransmittal").serializeAllExcept("version","packages","mail").build(packages);
    }

    /**
     * Lists a package's mails from one mailbox, chosen by boxType, and matches the package on
     * packages.id.
     */
    @RequestMapping(value = "/{id}/mails/{boxType}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getPackageMails(@PathVariable(value = "id", required = true) Long packageId, DataFilter dataFilter, @PathVariable(value = "boxType", required = true) String boxType) {

        TypedDataFilter createTypedDataFilter = TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER);
        createTypedDataFilter.getTypedfilter().put("TYPEDFIELD_STRING_id", new TypedData("packages.id", packageId, "="));

        // Both strings are completed below with the same flag name. The filter key and the queried
        // property therefore always name the same mailbox.
        String boxValue = "TYPEDFIELD_BOOL_";
        String queryValue = "mail.";

        // The comparison ignores case, so "INBOX" selects mail.inInBox. "sentbox" selects
        // mail.inSentBox. Any other value, including an unknown or misspelled one, falls through
        // to mail.inDraftBox.
        if (boxType.equalsIgnoreCase("inbox")) {
            boxValue += "inInBox";
            queryValue += "inInBox";

        }
        else if (boxType.equalsIgnoreCase("sentbox")) {
            boxValue += "inSentBox";
            queryValue += "inSentBox";
        } else {
            boxValue += "inDraftBox";
            queryValue += "inDraftBox";
        }

        // For boxType "inbox", this adds the key "TYPEDFIELD_BOOL_inInBox" with
        // TypedData("mail.inInBox", true, "="). Only mails flagged for that box are returned.
        createTypedDataFilter.getTypedfilter().put(boxValue, new TypedData(queryValue, true, "="));

        return new ResponseEntityBuilder(LOGGER).addFilterFor(DOC_MAIL_FILTER).serializeAllExcept("packages")
                .addFilterFor("Mail").serializeAllExcept("mailData")
                .addFilterFor("FieldValue").serializeAllExcept("mail")
                .addFilterFor("RegisteredDocumentAttachment").serializeAllExcept("mail","document")
                .addFilterFor("MailAttachment").serializeAllExcept("downloaded","confidential","mail")
                .build(getAllResults(createTypedDataFilter, packageMailService, null));
    }

    /**
     * Lists the transmittals of one package through the transmittal service, excluding "packages"
     * and "version" from each transmittal.
     */
    @RequestMapping(value = "/{id}/transmittals", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getPackageTransmittals(@PathVariable(value = "id", required = true) Long packageId, DataFilter dataFilter) {

        TypedDataFilter createTypedDataFilter = TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER);
        createTypedDataFilter.getTypedfilter().put("TYPEDFIELD_STRING_id", new TypedData("packages.id", packageId, "="));

        return new ResponseEntityBuilder(LOGGER).addFilterFor("PackageTransmittal").serializeAllExcept("packages","version")
                .addFilterFor("Mail").serializeAllExcept("mailData")
                .addFilterFor("FieldValue").serializeAllExcept("mail")
                .addFilterFor("RegisteredDocumentAttachment").serializeAllExcept("mail","document")
                .addFilterFor("MailAttachment").serializeAllExcept("downloaded","confidential","mail")
                .build(getAllResults(createTypedDataFilter, transmittalService, null));
    }

    /**
     * Runs the same query as getPackageTransmittals. It then passes the raw rows to
     * packageService.getTransmittedMail, which builds PackageTransmitted objects, and serializes
     * those.
     */
    @RequestMapping(value = "/{id}/transmitted", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getTransmitted(@PathVariable(value = "id", required = true) Long packageId, DataFilter dataFilter) {

        TypedDataFilter createTypedDataFilter = TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER);

        createTypedDataFilter.getTypedfilter().put("TYPEDFIELD_STRING_id", new TypedData("packages.id", packageId, "="));

        List<Object> transmittedMails = getAllResults(createTypedDataFilter, transmittalService, null);
        // The exclusions below apply to the entities nested inside the PackageTransmitted objects,
        // such as Mail and MailAttachment.
        List<PackageTransmitted> transmitteds = packageService.getTransmittedMail(transmittedMails);

        return new ResponseEntityBuilder(LOGGER).addFilterFor("PackageTransmittal").serializeAllExcept("packages","version")
                .addFilterFor("Mail").serializeAllExcept("mailData")
                .addFilterFor("FieldValue").serializeAllExcept("mail")
                .addFilterFor("RegisteredDocumentAttachment").serializeAllExcept("mail","document")
                .addFilterFor("MailAttachment").serializeAllExcept("downloaded","confidential","mail")
                .build(transmitteds);
    }



    /**
     * Lists the collaborators of one package, matched on packages.id.
     */
    @RequestMapping(value = "/{id}/getCollaborator", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getPackageCollaborator(@PathVariable(value = "id", required = true) Long packageId, DataFilter dataFilter) {

        TypedDataFilter createTypedDataFilter = TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER);
        createTypedDataFilter.getTypedfilter().put("TYPEDFIELD_STRING_id", new TypedData("packages.id", packageId, "="));

        return new ResponseEntityBuilder(LOGGER).addFilterFor("PackageCollaborator").serializeAllExcept("packages").build(getAllResults(createTypedDataFilter, packageCollaboratorService, null));
    }

    /**
     * Lists the distributors of one package, matched on packages.id.
     */
    @RequestMapping(value = "/{id}/getDistributor", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getPackageDistributor(@PathVariable(value = "id", required = true) Long packageId, DataFilter dataFilter) {

        TypedDataFilter createTypedDataFilter = TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER);
        createTypedDataFilter.getTypedfilter().put("TYPEDFIELD_STRING_id", new TypedData("packages.id", packageId, "="));

        return new ResponseEntityBuilder(LOGGER).addFilterFor("PackageDistributor").serializeAllExcept("packages")
                .build(getAllResults(createTypedDataFilter, packageDistributorService, null));
    }


    /**
     * The path id is a document id. Registered-document rows are matched on document.id, and each
     * row carries its package version and package.
     */
    @RequestMapping(value = "/{id}/packageByDocId", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getPackageByDocId(@PathVariable(value = "id", required = true) Long docId, DataFilter dataFilter) {

        TypedDataFilter createTypedDataFilter = TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER);
        // For docId 15, this keeps rows whose document.id equals 15. All other conditions come
        // from the request's DataFilter.
        createTypedDataFilter.getTypedfilter().put("TYPEDFIELD_STRING_id", new TypedData("document.id", docId, "="));

        return new ResponseEntityBuilder(LOGGER).addFilterFor("PackageVersion").serializeAllExcept("documentAttachments")
                .addFilterFor(PACKAGE_FILTER).serializeAllExcept("documentAttachments", "mailAttachments","localFileAttachments","packageEvents","packageCollaborators","packageVersion","packageDistributors")
                .addFilterFor("FieldValue").serializeAllExcept("packages")
                .addFilterFor("PackageCollaborator").serializeAllExcept("packages")
                .addFilterFor("PackageTransmittal").serializeAllExcept("version","packages","mail")
                .addFilterFor(DOCUMENT_FILTER).serializeAllExcept("confidentialUserAccessList", "confidentialUserIdAccessList", "documentEventLog").build(getAllResults(createTypedDataFilter, packageRegisteredDocumentService, null));
    }

    /**
     * Returns the service's project fields without exclusions. This endpoint takes no request
     * filter.
     */
    @RequestMapping(value = "/projectFields", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> getProjectFields() {
        return new ResponseEntityBuilder(LOGGER).build(packageService.getProjectFields());
    }

    /**
     * Streams one attachment file as the raw response body. After a successful copy it returns
     * null, because the body has already been written to the servlet response. A JSON body is
     * returned only when the attachment is missing or reading fails.
     */
    @RequestMapping(value = "/{id}/file", method = RequestMethod.GET)
    public ResponseEntity<String> getAttachmentFileByAttachmentId(@PathVariable(value = "id", required = true) Long attachmentId,HttpServletResponse response) {

        PackageFileAttachment file = packageService.getLocalAttachment(attachmentId);

        // An unknown attachment id yields a warn RestResponse. It also sets an "error" response
        // header that clients can check.
        if(file == null){
            RestResponse res = new RestResponse("1", "File not found.", "warn", "Error downloading file.");
            response.setHeader("error", "file not found");
            return new ResponseEntityBuilder(LOGGER).build(res);
        }

        // When the attachment has no stored local path, nothing is written, only an info log is
        // made, and the method falls through to return null.
        if (file.getLocalFilePath() != null) {

            // The path is built by FilePathSecurityUtil from filesFolder, the "archivefiles"
            // folder and the stored local path. Try-with-resources closes the input stream on both
            // success and failure.
            try (InputStream is = Files.newInputStream(FilePathSecurityUtil.resolveSecurePath(filesFolder, "archivefiles", file.getLocalFilePath()))) {
                // The stored file name is placed inside quotes, so a name with spaces still
                // reaches the client as a single file name.
                response.setHeader(CONTENT_DISPOSITION,"attachment; filename=\"" + file.getFileName() +"\"");
                response.setContentType("application/octet-stream");
                IOUtils.copy(is,response.getOutputStream());
                // Flushing commits the headers and the copied bytes before the method returns.
                response.flushBuffer();
            } catch (IOException ex) {
                LOGGER.info("Error writing file to output stream. Package Attachment Id was '{}'", attachmentId, ex);
                response.setHeader("error", "file not found");
                RestResponse res = new RestResponse("1", "File not found", "warn", "Error downloading file.");
                return new ResponseEntityBuilder(LOGGER).build(res);
            }
        }
        else LOGGER.info("File does not exist. Document Id was '{}'", attachmentId);

        return null;
    }

    /**
     * Downloads several attachments as one zip. Spring converts a comma-separated path such as
     * "/5,7/files" into the Long array. Every id is looked up before any zip output is written.
     */
    @RequestMapping(value = "/{id}/files", method = RequestMethod.GET)
    public ResponseEntity<String> getDocumentFiles(@PathVariable(value = "id", required = true) Long[] ids,HttpServletResponse response) throws IOException {

        // A HashSet of File removes repeats of the same path. Ids 5,7,5 therefore put attachment
        // 5's file in the zip only once.
        Set<File> files = new HashSet<>();
        for(Long id: ids){
            // A null element is skipped instead of being looked up.
            if(id != null){
                PackageFileAttachment fileAttachment = packageService.getLocalAttachment(id);

                // One unknown id aborts the whole request with a warn RestResponse, and no zip is
                // sent.
                if(fileAttachment == null){
                    RestResponse res = new RestResponse("1", "Could not find one or more files.", "warn", "Error downloading file.");
                    response.addHeader("error", "file not found");
                    return new ResponseEntityBuilder(LOGGER).build(res);
                }

                // An attachment without a stored local path is left out of the zip without any
                // message.
                if(fileAttachment.getLocalFilePath() != null){
                    File file = FilePathSecurityUtil.resolveSecurePath(filesFolder, "archivefiles", fileAttachment.getLocalFilePath()).toFile();
                    files.add(file);
                }
            }
        }

        // Writes the zip straight to the response. The method then returns null, because the body
        // is already sent.
        getFiles(response, files);
        return null;
    }



    /**
     * Builds the whole zip in memory before writing any byte to the client. Memory use therefore
     * grows with the total compressed size of the files. The Content-disposition header is set
     * before the body is written, so it reaches the client.
     */
    static void getFiles(HttpServletResponse response, Set<File> files)
            throws IOException {

        // The zip stream writes through a buffer into a byte array. The byte array is read only
        // after the zip is finished and flushed.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);

        ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);
        response.setHeader(CONTENT_DISPOSITION, "attachment; filename=\"Soldenor files.zip\"");

        // The set lives across the loop, so each entry name is checked against all earlier
        // entries.
        Set<String> entryNames = new HashSet<>();
        for (File file : files) {
            // Only the file's base name becomes the entry name, so folder structure is dropped.
            // A base name already used by an earlier entry gets a numbered prefix, so every
            // entry name in the zip stays unique.
            zipOutputStream.putNextEntry(new ZipEntry(uniqueEntryName(entryNames, file.getName())));

            // The stream starts as null so the finally block can close it quietly even if opening
            // the file throws.
            FileInputStream fileInputStream = null;

            try {
                fileInputStream = new FileInputStream(file);
                IOUtils.copy(fileInputStream, zipOutputStream);

                // The stream is closed explicitly here and again in finally. closeQuietly ignores
                // the second close.
                fileInputStream.close();
                zipOutputStream.closeEntry();

            } catch (IOException e) {
                LOGGER.error("error", e);
            }
            finally {
                IOUtils.closeQuietly(fileInputStream);
            }
        }

        // finish writes the zip's central directory, and flush moves the buffered bytes into the
        // byte array. Both must happen before toByteArray, or the client would get an incomplete
        // archive.
        zipOutputStream.finish();
        zipOutputStream.flush();
        IOUtils.closeQuietly(zipOutputStream);
        IOUtils.closeQuietly(bufferedOutputStream);
        // Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray below
        // still returns every written byte.
        IOUtils.closeQuietly(byteArrayOutputStream);


        // The finished archive is written in one call and flushed, so the client receives the
        // complete zip in the response.
        ServletOutputStream sos = response.getOutputStream();
        sos.write(byteArrayOutputStream.toByteArray());
        sos.flush();
    }

    /**
     * Loads one package by id through getService. It uses the same exclusions as getAll, except
     * that there are no PackageUserInfo or MailGroup filters and no error handling.
     */
    @Override
    public ResponseEntity<String> getSingleObject(@PathVariable("id") Long id) {
        return new ResponseEntityBuilder(LOGGER).addFilterFor(PACKAGE_FILTER).serializeAllExcept("documentAttachments", "mailAttachments","localFileAttachments","packageEvents","packageVersion")
                .addFilterFor("FieldValue").serializeAllExcept("packages","packageVersion")
                .addFilterFor("PackageCollaborator").serializeAllExcept("packages")
                .addFilterFor("PackageDistributor").serializeAllExcept("packages")
                .addFilterFor("PackageTransmittal").serializeAllExcept("version","packages","mail").build(getService().getById(id));
    }

    /**
     * Returns the injected ViewerPackageService, which getSingleObject reads through.
     */
    @Override
    protected GenericCRUDService<Packages> getService() {
        return packageService;
    }


    /**
     * Maps an exception to a RestResponse body. A NoResultException gets code "0" and a
     * database-entry message, without logging. Any other exception is logged at error level and
     * gets code "1" with a storage-access message.
     */
    private ResponseEntity<String> getStorageError(Exception e){


        if (e instanceof NoResultException) {
            return new ResponseEntityBuilder(LOGGER)
                    .build(new RestResponse("0","Something's not quite right. Please try that last step again.", "error", "Unable to find entry in database."));
        }
        else {
            LOGGER.error("context", e);
            return new ResponseEntityBuilder(LOGGER)
                    .build(new RestResponse("1","Please restart the application and check the storage is connected.", "error", "Unable to access archive storage."));
        }
    }

}
