/*
 * Spring service whose methods each construct and return a new DocumentService or a new downloader
 * bound to the DocumentService passed in.
 */
package com.soldenor.lcpa.archive.downloader.document;

import com.soldenor.lcpa.archive.apiclient.DocumentService;

import org.springframework.stereotype.Service;

@Service
public class ArchiveDocumentDownloaderHelper {

	public DocumentService createDocumentService() {
		return new DocumentService();
	}

	public DocumentDownloader createDocumentDownloader(final DocumentService documentService) {
		return new DocumentDownloader(documentService);
	}

	/**
	 * Takes only the DocumentData out of an earlier result; none of that result's flags, counters
	 * or messages reach the new downloader.
	 */
	public DocumentDataDownloader createDocumentDataDownloader(final DocumentService documentService,
			final DocumentDataDownloadResult documentDataDownloadResult) {
		return new DocumentDataDownloader(documentDataDownloadResult.getDocumentData(), documentService);
	}

	public DocumentDataDownloader createDocumentDataDownloader(final DocumentData documentData,
			final DocumentService documentService) {
		return new DocumentDataDownloader(documentData, documentService);
	}

}
