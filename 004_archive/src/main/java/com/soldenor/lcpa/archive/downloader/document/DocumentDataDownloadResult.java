/*
 * Records the outcome of downloading one document: timing, retry count, which parts were needed
 * and fetched, byte counts, and free-text messages plus API exceptions gathered along the way. The
 * downloaders set flags and sizes through the setters and append to the message and exception
 * lists returned by the getters. At the end, toString(context) turns everything into one
 * LcpaLogMessage string. The start and end times are epoch milliseconds, since toString reads them
 * with Instant.ofEpochMilli.
 */
package com.soldenor.lcpa.archive.downloader.document;

import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.archive.downloader.DownloadParams;
import com.soldenor.lcpa.archive.downloader.MessageProvider;
import com.soldenor.lcpa.archive.message.LcpaLogMessage;
import com.soldenor.lcpa.archive.message.LcpaLogMessageContext;
import com.soldenor.lcpa.archive.message.LcpaLogMessageData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Download result for one document.
 */
public class DocumentDataDownloadResult implements MessageProvider {

	private DocumentData documentData;
	/**
	 * Plain counter; nothing in this class increments it or limits it.
	 */
	private int retryCount;
	/**
	 * Epoch milliseconds; both default to 0 until set.
	 */
	private long startTime;
	private long endTime;
	/**
	 * Both lists are final and the getters return the live lists, so callers add entries directly
	 * and no copy is ever made.
	 */
	private final List<String> downloadMessages = new LinkedList<>();
	private final List<ApiException> apiExceptions = new LinkedList<>();
	private boolean filesDownloadNeeded;
	private boolean markupFileDownloadNeeded;
	private boolean markupFileDownloaded;
	/**
	 * Sizes are only stored and printed; this class never compares the metadata size with the
	 * downloaded sizes.
	 */
	private long fileSizeByMetaData;
	private long fileSizeDownloaded;
	private long fileMarkupSizeDownloaded;
	private boolean metaDataDownloaded;
	private boolean fileDataDownloaded;
	/**
	 * Starts true; only setVisible changes it.
	 */
	private boolean isVisible = true;

	public DocumentData getDocumentData() {
		return documentData;
	}

	public void setDocumentData(final DocumentData documentData) {
		this.documentData = documentData;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(final int retryCount) {
		this.retryCount = retryCount;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(final long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(final long endTime) {
		this.endTime = endTime;
	}

	@Override
	public List<String> getDownloadMessages() {
		return downloadMessages;
	}

	public boolean isMetaDataDownloaded() {
		return metaDataDownloaded;
	}

	public void setMetaDataDownloaded(final boolean metaDataDownloaded) {
		this.metaDataDownloaded = metaDataDownloaded;
	}

	public boolean isFileDataDownloaded() {
		return fileDataDownloaded;
	}

	public void setFileDataDownloaded(final boolean fileDataDownloaded) {
		this.fileDataDownloaded = fileDataDownloaded;
	}

	public List<ApiException> getApiExceptions() {
		return apiExceptions;
	}

	public boolean isMarkupFileDownloaded() {
		return markupFileDownloaded;
	}

	public void setMarkupFileDownloaded(final boolean markupFileDownloaded) {
		this.markupFileDownloaded = markupFileDownloaded;
	}

	/**
	 * Content type is "other" when no DocumentData is attached, otherwise "doc", and the content
	 * ID is then empty.
	 */
	public String toString(final LcpaLogMessageContext context) {
		String contentType = (documentData == null) ? "other" : "doc";
		StringBuilder sb = new StringBuilder("[doc DL]");
		sb.append("\n");

		// Messages are numbered from 1; for two messages the output has " [M1: ...] " and " [M2:
		// ...] ", each on its own line.
		int i = 0;
		for (String str : downloadMessages) {
			sb.append(" [M" + (++i) + ": " + str + "] \n");
		}

		sb.append("\n");
		i = 0;
		// Exception numbering restarts at 1 in its own EX sequence after a blank line.
		for (ApiException apiException : apiExceptions) {

			// The exception message is JSON-escaped, so quotes and newlines in it become escape
			// sequences inside the log text.
			sb.append(" [EX" + (++i) + ": " + StringEscapeUtils.escapeJson(apiException.getMessage())
					+ ", ErrorCode: ");
			// A named API error is printed by name; without one, the full stack trace is written
			// in after "null:" instead.
			if (apiException.getApiErrorMessage() != null && apiException.getApiErrorMessage().getName() != null) {
				sb.append(apiException.getApiErrorMessage().getName());
			} else {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				apiException.printStackTrace(pw);
				sb.append("null:" + sw.toString());
			}

			sb.append(", api url: " + apiException.getApiCallURL() + ", time "
					+ apiException.getDateTime().format(DownloadParams.MESSAGE_DATE_FORMATTER) + "] \n");
		}

		// Both timestamps are formatted in UTC. The duration is the raw millisecond difference:
		// start 1000, end 3500 gives "2500". If the end time was never set it stays 0 and the
		// duration comes out negative.
		return new LcpaLogMessage(context, new LcpaLogMessageData().msg(sb.toString())
				.contentType(contentType).contentID((documentData == null) ? "" : "" + documentData.getDocumentId())
				.sDate(Instant.ofEpochMilli(startTime).atZone(ZoneOffset.UTC)
						.format(DownloadParams.MESSAGE_DATE_FORMATTER))
				.fDate(Instant.ofEpochMilli(endTime).atZone(ZoneOffset.UTC)
						.format(DownloadParams.MESSAGE_DATE_FORMATTER))
				.duration(Long.toString(endTime - startTime)))
						.toString();
	}

	public boolean isFilesDownloadNeeded() {
		return filesDownloadNeeded;
	}

	public void setFilesDownloadNeeded(final boolean filesDownloadNeeded) {
		this.filesDownloadNeeded = filesDownloadNeeded;
	}

	public boolean isMarkupFileDownloadNeeded() {
		return markupFileDownloadNeeded;
	}

	public void setMarkupFileDownloadNeeded(final boolean markupFileDownloadNeeded) {
		this.markupFileDownloadNeeded = markupFileDownloadNeeded;
	}

	public long getFileSizeByMetaData() {
		return fileSizeByMetaData;
	}

	public void setFileSizeByMetaData(final long fileSizeByMetaData) {
		this.fileSizeByMetaData = fileSizeByMetaData;
	}

	public long getFileSizeDownloaded() {
		return fileSizeDownloaded;
	}

	public void setFileSizeDownloaded(final long fileSizeDownloaded) {
		this.fileSizeDownloaded = fileSizeDownloaded;
	}

	public long getFileMarkupSizeDownloaded() {
		return fileMarkupSizeDownloaded;
	}

	public void setFileMarkupSizeDownloaded(final long fileMarkupSizeDownloaded) {
		this.fileMarkupSizeDownloaded = fileMarkupSizeDownloaded;
	}

	/**
	 * Appends a new line on each call, so calling it twice adds two summary messages. With sizes
	 * 500, 480 and 0 it adds "fileSizeByMetaData: 500, fileSizeDownloaded: 480,
	 * fileMarkupSizeDownloaded: 0".
	 */
	public void addSummaryMessage() {
		// File size summary
		downloadMessages.add("fileSizeByMetaData: " + fileSizeByMetaData + ", fileSizeDownloaded: "
				+ fileSizeDownloaded + ", fileMarkupSizeDownloaded: " + fileMarkupSizeDownloaded);
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(final boolean isVisible) {
		this.isVisible = isVisible;
	}

}
