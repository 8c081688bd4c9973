package com.soldenor.lcpa.ap.backend.lucene;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every injection point its own map of readers.
 */
@Component
@Scope("prototype")
public class LuceneIndexReaderManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(LuceneIndexReaderManager.class);
	private Map<Path, LuceneIndexData> indexMap = new HashMap<Path, LuceneIndexData>();

	/**
	 * Synchronized so that two callers cannot both create a reader for a new path. A reader that
	 * its watcher has closed and set to null is reopened here in a new LuceneIndexData, whose
	 * watcher closes it in turn. If opening fails, the error is logged and null is returned. The
	 * returned reader is closed about 5 to 6 s after the last call for its path, even while a
	 * caller still holds it.
	 */
	public synchronized IndexReader getIndexReader(Path path) {
		LuceneIndexData data = indexMap.get(path);
		if (data == null || data.getReader() == null) {
			data = new LuceneIndexData(null, true, null, System.currentTimeMillis());
			indexMap.put(path, data);
			createReader(path, data);
		}

		data.setLastAccess(System.currentTimeMillis());
		return data.getReader();
	}

	private void createReader(Path path, LuceneIndexData data) {
		try {
			Directory index = FSDirectory.open(path);
			data.setReader(DirectoryReader.open(index));
		} catch (IOException e1) {
			LOGGER.error("Unable to create index for path " + path, e1);
		}

	}

	/**
	 * Closes every reader and forgets all paths, so the next getIndexReader opens fresh readers.
	 */
	public synchronized void clearIndexMap() {
		for (Map.Entry<Path, LuceneIndexData> entry : indexMap.entrySet()) {
			try {
				if (entry.getValue().getReader() != null)
					entry.getValue().getReader().close();
			} catch (IOException e) {
				LOGGER.warn("Unable to close index reader", e);
			}
		}
		indexMap.clear();
	}
}
