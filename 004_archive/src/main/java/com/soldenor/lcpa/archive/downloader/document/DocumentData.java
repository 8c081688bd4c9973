/*
 * Mutable holder that gathers what is fetched for one document within one project: two
 * DocumentType records, the content and markup streams, the event log, form fields and
 * confidential users. The constructor sets only the two ids, and every other field stays null
 * until its setter is called, so readers must allow for null. The class does no fetching, checking
 * or copying of its own. It only stores what the downloaders hand it.
 */
package com.soldenor.lcpa.archive.downloader.document;

import com.soldenor.lcpa.model.xml.ConfidentialUserType;
import com.soldenor.lcpa.model.xml.DocumentEventLogType;
import com.soldenor.lcpa.model.xml.DocumentFormFieldsType;
import com.soldenor.lcpa.model.xml.DocumentType;

import java.io.InputStream;
import java.util.List;

/**
 * Collected data for one document.
 *
 */
public class DocumentData {

	/**
	 * Both ids are plain strings stored as given; neither the constructor nor the setters reject
	 * null or empty values.
	 */
	private String documentId;
	private String projectId;
	/**
	 * Metadata and search data are two separate DocumentType instances; nothing here checks that
	 * they describe the same document.
	 */
	private DocumentType documentMetaData;
	private DocumentType documentSearchData;
	/**
	 * Only the stream references are kept; this class never opens, reads or closes them, so the
	 * code that consumes a stream must close it.
	 */
	private InputStream documentFileStream;
	private InputStream markupFileStream;
	private List<DocumentEventLogType> documentEventLog;
	private DocumentFormFieldsType documentFormFieldsType;
	private List<ConfidentialUserType> confidentialUsers;

	public DocumentData(final String documentId, final String projectId) {
		this.documentId = documentId;
		this.projectId = projectId;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(final String documentId) {
		this.documentId = documentId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(final String projectId) {
		this.projectId = projectId;
	}

	public DocumentType getDocumentMetaData() {
		return documentMetaData;
	}

	public void setDocumentMetaData(final DocumentType documentMetaData) {
		this.documentMetaData = documentMetaData;
	}

	public DocumentType getDocumentSearchData() {
		return documentSearchData;
	}

	public void setDocumentSearchData(final DocumentType documentSearchData) {
		this.documentSearchData = documentSearchData;
	}

	public InputStream getDocumentFileStream() {
		return documentFileStream;
	}

	/**
	 * Replacing a stream drops the old reference without closing it.
	 */
	public void setDocumentFileStream(final InputStream documentFileStream) {
		this.documentFileStream = documentFileStream;
	}

	public InputStream getMarkupFileStream() {
		return markupFileStream;
	}

	public void setMarkupFileStream(final InputStream markupFileStream) {
		this.markupFileStream = markupFileStream;
	}

	public List<DocumentEventLogType> getDocumentEventLog() {
		return documentEventLog;
	}

	/**
	 * The caller's list reference is kept as is, so later changes the caller makes to that list
	 * show up through the getter.
	 */
	public void setDocumentEventLog(final List<DocumentEventLogType> documentEventLog) {
		this.documentEventLog = documentEventLog;
	}

	public List<ConfidentialUserType> getConfidentialUsers() {
		return confidentialUsers;
	}

	public void setConfidentialUsers(final List<ConfidentialUserType> confidentialUsers) {
		this.confidentialUsers = confidentialUsers;
	}

	public DocumentFormFieldsType getDocumentFormFieldsType() {
		return documentFormFieldsType;
	}

	public void setDocumentFormFieldsType(final DocumentFormFieldsType documentFormFieldsType) {
		this.documentFormFieldsType = documentFormFieldsType;
	}

}
