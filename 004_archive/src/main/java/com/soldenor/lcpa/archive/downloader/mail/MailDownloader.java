/*
 * Fetches mail integrity records and paged mail search results from MailService, wrapping each
 * call in a bounded retry loop. Each method keeps calling until the service returns a non-null
 * value or DownloadParams.getDownloadMaxRetry() attempts are used up. On ApiException it first
 * passes the exception to DownloadExceptionHelper.checkUserActionRequiredException, then logs it
 * and waits through DownloadUtils.waitBeforeRetry. If no attempt succeeds, the method returns
 * null, so callers must handle a null result.
 */
package com.soldenor.lcpa.archive.downloader.mail;

import com.soldenor.lcpa.archive.DownloadExceptionHelper;
import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.archive.apiclient.MailService;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;
import com.soldenor.lcpa.archive.downloader.DownloadParams;
import com.soldenor.lcpa.archive.downloader.DownloadUtils;
import com.soldenor.lcpa.model.xml.MailIntegrity;
import com.soldenor.lcpa.model.xml.MailSearchType;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailDownloader {

	private static final Logger LOGGER = LoggerFactory.getLogger(MailDownloader.class);
	/**
	 * BASIC_ISO_DATE renders only yyyyMMdd, so the time part of a LocalDateTime is dropped and
	 * search ranges are whole days.
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.BASIC_ISO_DATE;

	private final MailService mailService;

	public MailDownloader(MailService mailService) {
		this.mailService = mailService;
	}

	public List<MailIntegrity> downloadMailsLastUpdated(String projectId, String mailbox) throws UserActionRequiredException {
		int retryCount = 0;
		List<MailIntegrity> mailsLatestUpdated = null;
		// A null return counts as a failure and is retried like an exception; if the max retry is
		// zero or less, the service is never called and null comes back.
		while (retryCount < DownloadParams.getDownloadMaxRetry() && mailsLatestUpdated == null) {
			try {
				mailsLatestUpdated = mailService.getMailsLastUpdated(projectId, mailbox);
			} catch (ApiException ae) {
				DownloadExceptionHelper.checkUserActionRequiredException(ae);

				LOGGER.error("ERROR getting mail last updated, projectID: " + projectId + ", mailbox: " + mailbox + ", retry: " + retryCount, ae);
				DownloadUtils.waitBeforeRetry(null, retryCount, LOGGER);
			}
			retryCount++;
		}
		return mailsLatestUpdated;
	}

	public MailSearchType downloadMailsList(String projectId, String mailbox, LocalDateTime startDate, LocalDateTime finishDate, int page) throws UserActionRequiredException {
		// Built once outside the loop so every retry sends the identical query; the page size is
		// fixed at 500, so page picks which block of 500 results is returned.
		String searchQuery = "&search_query=sentdate:[" + startDate.format(FORMATTER) + " TO " + finishDate.format(FORMATTER) + "]&search_type=PAGED&page_size=500&page_number=" + page;
		int retryCount = 0;
		MailSearchType mailsSearchResult = null;
		while (retryCount < DownloadParams.getDownloadMaxRetry() && mailsSearchResult == null) {
			try {
				mailsSearchResult = mailService.getListMails(projectId, mailbox, searchQuery);
			} catch (ApiException ae) {
				DownloadExceptionHelper.checkUserActionRequiredException(ae);

				LOGGER.error("ERROR getting mail list, projectID: " + projectId + ", mailbox: " + mailbox + ", retry: " + retryCount, ae);
				DownloadUtils.waitBeforeRetry(null, retryCount, LOGGER);
			}
			retryCount++;
		}
		return mailsSearchResult;
	}
}
