/*
 * Builds a spreadsheet index of every archived document and packs it into one zip file in the
 * files folder, while keeping a shared progress object that status queries read. generateDocIndex
 * streams all Document rows through a Hibernate stateless session. Each document becomes a row
 * list via getDocumentProperties and addProjectFieldsDataToProperties, and the rows go to
 * ExcelIndexer instances made by createExcelIndexer, with a new one started every 50000 rows.
 * Column titles come from the headers list, extended with project field labels and renamed through
 * headerMatch and applyCustomHeaderLabels. When scrolling ends, each indexer writes its own xlsx
 * file and all of them are zipped into docIndex.zip; getDownloadStatus reports progress and
 * whether that zip exists.
 */
package com.soldenor.lcpa.ap.backend.service.indexing;

import com.soldenor.lcpa.ap.backend.common.service.EntityManagerHelper;
import com.soldenor.lcpa.ap.backend.indexing.ExcelIndexer;
import com.soldenor.lcpa.ap.backend.indexing.IndexingStatus;
import com.soldenor.lcpa.ap.backend.service.sa.ArchiveConfigService;
import com.soldenor.lcpa.ap.backend.service.sa.DocumentService;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.FieldValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.EntityManager;

import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DocumentIndexService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentIndexService.class);
    @Autowired
    DocumentService documentService;

    /**
     * Root folder for output; the index files and the zip go into its "index" subfolder.
     */
    @Value("${app.filesfolder}")
    private String filesFolder;

    @Autowired
    EntityManagerHelper entityManagerHelper;

    @Autowired
    ArchiveConfigService archiveConfigService;

    /**
     * Entity manager whose Hibernate session factory is used to open the stateless session for the
     * document scan.
     */
    protected EntityManager getEntityManager() {
        return entityManagerHelper.getEntityManagerAR();
    }

    // holding status of doc indexing process
    private IndexingStatus indexingStatus = new IndexingStatus(1);

    private List<String> customFieldIdentifiers = new LinkedList<>();

    /**
     * Column titles in sheet order. getDocumentProperties yields one value for each of the 67
     * standard titles except "File link", so the two lists must line up. Project field labels are
     * appended after the standard titles at run time and stay in the list for later runs.
     */
    private List<String> headers = new LinkedList<> (
            Arrays.asList("Document No","File link","Title","Revision","Version","Status","Discipline",
                    "Date Modified","Revision Date","To Client Date","Type","File Size","As-Built Required",
                    "Attribute 1","Attribute 2","Attribute 3","Attribute 4","Created By","Authorised By","Category",
                    "Check 1","Check 2","Comments 1","Comments 2","Confidential","Contract Deliverable","Contract Number",
                    "Contractor Doc Number","Contractor Revision","Current","Date 1","Date 2","Date Approved","Date Created",
                    "Date For Review","Date Reviewed","Filename","FileType","Markup Last Modified Date","Milestone Date",
                    "Number of Markups","Package Number","Planned Submission Date","Percent Complete","Print Size","Project Field 1",
                    "Project Field 2","Project Field 3","Reference","Review Source","Review Status",
                    "Scale","Select List 1","Select List 2","Select List 3","Select List 4","Select List 5",
                    "Select List 6","Select List 7","Select List 8","Select List 9","Select List 10","Tag Number",
                    "Tracking ID","VDR Code","Vendor Document Number","Vendor Revision"));

    /**
     * Read from headers while it still holds only the standard titles, since field initializers
     * run in order. It marks where project field columns begin (67 here).
     */
    private final int standardHeaderCount = headers.size();

    /**
     * Maps field type identifiers to standard header titles for headerMatch; some titles have two
     * identifiers, such as "toclient" and "ToClientDate". Keys must stay unique, as
     * Collectors.toMap throws on a duplicate key.
     */
    private static final Map<String, String> IdentifierToHeaderMap = Arrays.stream(new String[][] {
            {"docno","Document No"},
            {"statusid","Status"},
            {"title","Title"},
            {"revision","Revision"},
            {"versionNumber","Version"},
            {"discipline","Discipline"},
            {"registered","Date Modified"},
            {"revisiondate","Revision Date"},
            {"toclient","To Client Date"},
            {"ToClientDate","To Client Date"},
            {"doctype","Type"},
            {"fileSize","File Size"},
            {"asBuiltRequired","As-Built Required"},
            {"attribute1","Attribute 1"},
            {"attribute2","Attribute 2"},
            {"attribute3","Attribute 3"},
            {"attribute4","Attribute 4"},
            {"author","Created By"},
            {"authorisedBy","Authorised By"},
            {"category","Category"},
            {"check1","Check 1"},
            {"check2","Check 2"},
            {"comments","Comments 1"},
            {"comments2","Comments 2"},
            {"confidential","Confidential"},
            {"contractDeliverable","Contract Deliverable"},
            {"contractnumber","Contract Number"},
            {"contractordocumentnumber","Contractor Doc Number"},
            {"contractorrev","Contractor Revision"},
            {"current","Current"},
            {"date1","Date 1"},
            {"date2","Date 2"},
            {"approved","Date Approved"},
            {"received","Date Created"},
            {"DateApproved","Date Approved"},
            {"DateCreated","Date Created"},
            {"forreview","Date For Review"},
            {"DateForReview","Date For Review"},
            {"reviewed","Date Reviewed"},
            {"DateReviewed","Date Reviewed"},
            {"filename","Filename"},
            {"fileType","FileType"},
            {"markupLastModifiedDate","Markup Last Modified Date"},
            {"milestonedate","Milestone Date"},
            {"numberOfMarkups","Number of Markups"},
            {"packagenumber","Package Number"},
            {"percentComplete","Percent Complete"},
            {"plannedsubmissiondate","Planned Submission Date"},
            {"printSize","Print Size"},
            {"projectField1","Project Field 1"},
            {"projectField2","Project Field 2"},
            {"projectField3","Project Field 3"},
            {"reference","Reference"},
            {"reviewSource","Review Source"},
            {"reviewstatus","Review Status"},
            {"scale","Scale"},
            {"selectList1","Select List 1"},
            {"selectList2","Select List 2"},
            {"selectList3","Select List 3"},
            {"selectList4","Select List 4"},
            {"selectList5","Select List 5"},
            {"selectList6","Select List 6"},
            {"selectList7","Select List 7"},
            {"selectList8","Select List 8"},
            {"selectList9","Select List 9"},
            {"selectList10","Select List 10"},
            {"tagNumber","Tag Number"},
            {"trackingid","Tracking ID"},
            {"vdrcode","VDR Code"},
            {"vendordocumentnumber","Vendor Document Number"},
            {"vendorrev","Vendor Revision"},
    }).collect(Collectors.toMap(kv -> kv[0], kv -> kv[1]));

    /**
     * Returns null on success, a notice when the archive is being updated, or the exception
     * message on failure; progress is reported only through indexingStatus. The zip is written
     * after the whole scan, so no new file appears until all documents are processed.
     */
    public String generateDocIndex() {
        String writeToIndex = null;
       
        // Refuses to start while the archive configuration reports an update in progress, leaving
        // indexingStatus untouched.
        if (archiveConfigService.isStarted())
            return "Archive is updating, please try again when update is finished.";

        StatelessSession statelessSession = null;

        try {

            // The index subfolder is created if missing so that the xlsx writes and the zip output
            // below have a target directory.
            Path path = Paths.get(filesFolder + File.separator + "index");
            if (!path.toFile().exists()) {
                Files.createDirectories(path);
            }

            // resetting indexing status object
            indexingStatus.setIndexType(1);
            indexingStatus.setRunning(true);
            indexingStatus.setMessage("Starting...");
            // Total used for the progress figure; the current count is set per document in the
            // loop below.
            indexingStatus.setTotalCount((int)documentService.getDocCount());

            LOGGER.info("Starting Document Index");

            ExcelIndexer excelIndexer = null;
            Set<ExcelIndexer> generatedFilesData = new LinkedHashSet<>();

            // A stateless session with a forward-only scroll reads documents one at a time without
            // keeping them in a persistence context, so loaded entities do not pile up in the
            // session during the scan.
            SessionFactory sessionFactory = ((Session) getEntityManager().getDelegate()).getSessionFactory();
            statelessSession = sessionFactory.openStatelessSession();
            Transaction tx = statelessSession.beginTransaction();
            // The query selects whole Document entities, so docs.get(0) below is the current
            // document.
            ScrollableResults docs = statelessSession.createQuery("SELECT c FROM Document c").scroll(ScrollMode.FORWARD_ONLY);

            int count = 1;
            // Project fields are fetched once per run, and their labels become extra columns
            // before any indexer is created, so every sheet in the run gets the same header row.
            Set<FieldType> docProjectFields = documentService.getDocProjectFields();

            // headers persists across runs on this singleton. The check keeps project labels from
            // being added twice; a project label equal to a standard header gets its own column.
            for (FieldType fieldType : docProjectFields) {
                if (headers.lastIndexOf(fieldType.getLabel()) < standardHeaderCount)
                    headers.add(fieldType.getLabel());
            }

            // Save to Index
            while (docs.next()) {

                // An indexer is created lazily on the first document and after each 50000-row
                // split. No empty sheet is produced when the document count is zero or an exact
                // multiple of 50000.
                if (excelIndexer == null) {
                    excelIndexer = createExcelIndexer();
                    generatedFilesData.add(excelIndexer);
                }

                // collecting the row values of the document
                List<Object> properties = getDocumentProperties((Document)docs.get(0));
                // Project values are placed after the standard properties, at the positions of
                // their labels in headers.
                addProjectFieldsDataToProperties(properties, (Document)docs.get(0));
                // writing the row to the current index sheet
                excelIndexer.createRow(properties, docs.get(0), false);

                // count is post-incremented, so the current count equals the documents written.
                // After the 50000th document count is 50001, and (50001 - 1) % 50000 == 0 triggers
                // the split below.
                indexingStatus.setCurrentCount(count++);
                indexingStatus.setMessage("Indexing");

                // start a new index file every 50000 documents
                if ((count - 1) % 50000 == 0) {
                    // The full sheet is finalized by hiding empty columns and dropped from the
                    // loop; it stays in generatedFilesData for writing later.
                    excelIndexer.hideEmptyColumns();
                    excelIndexer = null;
                }
            }

            // Finalizes the last partial sheet; it is null here only when no documents were read
            // or the last one closed a 50000 split.
            if (excelIndexer != null) {
                excelIndexer.hideEmptyColumns();
            }

            // Database work ends before the file writes; the finally block also closes the
            // session, which covers the case where an exception skips this line.
            tx.commit();
            statelessSession.close();

            LOGGER.info("Finishing Index " + count);
            indexingStatus.setMessage("Writing to file");
            boolean writeResult = true;
            // count is reused from 1 to number the files. With 120000 documents, three indexers
            // give docIndex_0001.xlsx to docIndex_0003.xlsx, padded to four digits by the "0000"
            // pattern.
            count = 1;
            DecimalFormat myFormatter = new DecimalFormat("0000");
            String numberFormatted;
            // Names are collected in a HashSet, so the zip entry order does not follow the file
            // numbering.
            Set<String> filenames = new HashSet<>();
            // Numbering follows the order in which the sheets were filled.
            for (ExcelIndexer indexer: generatedFilesData) {
                numberFormatted = myFormatter.format(count++);
                filenames.add("docIndex_"+numberFormatted +".xlsx");
                // writeResult stays true only if every indexer reports a successful write; a
                // failed write does not stop the zip step.
                writeResult &= indexer.writeToIndex("docIndex_"+numberFormatted +".xlsx");
            }

            // The zip is built from the xlsx files on disk under the same name on each run,
            // overwriting the previous docIndex.zip.
            try (FileOutputStream fos = new FileOutputStream(filesFolder+File.separator+"index"+File.separator+"docIndex.zip")) {
                try (ZipOutputStream zos = new ZipOutputStream(fos)) {

                    String filePath;
                    // Each file is copied into its entry in 1024-byte chunks until read returns no
                    // more bytes.
                    byte[] buffer = new byte[1024];

                    for (String filename:filenames) {
                        filePath = filesFolder+File.separator+"index"+File.separator+filename;
                        ZipEntry ze = new ZipEntry(filename);
                        zos.putNextEntry(ze);
                        try (FileInputStream in = new FileInputStream(filePath)) {
                            int len;
                            while ((len = in.read(buffer)) > 0) {
                                zos.write(buffer, 0, len);
                            }
                        }
                        zos.closeEntry();
                    }
                }
            }

            // On a failed write the message stays "Writing to file" and only a warning is logged;
            // the filename is still set and the running flag cleared.
            if (writeResult)
                indexingStatus.setMessage("Complete");
            else
                LOGGER.warn("unable to write doc index file");

            indexingStatus.setFilename("docIndex.zip");
            indexingStatus.setRunning(false);
        }

        catch (Exception e) {
            // Any failure, from directory creation to zipping, clears the running flag so status
            // queries no longer show the run as active, and the exception message is returned to
            // the caller.
            indexingStatus.setRunning(false);
            LOGGER.error("Index error", e);
            writeToIndex = e.getMessage();
        }

        finally {
            if (statelessSession != null) {
                statelessSession.close();
            }
        }

        return writeToIndex;
    }

    /**
     * Check to see if the internal name of the FieldType matches the user-defined name of the
     * header field.
     *
     * @param source Column name String from header
     * @param fieldType The FieldType being evaluated
     *
     * @return true (match found) of false (no match)
     */
    private boolean headerMatch(String source, FieldType fieldType) {

        // The field's type string is the default comparison target; a known identifier replaces it
        // with the standard header title it stands for.
        String mod = fieldType.getType();

        if (IdentifierToHeaderMap.get(fieldType.getIdentifier()) != null)
            mod = IdentifierToHeaderMap.get(fieldType.getIdentifier());

        if (source.equalsIgnoreCase(mod))
            return true;

        // The remaining pairs accept alternative spellings of a standard title, compared without
        // case, when the field's type string carries that spelling; for example, source "Tag
        // Number" with mod "Tag No" matches.
        if (source.equalsIgnoreCase("To Client Date") && mod.equalsIgnoreCase("Date To Client"))
            return true;

        if (source.equalsIgnoreCase("Authorised By") && mod.equalsIgnoreCase("Authorized by"))
            return true;

        if (source.equalsIgnoreCase("Comments 1") && mod.equalsIgnoreCase("Comments"))
            return true;

        if (source.equalsIgnoreCase("Contractor Doc Number") && mod.equalsIgnoreCase("Contractor Doc No"))
            return true;

        if (source.equalsIgnoreCase("Contractor Revision") && mod.equalsIgnoreCase("Contractor Rev."))
            return true;

        if (source.equalsIgnoreCase("Tag Number") && mod.equalsIgnoreCase("Tag No"))
            return true;

        if (source.equalsIgnoreCase("Vendor Revision") && mod.equalsIgnoreCase("Vendor Rev."))
            return true;

        if (source.equalsIgnoreCase("Vendor Document Number") && mod.equalsIgnoreCase("Vendor Doc No"))
            return true;

        if (source.equalsIgnoreCase("Package Number") && mod.equalsIgnoreCase("Package No"))
            return true;

        if (source.equalsIgnoreCase("Contract Number") && mod.equalsIgnoreCase("Contract No"))
            return true;

        return false;
    }

    /**
     * Replace the standard header names with the custom field definitions from
     * the FieldType table.
     *
     * @param headers List of headers to evaluate
     *
     * @return List containing updated headers
     */
    private List<String> applyCustomHeaderLabels(List<String> headers) {
        // Replaces each title with the labels of the modified field types that match it, keeping
        // the original title when none does.
        List<String> result = new LinkedList<>();
        Set<FieldType> docModifiedFields = documentService.getDocModifiedFields();

        headers.forEach(hv -> {
            StringBuilder headerSB = new StringBuilder();

            // Every matching field type appends its label, so two matches for one header give both
            // labels joined with no separator, in the set's iteration order.
            docModifiedFields.forEach(modft -> {
                if (headerMatch(hv, modft))
                    headerSB.append(modft.getLabel());
            });

            result.add(
                    headerSB.length() == 0 ?
                            hv :
                            headerSB.toString()
            );

        });

        return result;
    }

    private ExcelIndexer createExcelIndexer() {
        // Built from the current headers, including appended project labels, so relabeling is
        // redone for each new sheet; setupIndex runs before createHeaderRow on the new indexer.
        ExcelIndexer excelIndexer = new ExcelIndexer(applyCustomHeaderLabels(headers), "Document Index", filesFolder);
        excelIndexer.setupIndex();
        excelIndexer.createHeaderRow();

        return excelIndexer;
    }

    /**
     * Add Project Field data our list of values so given column header
     * will align.
     *
     * @param properties Data from various other calls for an individual Document record
     * @param doc Document to apply project fields to
     */
    private void addProjectFieldsDataToProperties(List<Object> properties, Document doc) {

        // Nothing is added when the document has no project field map, so such rows end after the
        // standard values.
        if (doc.getProjectFields() != null) {
            // properties has one entry fewer than headers because "File link" has no value. With
            // 67 standard titles and 3 project labels, headers has 70 entries and the 66 standard
            // values get 70 - 67 = 3 empty strings, so the project columns exist before values are
            // set into them.
            if (headers.size() > (properties.size() + 1)) {

                int diff = headers.size() - (properties.size() + 1);
                for (int i = 0; i < diff; i++)
                    properties.add("");

                for (Map.Entry<String, FieldValue> map : doc.getProjectFields().entrySet()) {

                    // Values whose field type is null are skipped, leaving their column as the
                    // empty padding.
                    if (map.getValue().getFieldType() != null) {

                        String labelName = map.getValue().getFieldType().getLabel();
                        String value = map.getValue().getValue();
                        // properties has no entry for the "File link" header, so a header at index
                        // k is property k-1. The label must already be in headers, which the loop
                        // near the start of generateDocIndex ensures; its last place is the project
                        // column.
                        properties.set((headers.lastIndexOf(labelName) - 1), value);
                    }
                }
            }
        }
    }

    private List<Object> getDocumentProperties(Document doc) {

        // Values are added in the same order as the standard headers with "File link" left out, so
        // inserting or moving a column needs a matching change in both lists.
        List<Object> properties = new ArrayList<>();

        // ITEM DATA
        properties.add(doc.getDocumentNumber());
        properties.add(doc.getTitle());
        properties.add(doc.getRevision());
        properties.add(doc.getVersionNumber());
        properties.add(doc.getDocumentStatus());
        properties.add(doc.getDiscipline());
        properties.add(doc.getDateModified());
        properties.add(doc.getRevisionDate());
        properties.add(doc.getToClientDate());
        properties.add(doc.getDocumentType());
        // Size goes into the sheet as text from readableFileSize rather than as a number.
        properties.add(readableFileSize(doc.getFileSize()));
        properties.add(doc.getAsBuiltRequired());
        properties.add(doc.getAttribute1TypeNames());
        properties.add(doc.getAttribute2TypeNames());
        properties.add(doc.getAttribute3TypeNames());
        properties.add(doc.getAttribute4TypeNames());
        properties.add(doc.getAuthor());
        properties.add(doc.getAuthorisedBy());
        properties.add(doc.getCategory());
        properties.add(doc.getCheck1());
        properties.add(doc.getCheck2());
        properties.add(doc.getComments());
        properties.add(doc.getComments2());
        properties.add(doc.getConfidential());
        properties.add(doc.getContractDeliverable());
        // Contract numbers, and package numbers further down, are joined into one comma-separated
        // cell.
        properties.add(String.join(", ", doc.getContractNumber()));
        properties.add(doc.getContractorDocumentNumber());
        properties.add(doc.getContractorRevision());
        properties.add(doc.getCurrent());
        properties.add(doc.getDate1());
        properties.add(doc.getDate2());
        properties.add(doc.getDateApproved());
        properties.add(doc.getDateCreated());
        properties.add(doc.getDateForReview());
        properties.add(doc.getDateReviewed());
        properties.add(doc.getFilename());
        properties.add(doc.getFileType());
        properties.add(doc.getMarkupLastModifiedDate());
        properties.add(doc.getMilestonedate());
        properties.add(doc.getNumberOfMarkups());
        properties.add(String.join(", ", doc.getPackageNumber()));
        properties.add(doc.getPlannedSubmissionDate());
        properties.add(doc.getPercentComplete());
        properties.add(doc.getPrintSize());
        properties.add(doc.getProjectField1());
        properties.add(doc.getProjectField2());
        properties.add(doc.getProjectField3());
        properties.add(doc.getReference());
        properties.add(doc.getReviewSource());
        properties.add(doc.getReviewStatus());
        properties.add(doc.getScale());
        properties.add(doc.getSelectList1());
        properties.add(doc.getSelectList2());
        properties.add(doc.getSelectList3());
        properties.add(doc.getSelectList4());
        properties.add(doc.getSelectList5());
        properties.add(doc.getSelectList6());
        properties.add(doc.getSelectList7());
        properties.add(doc.getSelectList8());
        properties.add(doc.getSelectList9());
        properties.add(doc.getSelectList10());
        properties.add(doc.getTagNumber());
        properties.add(doc.getTrackingId());
        properties.add(doc.getVdrcode());
        properties.add(doc.getVendorDocumentNumber());
        properties.add(doc.getVendorRevision()
        );
        return properties;
    }

    /**
     * For a field whose type is "boolean" (ignoring case and surrounding spaces), a value of
     * "true" gives a check mark and "false" a cross. Any other value is returned as stored, and a
     * null field or null value yields the text "null" rather than null.
     */
    private String getStringFieldValue(FieldValue field) {
        if (field != null && field.getValue() != null) {

            if (field.getFieldType() != null && field.getFieldType().getType() != null && "boolean".equalsIgnoreCase(field.getFieldType().getType().trim()) && "true".equalsIgnoreCase(field.getValue().trim())) {
                return "\u2713";
            } else if (field.getFieldType() != null && field.getFieldType().getType() != null && "boolean".equalsIgnoreCase(field.getFieldType().getType().trim()) && "false".equalsIgnoreCase(field.getValue().trim())) {
                return "\u2717";
            } else return field.getValue();
        } else return "null";
    }

    private String readableFileSize(Long size) {

        // A null size gives an empty cell, and zero or a negative size gives "0".
        if (size == null) return "";
        if (size <= 0) return "0";

        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};

        // digitGroups is the whole power of 1024 at or below size, found from logarithms and
        // truncated. For 1536, log10(1536)/log10(1024) is about 1.06, so 1, and 1536 / 1024 = 1.5
        // prints as "1.5 KB"; 500 gives 0 and "500 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    private void updateFilename() {

        // Reflects whether a zip from any earlier run is on disk, so the filename is known before
        // or between runs.
        if (new File(filesFolder + "/index/docIndex.zip").exists())
            indexingStatus.setFilename("docIndex.zip");
        else
            indexingStatus.setFilename(null);
    }

    public IndexingStatus getDownloadStatus() {
        // Refreshes the filename from disk, then returns the same status object that
        // generateDocIndex updates, so callers see live progress.
        updateFilename();
        return indexingStatus;
    }
}
