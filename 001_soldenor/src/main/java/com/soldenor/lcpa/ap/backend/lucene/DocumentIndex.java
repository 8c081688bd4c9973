/*
 * Builds and updates a Lucene index of Document entities through the writer held by
 * LuceneIndexWriterManager. generateIndex points the writer at a path, opens it, streams every
 * Document row from a Hibernate stateless session into addDocument, and then closes the writer.
 * updateDocument re-indexes one entity through the current writer. Each entity becomes one Lucene
 * document: a stored id plus, for each property, an unstored TextField for search and usually a
 * "<name>sort" doc-values field for sorting. Field names come from the name lists below, looked up
 * by the position each index helper passes, so list order and call order must match.
 */
package com.soldenor.lcpa.ap.backend.lucene;

import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.FieldValue;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DocumentIndex extends GenericCRUDService<Document> {
	private static final Logger LOGGER = LoggerFactory.getLogger(DocumentIndex.class);
	/**
	 * Field names for indexStringProperties, which passes position 0 for its first getter and one
	 * more for each later call; for example position 1 is "title", giving the fields "title" and
	 * "titlesort". Reordering, adding or removing an entry without changing the calls the same way
	 * puts values under the wrong names or throws IndexOutOfBoundsException.
	 */
	private final List<String> stringProperties = new LinkedList<String>(Arrays.asList("documentNumber", "title",
			"revision", "documentStatus", "discipline", "documentType", "author", "authorisedBy", "category",
			"comments", "comments2", "contractorDocumentNumber", "contractorRevision", "filename", "fileType",
			"numberOfMarkups", "percentComplete", "printSize", "projectField1", "projectField2", "projectField3",
			"reference", "reviewSource", "reviewStatus", "scale", "selectList1", "selectList2", "selectList3",
			"selectList4", "selectList5", "selectList6", "selectList7", "selectList8", "selectList9", "selectList10",
			"tagNumber", "vdrcode", "vendorDocumentNumber", "vendorRevision", "versionNumber"));

	/**
	 * Names for indexBooleanProperties by the same positional rule; its six calls use positions 0
	 * to 5.
	 */
	private final List<String> booleanProperties = new LinkedList<String>(Arrays.asList("asBuiltRequired", "check1",
			"check2", "confidential", "contractDeliverable", "current"));

	/**
	 * Names for indexDateProperties; its eleven calls use positions 0 to 10 in this order.
	 */
	private final List<String> dateProperties = new LinkedList<String>(Arrays.asList("dateModified", "revisionDate",
			"date1", "date2", "dateApproved", "dateCreated", "dateForReview", "dateReviewed", "markupLastModifiedDate",
			"milestonedate", "plannedSubmissionDate"));

	private final List<String> longProperties = new LinkedList<String>(Arrays.asList("fileSize"));

	/**
	 * Names for indexListProperties, positions 0 to 5; these fields get no sort field and may
	 * repeat within one document.
	 */
	private final List<String> listProperties = new LinkedList<String>(Arrays.asList("contractNumber", "packageNumber",
			"attribute1TypeNames", "attribute2TypeNames", "attribute3TypeNames", "attribute4TypeNames"));

	/**
	 * addDocument and updateDocument write through this manager's current writer, which
	 * indexingProcessStart opens and indexingProcessStop closes.
	 */
	@Autowired
	LuceneIndexWriterManager documentWriterManager;

	/**
	 * Rebuilds the index at lucenePath from every Document row. Any exception while reading or
	 * indexing is logged and not rethrown, and the method still logs completion and closes the
	 * writer, so a caller cannot tell from the return whether indexing stopped early.
	 */
	@Transactional
	public void generateIndex(Path lucenePath) throws IOException {
		documentWriterManager.setLucenePath(lucenePath);

		StatelessSession statelessSession = null;
		try {
			// The EntityManager's delegate is cast to a Hibernate Session only to reach its
			// SessionFactory; with a provider other than Hibernate the cast throws
			// ClassCastException, which the catch below logs.
			SessionFactory sessionFactory = ((Session) getEntityManager().getDelegate()).getSessionFactory();

			// A stateless session keeps no persistence context, so entities are not retained after
			// each one is indexed.
			statelessSession = sessionFactory.openStatelessSession();
            Transaction tx = statelessSession.beginTransaction();

            // FORWARD_ONLY scrolling fetches rows as the loop advances instead of loading the
            // whole result list.
            ScrollableResults docs = statelessSession.createQuery("SELECT c FROM Document c")
                    .scroll(ScrollMode.FORWARD_ONLY);
			// The writer is opened only once the query is ready; each addDocument below goes
			// through it.
			indexingProcessStart(lucenePath);
			while (docs.next()) {
				Document doc = (Document) docs.get(0);
				addDocument(doc);
			}
			tx.commit();
			statelessSession.close();
		} catch (Exception e) {
			LOGGER.error("Index error", e);
		} finally {
			if (statelessSession != null) {
				statelessSession.close();
			}
		}

		LOGGER.info("Finishing Document Index");
		// Runs after both success and a logged failure.
		indexingProcessStop();
	}

	/**
	 * Replaces any entry with the same id term, so indexing the same entity twice leaves one
	 * entry. Project fields are indexed only by updateDocument, not here.
	 */
	public void addDocument(Document doc) throws IOException {
		org.apache.lucene.document.Document document = new org.apache.lucene.document.Document();
		indexStringProperties(document, doc);
		indexDateProperties(document, doc);
		indexBooleanProperties(document, doc);
		indexLongProperties(document, doc);
		indexListProperties(document, doc);
		documentWriterManager.getDocumentWriter().updateDocument(new Term("id", String.valueOf(doc.getId())), document);
	}

	/**
	 * Builds the same fields as addDocument plus the entity's project fields, then replaces in one
	 * step every entry whose id term equals this entity's id, or adds the entry if none matches.
	 */
	public void updateDocument(Document doc) throws IOException {
		org.apache.lucene.document.Document document = new org.apache.lucene.document.Document();
		indexStringProperties(document, doc);
		indexDateProperties(document, doc);
		indexBooleanProperties(document, doc);
		indexLongProperties(document, doc);
		indexListProperties(document, doc);
		indexProjectFileds(document, doc);
		documentWriterManager.getDocumentWriter().updateDocument(new Term("id", String.valueOf(doc.getId())),
				document);
	}

	/**
	 * Adds fields for each project field according to its FieldType. Text, single-select, number
	 * and boolean values get a search field and a sort field. Multi-select values get one search
	 * field per value and no sort field. Dates get digit-only fields. Any other type adds nothing.
	 * The field name is the type's identifier, altered for some types as noted below.
	 */
	private void indexProjectFileds(org.apache.lucene.document.Document document, Document doc) {
		for (Map.Entry<String, FieldValue> map : doc.getProjectFields().entrySet()) {
			FieldType fieldType = map.getValue().getFieldType();
			// Entries without a FieldType have no identifier or type and are skipped.
			if (fieldType == null) {
				continue;
			}
			String value = map.getValue().getValue();
			String label = fieldType.getIdentifier();
			String type = fieldType.getType();

			if (type.equalsIgnoreCase("SINGLE_LINE_TEXT") || type.equalsIgnoreCase("MULTI_LINE_TEXT")
					|| type.equalsIgnoreCase("SINGLE_SELECT")) {
				document.add(new TextField(label, value != null ? value : "", Field.Store.NO));
				document.add(new SortedDocValuesField(label + "sort", value != null ? new BytesRef(value) : new BytesRef("")));
			} else if (type.equalsIgnoreCase("Boolean")) {
				// Keeps only the text before the first underscore, so an identifier "flag_2" is
				// indexed as "flag"; identifiers with the same prefix write to the same field
				// name.
				if (label.contains("_")) {
					label = label.substring(0, label.indexOf('_'));
				}

				document.add(new TextField(label, value != null ? value : "", Field.Store.NO));
				document.add(new SortedDocValuesField(label + "sort", value != null ? new BytesRef(value) : new BytesRef("")));
			} else if (type.equalsIgnoreCase("MULTI_SELECT")) {
				if (label.contains("_")) {
					label = label.substring(0, label.indexOf('_'));
				}
				// A comma-separated value is split into trimmed pieces, so "a, b" adds "a" and "b"
				// under the same name; no sort field is added for this type.
				if (value != null && value.contains(",")) {
					String[] spiltValue = value.split(",");
					for (String val : spiltValue) {
						document.add(new TextField(label, val != null ? val.trim() : "", Field.Store.NO));
					}
				} else {
					document.add(new TextField(label, value != null ? value : "", Field.Store.NO));
				}
			} else if (type.equalsIgnoreCase("NUMBER")) {
				// Numbers are indexed as text, so the sort field orders them byte by byte and "10"
				// sorts before "9".
				document.add(new TextField(label, value != null ? value : "", Field.Store.NO));
				document.add(new SortedDocValuesField(label + "sort", value != null ? new BytesRef(value) : new BytesRef("")));
			} else if (type.equalsIgnoreCase("Date")) {
				// A null or empty date adds no fields at all, whereas the other types index an
				// empty string.
				if (value != null && !value.equalsIgnoreCase("")) {
					if (label.contains("_")) {
						// Removes every underscore, unlike the boolean and multi-select branches:
						// "due_date_1" becomes "duedate1".
						label = label.replaceAll("_", "");
					}

					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
					// The value must be a bare date in yyyy-MM-dd form; midnight is appended to
					// fit the pattern. Any other form throws DateTimeParseException, so
					// updateDocument ends before writing this entity.
					LocalDateTime ldt = LocalDateTime.parse(value + "T00:00:00", formatter);
					// The midnight time is taken as UTC, formatted with
					// CustomDateSerializer.FORMATTER and reduced to its digits, the same encoding
					// addDateProperty uses for the entity's own dates.
					document.add(new TextField(label, ldt != null ? ZonedDateTime.of(ldt, ZoneOffset.UTC).format(CustomDateSerializer.FORMATTER)
							.replaceAll("[^\\d]", "") : "", Field.Store.NO));
					document.add(new SortedDocValuesField(label + "sort", ldt != null ? new BytesRef(ZonedDateTime.of(ldt, ZoneOffset.UTC)
							.format(CustomDateSerializer.FORMATTER).replaceAll("[^\\d]", "")) : new BytesRef("")));
				}
			}
		}
	}

	/**
	 * Each value is passed as text: String.valueOf gives "true" or "false", or "null" if a getter
	 * returns a null object, and that text is what gets indexed.
	 */
	private void indexBooleanProperties(org.apache.lucene.document.Document document, Document doc) {
		int index = 0;
		addBooleanProperty(String.valueOf(doc.getAsBuiltRequired()), document, index);
		addBooleanProperty(String.valueOf(doc.getCheck1()), document, ++index);
		addBooleanProperty(String.valueOf(doc.getCheck2()), document, ++index);
		addBooleanProperty(String.valueOf(doc.getConfidential()), document, ++index);
		addBooleanProperty(String.valueOf(doc.getContractDeliverable()), document, ++index);
		addBooleanProperty(String.valueOf(doc.getCurrent()), document, ++index);
	}

	private void indexDateProperties(org.apache.lucene.document.Document document, Document doc) {
		int index = 0;
		addDateProperty(doc.getDateModified(), document, index);
		addDateProperty(doc.getRevisionDate(), document, ++index);
		addDateProperty(doc.getDate1(), document, ++index);
		addDateProperty(doc.getDate2(), document, ++index);
		addDateProperty(doc.getDateApproved(), document, ++index);
		addDateProperty(doc.getDateCreated(), document, ++index);
		addDateProperty(doc.getDateForReview(), document, ++index);
		addDateProperty(doc.getDateReviewed(), document, ++index);
		addDateProperty(doc.getMarkupLastModifiedDate(), document, ++index);
		addDateProperty(doc.getMilestonedate(), document, ++index);
		addDateProperty(doc.getPlannedSubmissionDate(), document, ++index);
	}

	private void indexStringProperties(org.apache.lucene.document.Document document, Document doc) {
		int index = 0;
		// The id is the only stored field, so it is what a search hit can return; it is also the
		// term by which addDocument and updateDocument replace entries.
		document.add(new TextField("id", String.valueOf(doc.getId()) != null ? String.valueOf(doc.getId()) : "", Field.Store.YES));
		addStringProperty(doc.getDocumentNumber(), document, index);
		addStringProperty(doc.getTitle(), document, ++index);
		addStringProperty(doc.getRevision(), document, ++index);
		addStringProperty(doc.getDocumentStatus(), document, ++index);
		addStringProperty(doc.getDiscipline(), document, ++index);
		addStringProperty(doc.getDocumentType(), document, ++index);
		addStringProperty(doc.getAuthor(), document, ++index);
		addStringProperty(doc.getAuthorisedBy(), document, ++index);
		addStringProperty(doc.getCategory(), document, ++index);
		addStringProperty(doc.getComments(), document, ++index);
		addStringProperty(doc.getComments2(), document, ++index);
		addStringProperty(doc.getContractorDocumentNumber(), document, ++index);
		addStringProperty(doc.getContractorRevision(), document, ++index);
		addStringProperty(doc.getFilename(), document, ++index);
		addStringProperty(doc.getFileType(), document, ++index);
		// Non-text values go through String.valueOf, so they sort as text, and a null object
		// becomes "null".
		addStringProperty(String.valueOf(doc.getNumberOfMarkups()), document, ++index);
		addStringProperty(doc.getPercentComplete(), document, ++index);
		addStringProperty(doc.getPrintSize(), document, ++index);
		addStringProperty(doc.getProjectField1(), document, ++index);
		addStringProperty(doc.getProjectField2(), document, ++index);
		addStringProperty(doc.getProjectField3(), document, ++index);
		addStringProperty(doc.getReference(), document, ++index);
		addStringProperty(doc.getReviewSource(), document, ++index);
		addStringProperty(doc.getReviewStatus(), document, ++index);
		addStringProperty(doc.getScale(), document, ++index);
		addStringProperty(doc.getSelectList1(), document, ++index);
		addStringProperty(doc.getSelectList2(), document, ++index);
		addStringProperty(doc.getSelectList3(), document, ++index);
		addStringProperty(doc.getSelectList4(), document, ++index);
		addStringProperty(doc.getSelectList5(), document, ++index);
		addStringProperty(doc.getSelectList6(), document, ++index);
		addStringProperty(doc.getSelectList7(), document, ++index);
		addStringProperty(doc.getSelectList8(), document, ++index);
		addStringProperty(doc.getSelectList9(), document, ++index);
		addStringProperty(doc.getSelectList10(), document, ++index);
		addStringProperty(doc.getTagNumber(), document, ++index);
		addStringProperty(doc.getVdrcode(), document, ++index);
		addStringProperty(doc.getVendorDocumentNumber(), document, ++index);
		addStringProperty(doc.getVendorRevision(), document, ++index);
		addStringProperty(String.valueOf(doc.getVersionNumber()), document, ++index);
	}

	private void indexLongProperties(org.apache.lucene.document.Document document, Document doc) {
		int index = 0;
		addLongProperty(doc.getFileSize(), document, index);
	}

	private void indexListProperties(org.apache.lucene.document.Document document, Document doc) {
		int index = 0;
		// property captures the position before each block, so every value of one list goes under
		// the same name.
		int property = index;
		if (doc.getContractNumber() != null) {
			for (String contractNumber : doc.getContractNumber()) {
				addListProperty(contractNumber, document, property);
			}
		}

		property = ++index;
		if (doc.getPackageNumber() != null) {
			for (String packageNumber : doc.getPackageNumber()) {
				addListProperty(packageNumber, document, property);
			}
		}

		property = ++index;
		if (doc.getAttribute1TypeNames() != null) {
			// Attribute names are split on a comma followed by a space, exactly: "A, B" gives two
			// values, while "A,B" stays one.
			String[] attribute1TypeNames = doc.getAttribute1TypeNames().split(", ");
			for (String attribute1 : attribute1TypeNames) {
				addListProperty(attribute1, document, property);
			}
		}

		property = ++index;
		if (doc.getAttribute2TypeNames() != null) {
			String[] attribute2TypeNames = doc.getAttribute2TypeNames().split(", ");
			for (String attribute2 : attribute2TypeNames) {
				addListProperty(attribute2, document, property);
			}
		}

		property = ++index;
		if (doc.getAttribute3TypeNames() != null) {
			String[] attribute3TypeNames = doc.getAttribute3TypeNames().split(", ");
			for (String attribute3 : attribute3TypeNames) {
				addListProperty(attribute3, document, property);
			}
		}

		property = ++index;
		if (doc.getAttribute4TypeNames() != null) {
			String[] attribute4TypeNames = doc.getAttribute4TypeNames().split(", ");
			for (String attribute4 : attribute4TypeNames) {
				addListProperty(attribute4, document, property);
			}
		}
	}

	/**
	 * A null date is indexed as an empty string in both the search field and the sort field.
	 */
	private void addDateProperty(LocalDateTime ldt, org.apache.lucene.document.Document document, int index) {
		document.add(new TextField(dateProperties.get(index), ldt != null ? ZonedDateTime.of(ldt, ZoneOffset.UTC).format(CustomDateSerializer.FORMATTER)
				.replaceAll("[^\\d]", "") : "", Field.Store.NO));
		document.add(new SortedDocValuesField(dateProperties.get(index) + "sort", ldt != null ? new BytesRef(ZonedDateTime.of(ldt, ZoneOffset.UTC)
				.format(CustomDateSerializer.FORMATTER).replaceAll("[^\\d]", "")) : new BytesRef("")));

	}

	private void addBooleanProperty(String value, org.apache.lucene.document.Document document, int index) {
		document.add(new TextField(booleanProperties.get(index), value != null ? value : "", Field.Store.NO));
		document.add(new SortedDocValuesField(booleanProperties.get(index) + "sort", value != null ? new BytesRef(value) : new BytesRef("")));
	}

	/**
	 * Adds the search field and its "sort" twin under the name at this position; a null value
	 * becomes the empty string in both.
	 */
	private void addStringProperty(String value, org.apache.lucene.document.Document document, int index) {
		document.add(new TextField(stringProperties.get(index), value != null ? value : "", Field.Store.NO));
		document.add(new SortedDocValuesField(stringProperties.get(index) + "sort", value != null ? new BytesRef(value) : new BytesRef("")));
	}

	/**
	 * LongPoint supports exact and range queries, and the numeric doc-values field supports
	 * sorting; a null size is indexed as 0, so it cannot be told apart from a stored 0.
	 */
	private void addLongProperty(Long value, org.apache.lucene.document.Document document, int index) {
		document.add(new LongPoint(longProperties.get(index), value != null ? value : 0));
		document.add(new NumericDocValuesField(longProperties.get(index) + "sort", value != null ? value : 0));
	}

	/**
	 * Only a search field is added, which allows repeated values under one name.
	 */
	private void addListProperty(String value, org.apache.lucene.document.Document document, int index) {
		document.add(new TextField(listProperties.get(index), value != null ? value : "", Field.Store.NO));
	}

	/**
	 * Sets the writer's target path and opens the writer; call it before addDocument or
	 * updateDocument, and pair it with indexingProcessStop.
	 */
	public void indexingProcessStart(Path documentLucenePath) {
		documentWriterManager.setLucenePath(documentLucenePath);
		documentWriterManager.openIndexWriter();
	}

	public void indexingProcessStop() {
		documentWriterManager.closeIndexWriter();
	}

}
