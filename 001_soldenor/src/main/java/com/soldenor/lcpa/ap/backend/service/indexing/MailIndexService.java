/*
 * Builds spreadsheet indexes of the mails in two kinds, one alongside generated PDFs and one
 * alongside generated EML files. generateMailIndex first has the PDF or EML generator produce its
 * files, then extends the shared header list once with custom form-field labels. It then pages
 * through the mails by rising id, turns each mail into a row with getMailProperties, and fills
 * workbooks of up to 50,000 rows each. writeToExcelFile saves the workbooks and zips them into one
 * archive. Progress, errors and the archive name are kept in one IndexingStatus per index kind,
 * which callers read through getDownloadStatus.
 */
package com.soldenor.lcpa.ap.backend.service.indexing;

import com.soldenor.lcpa.ap.backend.indexing.EMLGenerator;
import com.soldenor.lcpa.ap.backend.indexing.ExcelIndexer;
import com.soldenor.lcpa.ap.backend.indexing.IndexType;
import com.soldenor.lcpa.ap.backend.indexing.IndexingStatus;
import com.soldenor.lcpa.ap.backend.indexing.PDFGenerator;
import com.soldenor.lcpa.ap.backend.service.sa.ArchiveConfigService;
import com.soldenor.lcpa.ap.backend.service.sa.MailService;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.FieldValue;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MailIndexService {
    private final static Logger LOGGER = LoggerFactory.getLogger(MailIndexService.class);

    /**
     * Archive names inside filesFolder/index; updateFilename checks for these files to tell
     * whether a finished archive exists.
     */
    private static final String PDF_INDEX_FILE_NAME = "pdfIndex.zip";
    private static final String EML_INDEX_FILE_NAME = "emlIndex.zip";

    @Autowired
    MailService mailService;

    @Autowired
    EMLGenerator emlGenerator;

    @Autowired
    PDFGenerator pdfGenerator;

    // index types: 2 = EML index, 3 = PDF index
    private IndexingStatus indexingStatusEml = new IndexingStatus(2);
    /**
     * Each status object lives as long as this service and is reused by every run of its index
     * kind, so a new run overwrites the previous run's message, counts and error flag.
     */
    private IndexingStatus indexingStatusPdf = new IndexingStatus(3);

    /**
     * Root folder; index files live under its index subfolder, and the PDF checks look at
     * index/pdf beneath it.
     */
    @Value("${app.filesfolder}")
    private String filesFolder;

    @Autowired
    ArchiveConfigService archiveConfigService;

    /**
     * Column labels in row order, mutable and shared: generateMailIndex appends custom form-field
     * labels to it once, and createExcelIndexer passes it through applyCustomHeaderLabels for
     * every workbook.
     */
    private List<String> headers =
          new LinkedList<String>(Arrays.asList("Mail No", "File link", "Subject", "Sent Date", "From", "From Org", "To",
                                               "To Org", "Status", "Type", "Approval Status", "Attribute 1",
                                               "Attribute 2", "Attribute 3", "Attribute 4", "Confidential", "Fax",
                                               "Footer", "Reason for Issue", "Response Required Date", "Rich Mail",
                                               "Box"));

    // maps field identifiers to the header labels above
    private static final Map<String, String> IdentifierToHeaderMap = Arrays.stream(
          new String[][] { { "docno", "Mail No" }, { "subject", "Subject" }, { "sentdate", "Sent Date" },
          { "fromuserfullname", "From" }, { "fromtradingname", "From Org" }, { "touserfullname", "To" },
          { "totradingname", "To Org" }, { "tostatusid", "Status" }, { "corrtypeid", "Type" },
          { "Attribute1", "Attribute 1" }, { "Attribute2", "Attribute 2" }, { "Attribute3", "Attribute 3" },
          { "Attribute4", "Attribute 4" }, { "Confidential", "Confidential" },
          { "reasonforissueid", "Reason for Issue" }, { "ResponseRequiredDate", "Response Required Date" },
          { "RichMailText", "Rich Mail" }, }).collect(Collectors.toMap(kv -> kv[0], kv -> kv[1]));

    /**
     * Set to true after the first run has looked at the form fields, even if none were added, so
     * later runs never scan them again and headers keeps its length.
     */
    private boolean mailFieldsAdded = false;
    /**
     * Identifiers of the custom columns, in the same order as their labels were appended to
     * headers, so an identifier's position here is its column offset after the built-in slots.
     */
    private List<String> customFieldIdentifiers = new LinkedList<>();

    // map a mail into a row in the index.
    // should be in consistent order with headers
    private List<Object> getMailProperties(Mail mail) {
        int index = 0;
        // Pre-filled with one empty string per header so any slot can be set by position; slots
        // the code below never writes keep the empty string.
        List<Object> properties = new LinkedList<Object>(Collections.nCopies(headers.size(), ""));
        properties.set(index++, mail.getMailNo());
        properties.set(index++, mail.getSubject());
        properties.set(index++, mail.getSentDate());
        properties.set(index++, mail.getFromUserDetails().getName());
        properties.set(index++, mail.getFromUserDetails().getOrganizationName());

        // handle recipients and their organizations
        List<String> recipientsTo = new LinkedList<String>();
        List<String> recipientsToOrg = new LinkedList<String>();
        // Recipients become two parallel lists, names and organizations in the same order, each
        // stored as a list object in a single cell.
        for (MailUser mu : mail.getMailRecipients()) {
            recipientsTo.add(mu.getMailUserInfo().getName());
            recipientsToOrg.add(mu.getMailUserInfo().getOrganizationName());
        }
        properties.set(index++, recipientsTo);
        properties.set(index++, recipientsToOrg);

        properties.set(index++, mail.getStatus());
        properties.set(index++, mail.getCorrespondenceType());
        properties.set(index++, mail.getApprovalStatus());

        // handle Set<String> attributes
        properties.set(index++, String.join(", ", mail.getAttribute1TypeNames()));
        properties.set(index++, String.join(", ", mail.getAttribute2TypeNames()));
        properties.set(index++, String.join(", ", mail.getAttribute3TypeNames()));
        properties.set(index++, String.join(", ", mail.getAttribute4TypeNames()));

        properties.set(index++, mail.getConfidentialFlag());
        properties.set(index++, mail.getFax());
        properties.set(index++, mail.getFooter());

        properties.set(index++, mail.getReasonForIssue());
        properties.set(index++, mail.getResponseRequiredDate());
        properties.set(index++, mail.getRichMailText());

        // handle mail tabs- Inbox, SentBox etc...
        Set<String> boxes = new HashSet<>();
        // The box flags are Boolean and may be null; null counts as not in that box. The names are
        // joined in HashSet iteration order, not in the order they were added.
        if (mail.getInInBox() != null && mail.getInInBox()) {
            boxes.add("INBOX");
        }
        if (mail.getInSentBox() != null && mail.getInSentBox()) {
            boxes.add("SENTBOX");
        }
        if (mail.getInDraftBox() != null && mail.getInDraftBox()) {
            boxes.add("DRAFTBOX");
        }
        properties.set(index++, String.join(", ", boxes));

        // handle mail custom column properties.
        // custom columns are discovered at runtime and values set depends on the identifier so
        // this may have issues with slot ordering and timing mis-matches
        if (!mail.getMailFormFields().isEmpty()) {
            for (FieldValue value : mail.getMailFormFields().values()) {
                // index now points just past the built-in slots, so a value whose identifier sits
                // at position 2 in customFieldIdentifiers lands at index + 2. Values with no field
                // type, or with an identifier not registered as a custom column, are dropped.
                if (value.getFieldType() != null &&
                    customFieldIdentifiers.indexOf(value.getFieldType().getIdentifier()) != -1) {
                    properties.set(index + customFieldIdentifiers.indexOf(value.getFieldType().getIdentifier()),
                                   getStringFieldValue(value));
                }
            }
        }
        return properties;
    }

    /**
     * Compares a header label with a field type, ignoring case. When the field's identifier is in
     * IdentifierToHeaderMap, its mapped label is compared; otherwise its type string is. For
     * example, identifier "docno" gives "Mail No", which matches the header "Mail No".
     */
    private boolean headerMatch(String source, FieldType fieldType) {
        String mod = fieldType.getType();
        if (IdentifierToHeaderMap.get(fieldType.getIdentifier()) != null) {
            mod = IdentifierToHeaderMap.get(fieldType.getIdentifier());
        }
        if (source.equalsIgnoreCase(mod)) {
            return true;
        }
        // hack to handle "To Client Date, Date To Client" type conversions
        if (source.equalsIgnoreCase("To Client Date") && mod.equalsIgnoreCase("Date To Client")) {
            return true;
        }
        return false;
    }

    /**
     * Returns a new list of display labels, one per header and in the same order. A header takes
     * the label of the first matching field type met while iterating mailService.getMailFields(),
     * or keeps its own text when none matches. For example, header "Subject" and a field with
     * identifier "subject" and label "Title" give "Title". The list passed in is not changed.
     */
    private List<String> applyCustomHeaderLabels(List<String> headers) {
        List<String> result = new LinkedList<>();
        Set<FieldType> mailFields = mailService.getMailFields();
        headers.forEach(hv -> {
            // Lambdas may only capture effectively final locals, so the chosen label is collected
            // in a builder; its length doubles as the already-matched flag that stops later
            // matches from appending.
            final StringBuilder headerSB = new StringBuilder(); // final with
            // mutable hack
            mailFields.forEach(modft -> {
                if (headerMatch(hv, modft) && headerSB.length() == 0) {
                    headerSB.append(modft.getLabel());
                }
            });
            result.add(headerSB.length() == 0 ? hv : headerSB.toString());
        });
        return result;
    }

    /**
     * Turns a field value into cell text. A missing field or value gives the literal text "null".
     * A boolean-typed field whose trimmed value is true or false, in any case, gives a check mark
     * or a ballot X. Anything else is returned unchanged and untrimmed.
     */
    private String getStringFieldValue(FieldValue field) {
        if (field == null || field.getValue() == null) {
            return "null";
        }
        if (field.getFieldType() != null && field.getFieldType().getType() != null &&
            "boolean".equalsIgnoreCase(field.getFieldType().getType().trim()) &&
            "true".equalsIgnoreCase(field.getValue().trim())) {
            return "\u2713"; // unicode for CHECK MARK
        }
        if (field.getFieldType() != null && field.getFieldType().getType() != null &&
            "boolean".equalsIgnoreCase(field.getFieldType().getType().trim()) &&
            "false".equalsIgnoreCase(field.getValue().trim())) {
            return "\u2717"; // unicode for BALLOT X
        }
        return field.getValue();
    }

    /**
     * Reports two flags as the strings "true" or "false". Element 0 tells whether the marker file
     * fontFileStatus.txt exists in index/pdf; generateMailIndex creates it after a PDF run with
     * useFontFile set. Element 1 tells whether the index/pdf folder itself exists.
     */
    public String[] getFontCheckedOptEnableStatus() {

        String status[] = new String[2];
        String pdfPath = filesFolder + File.separator + "index" + File.separator + "pdf";
        String fontCheckStatus = "false";
        String optionEnableStatus = "false";
        String fontFileName = "fontFileStatus.txt";
        String fontFilePath = pdfPath + File.separator + fontFileName;
        System.out.println("Final filepath : " + fontFilePath);
        LOGGER.info("Final filepath : {}" + fontFilePath);

        File fontFile = new File(fontFilePath);
        if (fontFile.exists()) {
            fontCheckStatus = "true";
            LOGGER.info("Value fontStatusValue : {} " + fontCheckStatus);

        } else {
            fontCheckStatus = "false";
        }
        LOGGER.info("Final fontCheckStatus[0] :{} " + fontCheckStatus);
        status[0] = fontCheckStatus;

        LOGGER.info("Final status[0] : {} " + status[0]);

        File optEnableFile = new File(pdfPath);
        if (optEnableFile.exists()) {
            optionEnableStatus = "true";
            LOGGER.info("Value optionEnableStatus : {} " + optionEnableStatus);
        } else {
            optionEnableStatus = "false";
        }

        LOGGER.info("Final optionEnableStatus[0] : {}" + optionEnableStatus);
        status[1] = optionEnableStatus;

        LOGGER.info("Final status[1] : {} " + status[1]);
        return status;
    }

    /**
     * Returns a message without running while archiveConfigService reports it is started. It
     * returns null after a run that reaches the end of the try block, and the root cause's message
     * after a failure. Progress is published through the status object for the chosen kind.
     */
    public String generateMailIndex(boolean isPdfIndex, boolean useFontFile)
          throws InterruptedException, ExecutionException {
        if (archiveConfigService.isStarted()) {
            return "Archive is updating, please try again when update is finished.";
        }
        LOGGER.info(isPdfIndex ? "Starting PDF Index" : "Starting EML Index");

        IndexingStatus indexingStatus = isPdfIndex ? indexingStatusPdf : indexingStatusEml;
        // Clears the error flag and message left by any earlier run on the same status object
        // before work starts.
        indexingStatus.setRunning(true);
        indexingStatus.setError(false);
        indexingStatus.setMessage("Starting...");

        // start generating PDFs and EML files.
        String writeToIndex = null;
        try {
            // The mail count is a long narrowed to int for the status. It is read again after
            // generation, so the total reflects mails present at that later point.
            indexingStatus.setTotalCount((int) mailService.getMailCount());
            if (isPdfIndex) {
                pdfGenerator.generatePDF(indexingStatus, useFontFile);
                String pdfPath = filesFolder + File.separator + "index" + File.separator + "pdf";
                String fontStatusFileName = "fontFileStatus.txt";
                String fontStatusFilePath = pdfPath + File.separator + fontStatusFileName;
                LOGGER.info("Final filepath : " + fontStatusFilePath);

                File file = new File(fontStatusFilePath);

                // The marker file is attempted only when the index/pdf folder exists and
                // useFontFile is set. createNewFile returns false if the file is already there. In
                // every other case nothing is written and the second message is logged.
                if (new File(pdfPath).exists() == true && useFontFile == true && file.createNewFile()) {
                    LOGGER.info("File is created! that is checkbox is checked.");
                } else {
                    LOGGER.info("File is already existed!");
                }
            } else {
                emlGenerator.generateEML(indexingStatus);
            }

            // build the header with custom fields if not already done
            synchronized (this) {
                // Guarded by this service's monitor because headers, customFieldIdentifiers and
                // mailFieldsAdded are shared by PDF and EML runs. A form field whose label is
                // already a header is not added as a custom column, so its values are never placed
                // by identifier.
                if (!mailFieldsAdded) {
                    List<FieldType> mailFormFields = mailService.getMailFormFields();
                    for (FieldType fieldType : mailFormFields) {
                        if (!headers.contains(fieldType.getLabel())) {
                            customFieldIdentifiers.add(fieldType.getIdentifier());
                            headers.add(fieldType.getLabel());
                        }
                    }
                }
                mailFieldsAdded = true;
            }
            indexingStatus.setMessage("Writing to file");
            indexingStatus.setTotalCount((int) mailService.getMailCount());

            ExcelIndexer excelIndexer = null;
            Set<ExcelIndexer> generatedFilesData = new LinkedHashSet<>();
            // maxId is the highest mail id seen so far and is passed to fetch the next batch; the
            // loop ends only when a batch comes back empty. count stays one ahead of the number of
            // rows written.
            long maxId = 0;
            int count = 1;
            List<Mail> mails;
            while (!(mails = mailService.getAllMailsIterable(maxId)).isEmpty()) {
                for (Mail mail : mails) {
                    // A workbook is created lazily, on the first mail and on the mail after each
                    // full one. So no empty workbook is made when the total is an exact multiple
                    // of 50,000.
                    if (excelIndexer == null) {
                        excelIndexer = createExcelIndexer(isPdfIndex);
                        generatedFilesData.add(excelIndexer);
                    }

                    List<Object> properties = getMailProperties(mail);
                    excelIndexer.createRow(properties, mail, isPdfIndex);
                    indexingStatus.setCurrentCount(count++);
                    indexingStatus.setMessage("Indexing");

                    // Every workbook gets 50,000 rows. Setting excelIndexer to null makes the next
                    // mail open a new workbook.
                    if ((count - 1) % 50000 == 0) {
                        excelIndexer.hideEmptyColumns();
                        excelIndexer = null;
                    }

                    if (mail.getId() > maxId) {
                        maxId = mail.getId();
                    }
                }
            }

            // Only the last, partly filled workbook can still be open here; full ones have already
            // had hideEmptyColumns called. With no mails the set stays empty and the archive gets
            // no entries.
            if (excelIndexer != null) {
                excelIndexer.hideEmptyColumns();
            }

            // index iteration complete. write to Excel indices.
            boolean writeResult = writeToExcelFile(isPdfIndex, generatedFilesData);
            if (writeResult) {
                indexingStatus.setMessage("Complete");
            }else {
                indexingStatus.setMessage("unable to write Excel file");
                LOGGER.warn("index file result false!");
            }
            // The filename is set even when writing reported false.
            indexingStatus.setFilename(isPdfIndex ? PDF_INDEX_FILE_NAME : EML_INDEX_FILE_NAME);
            indexingStatus.setRunning(false);
        } catch (Exception e) {
            // The exception is logged and stored in the status rather than rethrown, so the caller
            // receives only the message text; string concatenation turns a null message into
            // "null".
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            LOGGER.error("Index error", e);
            indexingStatus.setMessage(rootCause.getMessage());
            indexingStatus.setRunning(false);
            indexingStatus.setError(true);
            writeToIndex = "" + rootCause.getMessage();
        }
        LOGGER.info(isPdfIndex ? "Finished PDF Index" : "Finished EML Index");
        return writeToIndex;
    }

    /**
     * Numbers workbooks in the set's iteration order. It then zips every
     * written workbook into a single archive under the index folder.
     */
    private boolean writeToExcelFile(boolean isPdfIndex, Set<ExcelIndexer> generatedFilesData)
          throws IOException, UserActionRequiredException {
        boolean writeResult = true;
        int count = 1;
        // DecimalFormat pads the workbook number to four digits, so the 3rd workbook becomes
        // pdfIndex_0003.xlsx and a 10,000th would become pdfIndex_10000.xlsx.
        DecimalFormat myFormatter = new DecimalFormat("0000");
        // The names go into a HashSet, so zip entries follow hash order rather than workbook
        // order.
        Set<String> filenames = new HashSet<String>();

        for (ExcelIndexer excelIndexer : generatedFilesData) {
            String numberFormatted = myFormatter.format(count++);
            String xlsxExtension = ".xlsx";
            filenames.add(isPdfIndex ? "pdfIndex_" + numberFormatted + xlsxExtension
                                     : "emlIndex_" + numberFormatted + xlsxExtension);
            // &= still evaluates every write after one fails, and the method reports false if any
            // workbook's write returned false.
            writeResult &=
                  excelIndexer.writeToIndex(isPdfIndex ? "pdfIndex_" + numberFormatted + xlsxExtension
                                                       : "emlIndex_" + numberFormatted + xlsxExtension);
        }

        // Each workbook is read back from the index folder by name and copied into the zip in 1 KB
        // chunks. A missing file or any I/O failure here becomes a UserActionRequiredException,
        // which generateMailIndex catches and reports as an error. Other exceptions are only
        // logged, and the write result is still returned.
        try (FileOutputStream fos = new FileOutputStream(
              filesFolder + File.separator + "index" + File.separator + (isPdfIndex ? PDF_INDEX_FILE_NAME :
                    EML_INDEX_FILE_NAME));
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            byte[] buffer = new byte[1024];

            for (String filename : filenames) {
                String filePath = filesFolder + File.separator + "index" + File.separator + filename;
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
        } catch (IOException e) {
            throw new UserActionRequiredException(e, "Unable to write to storage. Please check that the storage is connected with enough free space and restart the application");
        } catch (Exception e) {
            // continue on we still have results
            LOGGER.warn("Error generating EML file", e);
        }
        return writeResult;
    }

    private ExcelIndexer createExcelIndexer(boolean isPdfIndex) {
        // Each new workbook re-applies the custom labels, so mailService.getMailFields is queried
        // once per workbook. The header row is written before generateMailIndex adds data rows.
        ExcelIndexer excelIndexer = new ExcelIndexer(applyCustomHeaderLabels(headers), isPdfIndex
                                                                                       ? "PDF Index" : "EML Index",
                                                     filesFolder);
        excelIndexer.setupIndex();
        excelIndexer.createHeaderRow();
        return excelIndexer;
    }

    /**
     * Index type 3 selects the PDF archive name and any other type the EML one. The filename is
     * set only if that archive exists under the index folder, and is cleared to null otherwise, so
     * it reflects the disk at poll time.
     */
    private void updateFilename(IndexingStatus indexingStatus) {
        if (new File(filesFolder + "/index/" + (indexingStatus.getIndexType() == 3 ?
              PDF_INDEX_FILE_NAME :
              EML_INDEX_FILE_NAME)).exists()) {
            indexingStatus.setFilename(indexingStatus.getIndexType() == 3 ?
                                             PDF_INDEX_FILE_NAME :
                                             EML_INDEX_FILE_NAME);
        } else {
            indexingStatus.setFilename(null);
        }
    }

    /**
     * INDEX_TYPE_MAIL_PDF maps to the PDF status and every other type to the EML status. The
     * object returned is the shared instance, with its filename refreshed just before return.
     */
    public IndexingStatus getDownloadStatus(IndexType indexType) {
        IndexingStatus indexingStatus =
              indexType.equals(IndexType.INDEX_TYPE_MAIL_PDF) ? indexingStatusPdf : indexingStatusEml;
        updateFilename(indexingStatus);
        return indexingStatus;
    }
}
