/*
 * Holds one cached IndexReader and a watcher thread, started by the constructor, that closes the
 * reader after about 5 seconds without use. Callers extend its life by updating lastAccess, and
 * the volatile fields let the watcher see those updates.
 */
package com.soldenor.lcpa.ap.backend.lucene;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;

public class LuceneIndexData {
	private volatile IndexReader reader;
	private volatile boolean readerCreated;
	private Thread thread;
	private volatile long lastAccess;

	public LuceneIndexData(IndexReader reader, boolean readerCreated, Thread thread, long lastAccess) {
		this.reader = reader;
		this.readerCreated = readerCreated;
		this.thread = thread;
		this.lastAccess = lastAccess;
		this.setThread(new Thread(new Runnable() {
			public void run() {
				try {
					// Checks at most a second apart, so with lastAccess at t the loop ends at the
					// first check at or after t + 5000 ms, between 5 and 6 s after t.
					while (System.currentTimeMillis() < LuceneIndexData.this.getLastAccess() + 5000) {
						Thread.currentThread();
						Thread.sleep(1000);

					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} finally {
					// An interrupt also ends here: the reader is closed, close errors are ignored,
					// and the reference is set to null so that the next lookup reopens it.
					LuceneIndexData.this.setReaderCreated(false);
					try {
						if (LuceneIndexData.this.getReader() != null) {
							LuceneIndexData.this.getReader().close();
						}
					} catch (IOException e) {

					}
					LuceneIndexData.this.setReader(null);
				}
			}
		}));
		this.getThread().start();

	}

	public IndexReader getReader() {
		return reader;
	}

	public void setReader(IndexReader reader) {
		this.reader = reader;
	}

	public boolean isReaderCreated() {
		return readerCreated;
	}

	public void setReaderCreated(boolean readerCreated) {
		this.readerCreated = readerCreated;
	}

	public Thread getThread() {
		return thread;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}

	public long getLastAccess() {
		return lastAccess;
	}

	public void setLastAccess(long lastAccess) {
		this.lastAccess = lastAccess;
	}

}
