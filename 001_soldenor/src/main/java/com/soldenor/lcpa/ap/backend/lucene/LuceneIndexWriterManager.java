/*
 * Lazily opens one Lucene IndexWriter on a file-system directory and hands the same writer to
 * every caller until closeIndexWriter runs. getDocumentWriter opens the writer on first use at the
 * path given to setLucenePath, retrying on failure, and later calls return that writer.
 * closeIndexWriter commits and closes it, then clears the state so the next getDocumentWriter
 * opens a fresh one. Both methods are synchronized on the instance, so a slow open blocks a close
 * and the reverse. The prototype scope gives each injection point its own instance, and so its own
 * writer and path.
 */
package com.soldenor.lcpa.ap.backend.lucene;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.custom.CustomAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")

public class LuceneIndexWriterManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(LuceneIndexWriterManager.class);

    /**
     * Shared by getDocumentWriter and closeIndexWriter; null until the first successful open and
     * null again after a close.
     */
    private IndexWriter writer = null;
    /**
     * True once an open has succeeded; false after a failed open or a close, which makes the next
     * getDocumentWriter build a new writer.
     */
    private boolean writerCreated = false;
    private Path lucenePath;
    private Thread thread = null;
    private long lastAccess = 0;



    public Path getLucenePath() {
        return lucenePath;
    }

    public void setLucenePath(final Path lucenePath) {
        this.lucenePath = lucenePath;
    }

    /**
     * Builds a new analyzer on each call that splits on whitespace and then lowercases, with no
     * punctuation handling, so "Mail-No 12," yields the tokens "mail-no" and "12,". Returns null
     * if the builder throws.
     */
    public Analyzer getAnalyzer() {
        Analyzer analyzer = null;
        try {
            analyzer = CustomAnalyzer.builder().withTokenizer("whitespace").addTokenFilter("lowercase").build();
        } catch (IOException e) {
            LOGGER.error("unable to create analyzer!", e);
        }
        return analyzer;
    }

    /**
     * The directory under the current writer; it is closed together with the writer and replaced
     * on every open attempt.
     */
    private Directory dir = null;

    public synchronized IndexWriter getDocumentWriter() {

        // A writer that Lucene has closed on its own, for instance after a fatal error, is dropped
        // here so the block below opens a new one instead of returning a dead writer.
        if (writerCreated && writer != null && !writer.isOpen()) {
            try {
                writer.close();
                LOGGER.info("found closed lucene index writer, closed now. "+Thread.currentThread());
            } catch (IOException e) {
                LOGGER.warn("Unable to close writer");
            }
            writer = null;
            writerCreated = false;
        }
        lastAccess = System.currentTimeMillis();
        if (writerCreated && writer == null) {
            int i = 10;
            while (writer == null && i-- < 10) {
                try {
                    Thread.currentThread().sleep(1000);
                } catch (InterruptedException e) {
                    LOGGER.error("Error while sleeping", e);
                    Thread.currentThread().interrupt();  
                }
            }
        }
        if (!writerCreated) {
            // Set before the attempts; reset below if all attempts fail and writer is still
            // null.
            writerCreated = true;
            // A flush of buffered documents happens after every ten, and commit-on-close makes
            // close persist any pending changes.
            IndexWriterConfig iwc = new IndexWriterConfig(getAnalyzer());
            iwc.setMaxBufferedDocs(10);
            iwc.setCommitOnClose(true);
            int retry = 0;
            // retry is 0 to 19 before the increment, giving at most 20 attempts with a one-second
            // pause after each failure, so a path that stays unusable holds this monitor for about
            // 20 seconds.
            while (retry++ < 20) {
                try {
                    // Missing parent folders are created on demand, so an empty destination folder
                    // works on the first call.
                    if(!lucenePath.toFile().exists())
                        Files.createDirectories(lucenePath);
                    dir = FSDirectory.open(lucenePath);

                    writer = new IndexWriter(dir, iwc);
                    break;
                } catch (Exception e) {
                    LOGGER.warn("unable to create index writer, run: " + retry, e);
                    // A failed constructor can leave the directory open, so it is closed here; a
                    // new config is built because Lucene lets an IndexWriterConfig belong to only
                    // one writer.
                    IOUtils.closeWhileHandlingException(dir);
                    dir = null;
                    iwc = new IndexWriterConfig(getAnalyzer());
                    iwc.setMaxBufferedDocs(10);
                    iwc.setCommitOnClose(true);
                    try {
                        Thread.currentThread().sleep(1000);
                    } catch (InterruptedException e2) {
                        Thread.currentThread().interrupt();  
                        LOGGER.warn("unable to cool-down closed index writer", e2);
                    }
                }
            }
            // After 20 failures writer is still null, so the flag is cleared and null is returned;
            // the next call starts the attempts over.
            writerCreated = writer != null;
            LOGGER.info("lucene index writer created: " + lucenePath+" "+Thread.currentThread());
            iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        }
        return writer;
    }

    public void openIndexWriter(){
        getDocumentWriter();
    }

    /**
     * The flag is cleared first, so after this returns getDocumentWriter opens a new writer even
     * if closing fails below.
     */
    public synchronized void closeIndexWriter(){
        writerCreated = false;
        
        try {
            LOGGER.info("closing lucene index writer for "+lucenePath+" "+Thread.currentThread());
            if (writer != null) {
                LOGGER.info("closing lucene index writer for "+lucenePath+" flush, close and sync...");
                
                
                // Flush and commit make all buffered updates durable before close, and syncing the
                // directory metadata writes the new file entries to storage.
                writer.flush();
                writer.commit();
                writer.close();
                dir.syncMetaData();
                dir.close();
            }
        } catch (IOException e) {
            LOGGER.error("unable to close lucene index writer: "+lucenePath+" "+Thread.currentThread());
            // On failure the writer and the directory are both closed quietly, and writer is still
            // set to null below.
            IOUtils.closeWhileHandlingException(writer, dir);
        }
        writer = null;
    }
}
