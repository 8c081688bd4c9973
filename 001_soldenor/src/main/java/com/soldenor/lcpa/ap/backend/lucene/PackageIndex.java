/*
 * Builds and maintains a Lucene index of package records, turning each Packages entity into one
 * Lucene document. generateIndex rebuilds the whole index: it opens a rebuild writer, loads every
 * id from 1 to the largest package id on a thread pool, and passes each found package to
 * addPackage, then closes the writer. addPackage and updatePackage share the same indexing
 * helpers, which read field names from the property lists by position. Every write goes through
 * the writer held by documentWriterManager, so a writer must be open, through indexingProcessStart
 * or the rebuild path, before adding or updating, and must be closed afterwards with
 * indexingProcessStop.
 */
package com.soldenor.lcpa.ap.backend.lucene;

import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.service.sa.PackageService;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.FieldValue;
import com.soldenor.lcpa.model.entity.lcpa.Packages;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;
import com.soldenor.lcpa.model.xml.Link;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * PackageIndex handles indexing operations of a {@link Packages}
 */
@Service
public class PackageIndex extends GenericCRUDService<Packages> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentIndex.class);

    /**
     * Field names looked up by position in the add*Property helpers; the order of the calls in the
     * index*Properties methods must match the order here, so inserting or moving an entry shifts
     * every later field name.
     */
    private final List<String> stringProperties = new LinkedList<>(Arrays.asList("closingUserId", "title", "revision",
            "projectId", "packageId", "packageNumber", "version", "state", "updatesAvailable", "packageType.name",
            "packageHierarchy.packageId", "packageHierarchy.parentPackageId"));
    private final List<String> booleanProperties = new LinkedList<>(Arrays.asList("filesAreDownloaded",
            "hasAttachment", "hasLeaf", "isRoot", "transmitted", "packageType.active"));
    private final List<String> dateProperties = new LinkedList<>(Arrays.asList("closingTime", "creationTime"));
    /**
     * Read only by addLongProperty, which writes a LongPoint for range queries and a numeric doc
     * value for sorting, with null written as 0.
     */
    private final List<String> longProperties = new LinkedList<>(Arrays.asList("fileSize"));
    private final List<String> listProperties = new LinkedList<>(Arrays.asList("administrators", "editors", "distributors"));

    /**
     * Holds the index path and the open writer that addPackage and updatePackage write into;
     * generateIndex opens and closes it around the rebuild.
     */
    @Autowired
    LuceneIndexWriterManager documentWriterManager;

    @Autowired
    PackageService packageService;

    @Transactional
    public void generateIndex(Path lucenePath, Link messageDto) throws IOException {
        documentWriterManager.setLucenePath(lucenePath);
        // The loop and the batch waits continue only while this flag is true; when it is false,
        // they stop waiting on pending futures.
        AtomicBoolean running = new AtomicBoolean(true);

        // Eight worker threads share the one writer from documentWriterManager.
        ExecutorService executor = Executors.newFixedThreadPool(8);
        Set<Future<?>> futureSet = new LinkedHashSet<>();
        long maxId = packageService.getMaxPackageId();
        long docid = 0;
        Exception failure = null;
        try {
            indexingProcessStartForRebuild(lucenePath);
            // Submits ids 1 through maxId: with maxId 3, docid goes 0, 1, 2 and the tasks get ids
            // 1, 2 and 3; with maxId 0 or less, nothing is submitted.
            while (running.get() && docid <= maxId - 1) {
                long execDocId = ++docid;
                futureSet.add(executor.submit(() -> {
                    try {
                        Packages packages1 = packageService.getByIdForIndexing(execDocId);
                        // Ids with no package, such as gaps in the sequence, are skipped.
                        if(packages1 != null) {
                            addPackage(packages1);
                            if (messageDto != null) {
                                // Records the number of each indexed package on the caller's
                                // message, as a progress marker shared by all worker threads.
                                messageDto.setHref(packages1.getPackageNumber());
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one package is logged and swallowed, so the rebuild carries
                        // on and future.get never sees it.
                        LOGGER.info("Unable to index doc: ", e);
                    }
                }));

                // wait for the pending batch before submitting more work
                if (futureSet.size() % 10000 == 0) {
                    // The size check runs after each add, so it fires at every 10000 submissions;
                    // with maxId 25000 the loop waits at 10000 and 20000, and the final loop below
                    // waits for the last 5000.
                    for (Future<?> future : futureSet) {
                        if (running.get())
                            future.get();
                        else
                            break;
                    }
                    // Clearing keeps the set bounded and restarts the count for the next batch.
                    futureSet.clear();
                    Thread.sleep(1);
                }
            }
            for (Future<?> future : futureSet) {
                if (running.get())
                    future.get();
                else
                    break;
            }
        } catch (Exception e) {
            // Reached on interruption, on a task that threw despite its own catch, or when opening
            // the writer fails; the first failure is kept and rethrown after cleanup.
            LOGGER.error("Index error", e);
            failure = e;
            // Pending tasks are cancelled without interrupting those already running, which finish
            // before the writer closes.
            for (Future<?> future : futureSet)
                future.cancel(false);
        }
        LOGGER.info("Finishing Document Index");
        executor.shutdown();
        try {
            // Tasks already running finish before the writer is closed.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            // An interrupt while waiting is reported only if no earlier failure was recorded.
            if (failure == null)
                failure = e;
        }
        indexingProcessStop();
        // Restores the thread's interrupt status, because catching InterruptedException clears it.
        if (failure instanceof InterruptedException)
            Thread.currentThread().interrupt();
        if (failure != null)
            throw failure instanceof IOException ? (IOException) failure : new IOException("Index error", failure);
    }

    /**
     * Adds a new document without removing older ones, so calling it twice for the same package
     * leaves two documents with that id.
     */
    public void addPackage(Packages packages) throws IOException {
        Document document = new Document();

        indexStringProperties(document, packages);
        indexDateProperties(document, packages);
        indexBooleanProperties(document, packages);
        indexListProperties(document, packages);
        indexProjectFields(document, packages);

        this.documentWriterManager.getDocumentWriter().addDocument(document);
    }

    public void updatePackage(Packages packages) throws IOException {
        Document document = new Document();
        indexStringProperties(document, packages);
        indexDateProperties(document, packages);
        indexBooleanProperties(document, packages);
        indexListProperties(document, packages);
        indexProjectFields(document, packages);

        // updateDocument deletes the documents whose id field holds this term and adds the new
        // one, matching the stored id field written by indexStringProperties.
        this.documentWriterManager.getDocumentWriter().updateDocument(new Term("id", String.valueOf(packages.getId())!= null ?String.valueOf(packages.getId()) :""), document);
    }

    private void indexProjectFields(Document doc, Packages pack) {
        for (Map.Entry<String, FieldValue> map : pack.getProjectFields().entrySet()) {
            FieldType fieldType = map.getValue().getFieldType();
            if (fieldType != null) {
                String value = map.getValue().getValue();
                String label = fieldType.getIdentifier(), type = fieldType.getType();
                // Underscores are removed from the identifier, so a field named due_date is
                // indexed as duedate with sort field duedatesort.
                if(label.contains("_")) label = label.replaceAll("_","");
                // Types are matched ignoring case; a type not listed in any branch adds no field
                // for that project value.
                if (type.equalsIgnoreCase("NUMBER") || type.equalsIgnoreCase("SINGLE_LINE_TEXT") || type.equalsIgnoreCase("singleLineText") ||
                        type.equalsIgnoreCase("MULTI_LINE_TEXT") || type.equalsIgnoreCase("multiLineText") ||
                        type.equalsIgnoreCase("SINGLE_SELECT") || type.equalsIgnoreCase("singleSelect")) {
                    doc.add(new TextField(label, value != null ? value : "", Field.Store.NO));
                    doc.add(new SortedDocValuesField(label + "sort", value != null ? new BytesRef(value) : new BytesRef("")));
                } else if (type.equalsIgnoreCase("Boolean")) {
                    doc.add(new TextField(label, value != null ? value : "", Field.Store.NO));
                    doc.add(new SortedDocValuesField(label + "sort", value != null ? new BytesRef(value) : new BytesRef("")));
                } else if (type.equalsIgnoreCase("MULTI_SELECT") || type.equalsIgnoreCase("USER")) {
                    // comma separated values are indexed as separate terms
                    if (value != null && value.contains(",")) {
                        String[] spiltValue = value.split(",");
                        for (String val : spiltValue) {
                            doc.add(new TextField(label, val != null ? val.trim() : "", Field.Store.NO));
                        }
                    } else {
                        // A value without a comma is indexed as is, without trimming.
                        doc.add(new TextField(label, value != null ? value : "", Field.Store.NO));
                    }
                } else if (type.equalsIgnoreCase("Date") && value != null && !value.equalsIgnoreCase("")) {
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
                    LocalDateTime ldt = LocalDateTime.parse(value + "T00:00:00", formatter);
                    // The date is read as UTC and formatted, and every non-digit is stripped, so
                    // the text and sort values are plain digit strings that sort in time order.
                    doc.add(new TextField(label, ldt != null ? ZonedDateTime.of(ldt, ZoneOffset.UTC)
                            .format(CustomDateSerializer.FORMATTER).replaceAll("[^\\d]", "") : "", Field.Store.NO));
                    doc.add(new SortedDocValuesField(label + "sort", ldt != null ? new BytesRef(ZonedDateTime
                            .of(ldt, ZoneOffset.UTC).format(CustomDateSerializer.FORMATTER).replaceAll("[^\\d]", "")) :
                            new BytesRef("")));
                }
            }
        }
    }

    private void indexBooleanProperties(Document doc, Packages pack) {
        int property = 0;
        addBooleanProperty(String.valueOf(pack.getFilesAreDownloaded()), doc, property++);
        addBooleanProperty(String.valueOf(pack.getHasAttachment()), doc, property++);
        // The fields are written in the order of booleanProperties: filesAreDownloaded,
        // hasAttachment, hasLeaf, isRoot, transmitted.
        addBooleanProperty(String.valueOf(pack.checkIfLeaf()), doc, property++);
        addBooleanProperty(String.valueOf(pack.getRoot()), doc, property++);
        addBooleanProperty(String.valueOf(pack.getTransmitted()), doc, property++);
        // packageType.active is the last entry, so skipping it when there is no package type does
        // not shift any other name.
        if (pack.getPackageType() != null)
            addBooleanProperty(String.valueOf(pack.getPackageType().getActive()), doc, property++);
    }

    private void indexDateProperties(Document doc, Packages pack) {
        int property = 0;
        // Position 0 is closingTime, which is not indexed here; creationTime takes position 1.
        property++;
        addDateProperty(pack.getCreationTime(), doc, property++);
    }

    private void indexStringProperties(Document doc, Packages pack) {
        int property = 0;
        // Stored so it can be read back from search hits, and used as the key for updatePackage.
        doc.add(new TextField("id", String.valueOf(pack.getId())!= null ? String.valueOf(pack.getId()) : "", Field.Store.YES));
        addStringProperty(pack.getClosingUserId(), doc, property++);
        addStringProperty(pack.getTitle(), doc, property++);
        addStringProperty(pack.getRevision(), doc, property++);
        addStringProperty(pack.getProjectId(), doc, property++);
        addStringProperty(pack.getPackageId(), doc, property++);
        addStringProperty(pack.getPackageNumber(), doc, property++);
        addStringProperty(pack.getVersion(), doc, property++);
        addStringProperty(pack.getState(), doc, property++);
        // The enum constant name is indexed.
        addStringProperty(pack.getUpdatesAvailable().name(), doc, property++);
        // Position 9 is packageType.name; the counter is advanced outside the check so the
        // hierarchy fields keep positions 10 and 11 whether or not a type exists.
        if (pack.getPackageType() != null)
            addStringProperty(pack.getPackageType().getName(), doc, property);
        property++;
        // Without a hierarchy, neither hierarchy field is written, not even as an empty value.
        if (pack.getPackageHierarchy() != null) {
            addStringProperty(pack.getPackageHierarchy().getPackageId(), doc, property++);
            addStringProperty(pack.getPackageHierarchy().getParentPackageId(), doc, property++);
        }
    }

    private void indexListProperties(Document doc, Packages pack) {
        int property = 0;
        property = 0;
        // Each member of a list becomes a separate term in the same field; the counter is advanced
        // outside each null check so editors stay at position 1 and distributors at 2.
        if (pack.getAdministrators() != null) {
            for (String administrator : pack.getAdministrators()) {
                addListProperty(administrator, doc, property);
            }
        }
        property++;
        if (pack.getEditors() != null) {
            for (String editor : pack.getEditors()) {
                addListProperty(editor, doc, property);
            }
        }
        property++;
        if (pack.getDistributors() != null) {
            for (String distributor : pack.getDistributors()) {
                addListProperty(distributor, doc, property);
            }
        }
    }

    /**
     * A null date is written as an empty string, so it sorts before any digit string.
     */
    private void addDateProperty(LocalDateTime ldt, Document doc, int property) {
        doc.add(new TextField(dateProperties.get(property), ldt != null ? ZonedDateTime.of(ldt, ZoneOffset.UTC)
                .format(CustomDateSerializer.FORMATTER).replaceAll("[^\\d]", "") : "", Field.Store.NO));
        doc.add(new SortedDocValuesField(dateProperties.get(property) + "sort", ldt != null ? new BytesRef(ZonedDateTime
                .of(ldt, ZoneOffset.UTC).format(CustomDateSerializer.FORMATTER).replaceAll("[^\\d]", "")) :
                new BytesRef("")));
    }

    /**
     * Each value becomes a searchable text field plus a sort field named with the suffix sort;
     * null values become empty strings in both.
     */
    private void addBooleanProperty(String value, Document doc, int property) {
        doc.add(new TextField(booleanProperties.get(property), value != null ? value : "", Field.Store.NO));
        doc.add(new SortedDocValuesField(booleanProperties.get(property) + "sort", value != null ? new BytesRef(value) : new BytesRef("")));
    }

    private void addStringProperty(String value, Document doc, int property) {
        doc.add(new TextField(stringProperties.get(property), value != null ? value : "", Field.Store.NO));
        doc.add(new SortedDocValuesField(stringProperties.get(property) + "sort", value != null ? new BytesRef(value) : new BytesRef("")));
    }

    private void addLongProperty(Long value, Document doc, int property) {
        doc.add(new LongPoint(longProperties.get(property), value != null ? value : 0));
        doc.add(new NumericDocValuesField(longProperties.get(property) + "sort", value != null ? value : 0));
    }

    /**
     * List members are searchable only and get no sort field, since one document can hold many
     * values per list.
     */
    private void addListProperty(String value, Document doc, int property) {
        doc.add(new TextField(listProperties.get(property), value != null ? value : "", Field.Store.NO));
    }

    /**
     * This should be invoked when starting each bulk indexing round.
     *
     * @param documentLucenePath
     *            index directory
     */
    public void indexingProcessStart(Path documentLucenePath) {
        documentWriterManager.setLucenePath(documentLucenePath);
        this.documentWriterManager.openIndexWriter();
    }

    /**
     * generateIndex opens the writer through this rebuild variant rather than through
     * indexingProcessStart.
     */
    private void indexingProcessStartForRebuild(Path documentLucenePath) {
        documentWriterManager.setLucenePath(documentLucenePath);
        this.documentWriterManager.openIndexWriterForRebuild();
    }

    public void indexingProcessStop() {
        // Called by generateIndex after all tasks have finished, even when the rebuild failed.
        this.documentWriterManager.closeIndexWriter();
    }
}
