/*
 * Exposes the reader cache of its injected LuceneIndexReaderManager by forwarding both calls
 * unchanged.
 */
package com.soldenor.lcpa.ap.backend.lucene;

import java.nio.file.Path;

import org.apache.lucene.index.IndexReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service

public class LuceneIndexReaderService {
	private static final Logger LOGGER = LoggerFactory.getLogger(LuceneIndexReaderService.class);

	@Autowired
	private LuceneIndexReaderManager luceneIndexReaderManager;

	public void clearIndexMap() {
		luceneIndexReaderManager.clearIndexMap();
	}

	/**
	 * Returns null if the index cannot be opened; request the reader again for each use rather
	 * than keeping it, because an idle reader gets closed.
	 */
	public IndexReader getIndexReader (Path lucenePath) {
		return luceneIndexReaderManager.getIndexReader(lucenePath);
	}

}
