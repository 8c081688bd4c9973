/*
 * Turns Mail entities into Lucene documents and writes them through its own writer manager, one at
 * a time or in a bulk rebuild. addMail gathers fixed string, date, boolean and list properties
 * plus the mail's restricted and form fields into one document. It then replaces any entry with
 * the same id. generateIndex loads every id from 1 up to the highest mail id on a pool of five
 * threads that share the one writer, and closes the writer at the end, which commits. Outside a
 * rebuild, indexingProcessStart and indexingProcessStop open and close that writer around single
 * addMail calls.
 */
package com.soldenor.lcpa.ap.backend.lucene;

import com.soldenor.lcpa.ap.backend.service.sa.MailService;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.FieldValue;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailUser;
import com.soldenor.lcpa.model.entity.lcpa.Note;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MailIndex {
    private static final Logger LOGGER = LoggerFactory.getLogger(MailIndex.class);

    @Autowired
    MailService mailService;

    @Autowired
    LuceneIndexWriterManager mailWriterManager;

    /**
     * Field names looked up by position: the n-th addStringProperty call in indexStringProperties
     * uses entry n, so index 9 puts the subject under "subject" and "subjectsort". Reordering this
     * list without reordering those calls files values under the wrong names.
     */
    private List<String> stringProperties = new LinkedList<String>(Arrays.asList("approvalStatus",
            "correspondenceType", "mailNo", "mailId", "actionNote", "fax", "footer", "responseRequiredMessage",
            "status", "subject", "fromUserDetails.name", "fromUserDetails.organizationName","reasonForIssue"));

    /**
     * Positional names for indexDateProperties: 0 is the sent date and 1 the response-required
     * date.
     */
    private List<String> dateProperties = new LinkedList<String>(Arrays.asList("sentDate", "responseRequiredDate"));

    /**
     * Positional names for the six flags, matched one to one with the call order in
     * indexBooleanProperties.
     */
    private List<String> booleanProperties = new LinkedList<String>(Arrays.asList("inInBox", "inSentBox", "inDraftBox",
            "confidentialFlag", "faxLog", "mailRegistrationDetails.registered"));

    /**
     * Positional names for multi-valued fields. These get text fields only, because a document may
     * hold just one sorted doc value per field name.
     */
    private List<String> listProperties = new LinkedList<String>(Arrays.asList("mailRecipients.mailUserInfo.name",
            "mailRecipients.mailUserInfo.organizationName", "notesContent", "attribute1", "attribute2", "attribute3",
            "attribute4"));

    @Transactional
    public void generateIndex(Path lucenePath) throws IOException, InterruptedException, ExecutionException {

        AtomicBoolean running = new AtomicBoolean(true);
        // Five worker threads index at once. IndexWriter accepts parallel updateDocument calls,
        // and getDocumentWriter is synchronized, so only the first caller opens the writer.
        ExecutorService executor = Executors.newFixedThreadPool(5);

        long maxId = mailService.getMaxMailId();
        long mailid = 0;

        final Set<Future<?>> futureSet = new LinkedHashSet<>();
        mailWriterManager.setLucenePath(lucenePath);

        // Submits ids 1 through maxId inclusive. With maxId 3, mailid goes 0 to 1, 1 to 2 and 2 to
        // 3, then stops because 3 exceeds 2; a maxId of 0 submits nothing.
        while (running.get() && mailid <= maxId - 1) {
            // A fresh effectively final copy for each task, since the lambda cannot capture the
            // changing mailid.
            long execMailId = ++mailid;
            futureSet.add(executor.submit(() -> {

                Mail mail = null;
                try {
                    mail = mailService.getById(execMailId);
                    if (mail != null) {
                        addMail(mail);
                    }
                } catch (Exception e) {
                    LOGGER.info("Unable to index mail: " + (mail != null ? mail.getMailId()
                            + "  ,  " + mail.getMailNo() : ""), e);
                }

            }));

        } // while

        for (final Future<?> future : futureSet) {
            if (!running.get()) {
                break;
            }
            // Waits for the tasks in submission order; only an Error escaping a task surfaces here
            // as ExecutionException.
            future.get();
        }

        LOGGER.info("Finishing Mail Index");
        executor.shutdown();

        // Closing the writer commits everything indexed in this run; until then, readers opened on
        // the directory do not see the new documents.
        indexingProcessStop();

    }

    /**
     * Builds a new document each time, so no field carries over from an earlier mail.
     */
    public void addMail(Mail mail) throws IOException {

        Document document = new Document();

        indexStringProperties(document, mail);
        indexDateProperties(document, mail);
        indexBooleanProperties(document, mail);
        indexListProperties(document, mail);
        indexRestrictedFileds(document, mail);
        indexMailFormFileds(document, mail);
        // updateDocument deletes every document whose id term matches and adds this one as one
        // step. The id text goes through the whitespace and lowercase analyzer, which leaves a
        // numeric id such as 42 as the single token "42", so the Term matches it exactly.
        mailWriterManager.getDocumentWriter().updateDocument(new Term("id", "" + mail.getId()), document);
    }

    /**
     * Adds only entries whose field type class equals fldType and skips entries with no field
     * type. The field name is the type identifier without underscores, so "due_date" becomes
     * "duedate", with sort field "duedatesort". A label may occur only once per mail for sorted
     * types, because Lucene accepts one sorted doc value per field in a document.
     */
    private void indexFields(Document document, Map<String, FieldValue> fields, String fldType) {
        FieldType fieldType;

        for (Map.Entry<String, FieldValue> map : fields.entrySet()) {
            fieldType = map.getValue().getFieldType();
            if (fieldType == null) {
                continue;
            }
            String value = map.getValue().getValue();
            String label = fieldType.getIdentifier();
            String type = fieldType.getType();
            if (!fieldType.getFieldTypeClass().toString().equals(fldType)) {
                continue;
            }
            label = label.replaceAll("_", "");
            // Single-valued types get a text field for search and a sort field with the raw value.
            // A null value is indexed as an empty string, which sorts before any non-empty value.
            if (type.equalsIgnoreCase("SINGLE_LINE_TEXT") || type.equalsIgnoreCase("MULTI_LINE_TEXT")
                    || type.equalsIgnoreCase("SINGLE_SELECT") || type.equalsIgnoreCase("Boolean")
                    || type.equalsIgnoreCase("NUMBER")) {

                document.add(new TextField(label, value != null ? value : "", Field.Store.NO));
                document.add(new SortedDocValuesField(label + "sort", value != null ? new BytesRef(value)
                        : new BytesRef("")));

            } else if ((type.equalsIgnoreCase("MULTI_SELECT") || type.equalsIgnoreCase("USER"))) {
                if (value != null && value.contains(",")) {
                    String[] spiltValue = value.split(",");
                    for (String val : spiltValue) {
                        document.add(new TextField(label, val != null ? val.trim() : "", Field.Store.NO));
                    }
                } else {
                    document.add(new TextField(label, value != null ? value : "", Field.Store.NO));
                }
            } else if (type.equalsIgnoreCase("Date") && value != null && !value.equalsIgnoreCase("")) {

                // The value must be a bare yyyy-MM-dd date: midnight is appended to form a full
                // LocalDateTime, and any other shape throws DateTimeParseException out of addMail.
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
                LocalDateTime ldt = LocalDateTime.parse(value + "T00:00:00", formatter);

                // The timestamp is formatted in UTC with the shared serializer pattern and
                // stripped of every non-digit, leaving one run of digits that the whitespace
                // analyzer keeps as a single token.
                document.add(new TextField(label, ldt != null ? ZonedDateTime.of(ldt, ZoneOffset.UTC).format(
                        CustomDateSerializer.FORMATTER).replaceAll("[^\\d]", "") : "", Field.Store.NO));
                document.add(new SortedDocValuesField(label + "sort", ldt != null ? new BytesRef(ZonedDateTime.of(ldt,
                        ZoneOffset.UTC).format(CustomDateSerializer.FORMATTER).replaceAll("[^\\d]", "")) : new BytesRef(
                        "")));

            }
        }

    }

    private void indexRestrictedFileds(Document document, Mail mail) {
        indexFields(document, mail.getRestrictedFields(), FieldTypeClass.RESTRICTEDFIELD.toString());
    }

    private void indexMailFormFileds(Document document, Mail mail) {
        indexFields(document, mail.getMailFormFields(), FieldTypeClass.MAILFORMFIELD.toString());
    }

    private void indexBooleanProperties(Document document, Mail mail) {

        // index grows by one per call, so the six calls map in order onto the six names in
        // booleanProperties.
        int index = 0;
        // If a getter returns a null Boolean, String.valueOf yields the text "null", and that text
        // is what gets indexed.
        addBooleanProperty(String.valueOf(mail.getInInBox()), document, index);
        addBooleanProperty(String.valueOf(mail.getInSentBox()), document, ++index);
        addBooleanProperty(String.valueOf(mail.getInDraftBox()), document, ++index);
        addBooleanProperty(String.valueOf(mail.getConfidentialFlag()), document, ++index);
        addBooleanProperty(String.valueOf(mail.isFaxLog()), document, ++index);
        // a mail without registration details (the download leaves them out when the instance sends none) is not registered
        addBooleanProperty(String.valueOf(mail.getMailRegistrationDetails() != null && mail.getMailRegistrationDetails().isRegistered()), document, ++index);

    }

    private void indexStringProperties(Document document, Mail mail) {
        int index = 0;
        // The id is the only stored field, so search hits can return it. It is also the term
        // addMail uses to replace older copies.
        document.add(new TextField("id", String.valueOf(mail.getId()) != null ? String.valueOf(mail.getId()) : "",
                Field.Store.YES));
        addStringProperty(mail.getApprovalStatus(), document, index);
        addStringProperty(mail.getCorrespondenceType(), document, ++index);
        addStringProperty(mail.getMailNo(), document, ++index);
        addStringProperty(mail.getMailId(), document, ++index);
        addStringProperty(mail.getActionNote(), document, ++index);
        addStringProperty(mail.getFax(), document, ++index);
        addStringProperty(mail.getFooter(), document, ++index);
        addStringProperty(mail.getResponseRequiredMessage(), document, ++index);
        addStringProperty(mail.getStatus(), document, ++index);
        addStringProperty(mail.getSubject(), document, ++index);
        addStringProperty(mail.getFromUserDetails().getName(), document, ++index);
        addStringProperty(mail.getFromUserDetails().getOrganizationName(), document, ++index);
        addStringProperty(mail.getReasonForIssue(), document, ++index);

    }

    private void indexDateProperties(Document document, Mail mail) {
        int index = 0;
        addDateProperty(mail.getSentDate(), document, index);
        addDateProperty(mail.getResponseRequiredDate(), document, ++index);
    }

    /**
     * Every recipient name, organization, note text or attribute name becomes a separate value of
     * one field, so a search on any single value finds the mail; a null collection adds nothing.
     */
    private void indexListProperties(Document document, Mail mail) {
        int index = 0;
        int property = index;

        if (mail.getMailRecipients() != null) {
            for (MailUser mu : mail.getMailRecipients()) {
                addListProperty(mu.getMailUserInfo().getName(), document, property);

            }
        }
        index++;
        property = index;
        if (mail.getMailRecipients() != null) {
            for (MailUser mu : mail.getMailRecipients()) {
                addListProperty(mu.getMailUserInfo().getOrganizationName(), document, property);
            }
        }
        index++;
        property = index;
        if (mail.getNotes() != null) {
            for (Note no : mail.getNotes()) {
                addListProperty(no.getNotesContent(), document, property);
            }
        }
        index++;
        property = index;
        if (mail.getAttribute1TypeNames() != null) {
            for (String a1 : mail.getAttribute1TypeNames()) {
                addListProperty(a1, document, property);
            }
        }
        index++;
        property = index;
        if (mail.getAttribute2TypeNames() != null) {
            for (String a2 : mail.getAttribute2TypeNames()) {
                addListProperty(a2, document, property);
            }
        }
        index++;
        property = index;
        if (mail.getAttribute3TypeNames() != null) {
            for (String a3 : mail.getAttribute3TypeNames()) {
                addListProperty(a3, document, property);
            }
        }
        index++;
        property = index;
        if (mail.getAttribute4TypeNames() != null) {
            for (String a4 : mail.getAttribute4TypeNames()) {
                addListProperty(a4, document, property);
            }

        }
    }

    /**
     * A null date becomes an empty string, so mails without that date sort first on its sort
     * field; otherwise the value is formatted in UTC and reduced to its digits, as in indexFields.
     */
    private void addDateProperty(LocalDateTime ldt, Document document, int index) {
        document.add(new TextField(dateProperties.get(index), ldt != null ? ZonedDateTime.of(ldt, ZoneOffset.UTC)
                .format(CustomDateSerializer.FORMATTER).replaceAll("[^\\d]", "") : "", Field.Store.NO));
        document.add(new SortedDocValuesField(dateProperties.get(index) + "sort", ldt != null ? new BytesRef(
                ZonedDateTime.of(ldt, ZoneOffset.UTC).format(CustomDateSerializer.FORMATTER).replaceAll("[^\\d]", ""))
                : new BytesRef("")));
    }

    private void addBooleanProperty(String value, Document document, int index) {
        document.add(new TextField(booleanProperties.get(index), value != null ? value : "", Field.Store.NO));
        document.add(new SortedDocValuesField(booleanProperties.get(index) + "sort", value != null ? new BytesRef(value)
                : new BytesRef("")));
    }

    private void addStringProperty(String value, Document document, int index) {
        document.add(new TextField(stringProperties.get(index), value != null ? value : "", Field.Store.NO));
        document.add(new SortedDocValuesField(stringProperties.get(index) + "sort", value != null ? new BytesRef(value)
                : new BytesRef("")));
    }

    /**
     * Adds a text field only, since these values repeat within one document.
     */
    private void addListProperty(String value, Document document, int index) {
        document.add(new TextField(listProperties.get(index), value != null ? value : "", Field.Store.NO));
    }

    /**
     * Points the writer at the given path and opens it now rather than on the first addMail.
     */
    public void indexingProcessStart(Path mailLucenePath) {
        mailWriterManager.setLucenePath(mailLucenePath);
        mailWriterManager.openIndexWriter();
    }

    /**
     * Commits and closes the writer; the next addMail opens a new writer at the last path set.
     */
    public void indexingProcessStop() {
        mailWriterManager.closeIndexWriter();
    }

}
