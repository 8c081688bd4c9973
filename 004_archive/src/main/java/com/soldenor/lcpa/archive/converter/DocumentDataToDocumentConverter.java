/*
 * Builds a Document entity from a downloaded DocumentData, copying search-data fields one by one
 * and turning nested parts into entity objects. convertDocumentData drives the work. It fills
 * scalar fields, joins the four attribute name lists, and copies the contract numbers, package
 * numbers and confidential access list into sets. It then hands off to setDateObjects,
 * convertEventLogData and setProjectFields. Every date becomes a LocalDateTime at UTC offset and
 * is left unset when its source is null. Event log and project field children point back to the
 * new Document, and conversion empties the source event log.
 */
package com.soldenor.lcpa.archive.converter;

import com.soldenor.lcpa.archive.downloader.document.DocumentData;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.DocumentEventLog;
import com.soldenor.lcpa.model.entity.lcpa.FieldValue;
import com.soldenor.lcpa.model.xml.DocumentEventLogType;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.springframework.stereotype.Component;
import org.w3c.dom.Element;

@Component
public class DocumentDataToDocumentConverter {

    /**
     * Search data and metadata are read through chained getters without null checks. Only the
     * final lists and dates are tested for null, so a missing getDocumentSearchData(),
     * getAttributeN() or getAttributeTypeNames() throws NullPointerException.
     */
    public Document convertDocumentData(DocumentData documentData) {
        final Document doc = new Document();

        //Search data sets
        doc.setAsBuiltRequired(documentData.getDocumentSearchData().getAsBuiltRequired());

        // Only the name list itself is checked. When it is null the attribute type names stay
        // unset, which is different from an empty list, which yields "".
        if (documentData.getDocumentSearchData().getAttribute1().getAttributeTypeNames().getAttributeTypeName() != null) {//set list of attributes as comma separated values
            StringBuilder sb = new StringBuilder();
            for (String attr : documentData.getDocumentSearchData().getAttribute1().getAttributeTypeNames().getAttributeTypeName()) {
            	sb.append(attr);
            	sb.append(", ");
            }
            // Each name is followed by ", ", so the last two characters are cut off. For example,
            // ["Pump", "Valve"] builds "Pump, Valve, " and becomes "Pump, Valve". An empty list
            // leaves the builder at length 0 and stores "".
            doc.setAttribute1TypeNames(sb.length() > 0 ? sb.substring(0, sb.length() - 2) : "");
        }

        // Same joining as attribute 1, applied to the second attribute's names.
        if (documentData.getDocumentSearchData().getAttribute2().getAttributeTypeNames().getAttributeTypeName() != null) {//set list of attributes as comma separated values
            StringBuilder sb = new StringBuilder();
            for (String attr : documentData.getDocumentSearchData().getAttribute2().getAttributeTypeNames().getAttributeTypeName()) {
            	sb.append(attr);
            	sb.append(", ");
            }
            doc.setAttribute2TypeNames(sb.length() > 0 ? sb.substring(0, sb.length() - 2) : "");
        }

        // Same joining as attribute 1, applied to the third attribute's names.
        if (documentData.getDocumentSearchData().getAttribute3().getAttributeTypeNames().getAttributeTypeName() != null) {//set list of attributes as comma separated values
            StringBuilder sb = new StringBuilder();
            for (String attr : documentData.getDocumentSearchData().getAttribute3().getAttributeTypeNames().getAttributeTypeName()) {
            	sb.append(attr);
            	sb.append(", ");
            }
            doc.setAttribute3TypeNames(sb.length() > 0 ? sb.substring(0, sb.length() - 2) : "");
        }

        // Same joining as attribute 1, applied to the fourth attribute's names.
        if (documentData.getDocumentSearchData().getAttribute4().getAttributeTypeNames().getAttributeTypeName() != null) {//set list of attributes as comma separated values
            StringBuilder sb = new StringBuilder();
            for (String attr : documentData.getDocumentSearchData().getAttribute4().getAttributeTypeNames().getAttributeTypeName()) {
            	sb.append(attr);
            	sb.append(", ");
            }
            doc.setAttribute4TypeNames(sb.length() > 0 ? sb.substring(0, sb.length() - 2) : "");
        }

        doc.setAuthor(documentData.getDocumentSearchData().getAuthor());
        doc.setAuthorisedBy(documentData.getDocumentSearchData().getAuthorisedBy());
        doc.setCategory(documentData.getDocumentSearchData().getCategory());
        doc.setCheck1(documentData.getDocumentSearchData().getCheck1());
        doc.setCheck2(documentData.getDocumentSearchData().getCheck2());
        doc.setComments(documentData.getDocumentSearchData().getComments());
        doc.setComments2(documentData.getDocumentSearchData().getComments2());
        doc.setConfidential(documentData.getDocumentSearchData().isConfidential());

        // The access list comes from the metadata, not the search data. A null id list leaves the
        // entity's set unset, and repeated user ids collapse into one entry in the HashSet.
        if (documentData.getDocumentMetaData().getConfidentialUserAccessList().getUserIds() != null) {
            doc.setConfidentialUserIdAccessList(new HashSet<String>());
            for (String confUserId : documentData.getDocumentMetaData().getConfidentialUserAccessList().getUserIds()) {
                doc.getConfidentialUserIdAccessList().add(confUserId);
            }
        }

        doc.setContractDeliverable(documentData.getDocumentSearchData().getContractDeliverable());
        // Copied into a new HashSet, so duplicate contract numbers are dropped and order is not
        // kept. A null source leaves the field unset.
        if (documentData.getDocumentSearchData().getContractNumber() != null) {
            doc.setContractNumber(new HashSet<String>(documentData.getDocumentSearchData().getContractNumber()));
        }
        doc.setContractorDocumentNumber(documentData.getDocumentSearchData().getContractorDocumentNumber());
        doc.setContractorRevision(documentData.getDocumentSearchData().getContractorRevision());
        doc.setCurrent((documentData.getDocumentSearchData().isCurrent()));

        // The seven search-data dates are handled in a helper. The remaining dates below use the
        // same UTC conversion inline.
        setDateObjects(documentData, doc);

        doc.setDiscipline(documentData.getDocumentSearchData().getDiscipline());
        doc.setDocumentId(documentData.getDocumentSearchData().getDocumentId());
        doc.setDocumentNumber(documentData.getDocumentSearchData().getDocumentNumber());
        doc.setDocumentStatus(documentData.getDocumentSearchData().getDocumentStatus());
        doc.setDocumentType(documentData.getDocumentSearchData().getDocumentType());
        doc.setFilename(documentData.getDocumentSearchData().getFileName());
        doc.setFileSize(documentData.getDocumentSearchData().getFileSize());
        doc.setFileType(documentData.getDocumentMetaData().getFileType());

        if (documentData.getDocumentSearchData().getMarkupLastModifiedDate() != null) {
            // The calendar value is reduced to an instant and read at UTC offset. For example, a
            // value of 10:00 at +02:00 is stored as 08:00 with no offset, so the local time of the
            // source is not kept.
            doc.setMarkupLastModifiedDate(LocalDateTime.ofInstant(documentData.getDocumentSearchData().getMarkupLastModifiedDate().toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));
        }

        if (documentData.getDocumentSearchData().getMilestoneDate() != null) {
            doc.setMilestonedate(LocalDateTime.ofInstant(documentData.getDocumentSearchData().getMilestoneDate().toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));
        }

        doc.setNumberOfMarkups(documentData.getDocumentSearchData().getNumberOfMarkups());

        if (documentData.getDocumentSearchData().getPackageNumber() != null) {
            // Same set copy as the contract numbers: duplicates removed, null leaves it unset.
            doc.setPackageNumber(new HashSet<String>(documentData.getDocumentSearchData().getPackageNumber()));
        }
        doc.setPercentComplete(documentData.getDocumentSearchData().getPercentComplete());

        if (documentData.getDocumentSearchData().getPlannedSubmissionDate() != null) {
            doc.setPlannedSubmissionDate(LocalDateTime.ofInstant(documentData.getDocumentSearchData().getPlannedSubmissionDate().toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));
        }

        doc.setPrintSize(documentData.getDocumentSearchData().getPrintSize());
        doc.setProjectField1(documentData.getDocumentSearchData().getProjectField1());
        doc.setProjectField2(documentData.getDocumentSearchData().getProjectField2());
        doc.setProjectField3(documentData.getDocumentSearchData().getProjectField3());
        doc.setReference(documentData.getDocumentSearchData().getReference());
        doc.setReviewSource(documentData.getDocumentSearchData().getReviewSource());
        doc.setReviewStatus(documentData.getDocumentSearchData().getReviewStatus());
        doc.setRevision(documentData.getDocumentSearchData().getRevision());

        if (documentData.getDocumentSearchData().getRevisionDate() != null) {
            doc.setRevisionDate(LocalDateTime.ofInstant(documentData.getDocumentSearchData().getRevisionDate().toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));
        }

        doc.setScale(documentData.getDocumentSearchData().getScale());
        doc.setSelectList1(documentData.getDocumentSearchData().getSelectList1());
        doc.setSelectList2(documentData.getDocumentSearchData().getSelectList2());
        doc.setSelectList3(documentData.getDocumentSearchData().getSelectList3());
        doc.setSelectList4(documentData.getDocumentSearchData().getSelectList4());
        doc.setSelectList5(documentData.getDocumentSearchData().getSelectList5());
        doc.setSelectList6(documentData.getDocumentSearchData().getSelectList6());
        doc.setSelectList7(documentData.getDocumentSearchData().getSelectList7());
        doc.setSelectList8(documentData.getDocumentSearchData().getSelectList8());
        doc.setSelectList9(documentData.getDocumentSearchData().getSelectList9());
        doc.setSelectList10(documentData.getDocumentSearchData().getSelectList10());
        doc.setTagNumber(documentData.getDocumentSearchData().getTagNumber());
        doc.setTitle(documentData.getDocumentSearchData().getTitle());

        if (documentData.getDocumentSearchData().getToClientDate() != null) {
            doc.setToClientDate(LocalDateTime.ofInstant(documentData.getDocumentSearchData().getToClientDate().toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));
        }

        doc.setTrackingId(documentData.getDocumentSearchData().getTrackingId());

        doc.setVdrcode(documentData.getDocumentSearchData().getVdrcode());
        doc.setVendorDocumentNumber(documentData.getDocumentSearchData().getVendorDocumentNumber());
        doc.setVendorRevision(documentData.getDocumentSearchData().getVendorRevision());
        doc.setVersionNumber(documentData.getDocumentSearchData().getVersionNumber());

        //sub objects
        final List<DocumentEventLog> eventLog = new ArrayList<>();
        // The empty list is attached before it is filled. Entries added by convertEventLogData go
        // into this same list object, so they show up on doc without a second setter call.
        doc.setDocumentEventLog(eventLog);

        //converting lists
        convertEventLogData(documentData, doc, eventLog);

        //Project fields
        setProjectFields(documentData, doc);

        return doc;
    }


    /**
     * Create object graph for attribute project fields
     */
    private void setProjectFields(DocumentData documentData, final Document doc) {
        // A null metadata list leaves the project field map unset rather than empty.
        if (documentData.getDocumentMetaData().getAny() != null) {
            doc.setProjectFields(new HashMap<String, FieldValue>());

            for (Object e : documentData.getDocumentMetaData().getAny()) {
                final FieldValue prjctField = new FieldValue();
                // Each entry is cast to a DOM Element. An entry of any other type throws
                // ClassCastException and stops the conversion.
                final Element element = (Element) e;
                final String identifier = element.getTagName();
                String value;

                // Only the first child node's value is used, so text after a nested child node is
                // ignored. An element with no children gives "".
                if (element.getFirstChild() != null) {
                    value = element.getFirstChild().getNodeValue();
                } else {
                    value = "";
                }

                prjctField.setDocument(doc);
                //Handling multiples
                if (doc.getProjectFields().containsKey(identifier)) {
                    // A repeated tag appends to the stored value. For example, two "Area" elements
                    // with "North" and "South" give "North, South". The new FieldValue then
                    // replaces the earlier one under the same key.
                    final String tempVal = doc.getProjectFields().get(identifier).getValue() + ", " + value;
                    prjctField.setValue(tempVal);
                    doc.getProjectFields().put(identifier, prjctField);
                } else {
                    prjctField.setValue(value);
                    doc.getProjectFields().put(identifier, prjctField);
                }
            }
        }
    }


    /**
     * Conversion details - date objects
     */
    private void setDateObjects(DocumentData documentData, final Document doc) {
        // Each of the seven dates is converted independently at UTC offset, and a null source date
        // leaves the matching field unset.
        if (documentData.getDocumentSearchData().getDate1() != null) {
            doc.setDate1(LocalDateTime.ofInstant(documentData.getDocumentSearchData().getDate1().toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));
        }

        if (documentData.getDocumentSearchData().getDate2() != null) {
            doc.setDate2(LocalDateTime.ofInstant(documentData.getDocumentSearchData().getDate2().toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));
        }

        if (documentData.getDocumentSearchData().getDateApproved() != null) {
            doc.setDateApproved(LocalDateTime.ofInstant(documentData.getDocumentSearchData().getDateApproved().toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));
        }

        if (documentData.getDocumentSearchData().getDateCreated() != null) {
            doc.setDateCreated(LocalDateTime.ofInstant(documentData.getDocumentSearchData().getDateCreated().toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));
        }

        if (documentData.getDocumentSearchData().getDateForReview() != null) {
            doc.setDateForReview(LocalDateTime.ofInstant(documentData.getDocumentSearchData().getDateForReview().toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));
        }

        if (documentData.getDocumentSearchData().getDateModified() != null) {
            doc.setDateModified(LocalDateTime.ofInstant(documentData.getDocumentSearchData().getDateModified().toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));
        }

        if (documentData.getDocumentSearchData().getDateReviewed() != null) {
            doc.setDateReviewed(LocalDateTime.ofInstant(documentData.getDocumentSearchData().getDateReviewed().toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));
        }
    }


    /**
     * Conversion details - event log data
     */
    private void convertEventLogData(DocumentData documentData, final Document doc, final List<DocumentEventLog> eventLog) {
        // One DocumentEventLog is made per source entry, in source order, each pointing back to
        // doc.
        for (DocumentEventLogType e : documentData.getDocumentEventLog()) {
            DocumentEventLog d = new DocumentEventLog();
            d.setDocument(doc);
            d.setEventValue(e.getEvent());

            if (e.getEventTime() != null) {
                // A null event time leaves the event date unset. Other times are read at UTC
                // offset like the document dates.
                d.setEventDate(LocalDateTime.ofInstant(e.getEventTime().toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));
            }

            d.setEventTypeValue(e.getEventType());
            d.setOrganizationValue(e.getOrganization());
            d.setRevision(e.getRevision());
            d.setUserValue(e.getUser());
            // Long.parseLong throws NumberFormatException for a null or non-numeric version
            // number, which aborts the whole conversion part-way through the event log.
            d.setVersion(Long.parseLong(e.getVersionNumber()));
            eventLog.add(d);
        }
        // After the loop the source list is emptied and detached, so the input DocumentData no
        // longer holds its events once converted.
        documentData.getDocumentEventLog().clear();
        documentData.setDocumentEventLog(null);
    }

}
