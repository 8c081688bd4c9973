/*
 * Forwards persistence events for documents and mails to the Lucene indexes, and brackets a bulk
 * run by opening and closing both writers. Each add or update runs synchronously on the caller's
 * thread. Its wall-clock time in milliseconds is added to a static counter shared by all
 * instances. An IOException is logged and swallowed, so the caller's operation goes on and the
 * failed call adds no time. indexingProcessStart must run first so both writers point at the
 * service's mail and document paths.
 */
package com.soldenor.lcpa.ap.backend.lucene;

import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.indexing.IndexingClient;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LuceneIndexingClient implements IndexingClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(LuceneIndexingClient.class);
    /**
     * Milliseconds spent in successful index calls since class load, read through getTOTAL_TIME;
     * nothing here resets it.
     */
    private static AtomicLong TOTAL_TIME = new AtomicLong();

    @Autowired
    private MailIndex mailIndex;

    @Autowired
    private DocumentIndex documentIndex;

    @Autowired
    private LuceneIndexingService luceneIndexingService;

    @Override
    public void documentUpdated(Document document) {
        try {
            long start = System.currentTimeMillis();
            documentIndex.updateDocument(document);
            TOTAL_TIME.addAndGet(System.currentTimeMillis() - start);
        } catch (IOException e) {
            LOGGER.error("unable to update document in lucene index", e);
        }
    }

    @Override
    public void documentPersisted(Document doc) {
        try {
            long start = System.currentTimeMillis();
            documentIndex.addDocument(doc);
            TOTAL_TIME.addAndGet(System.currentTimeMillis() - start);
        } catch (IOException e) {
            LOGGER.error("unable to add document to lucene index", e);
        }
    }

    /**
     * An update takes the same path as an insert, because addMail replaces any indexed entry whose
     * id term matches the mail's id.
     */
    @Override
    public void mailUpdated(Mail mail) {
        try {
            long start = System.currentTimeMillis();
            mailIndex.addMail(mail);
            TOTAL_TIME.addAndGet(System.currentTimeMillis() - start);
        } catch (IOException e) {
            LOGGER.error("unable to add document to lucene index", e);
        }
    }

    @Override
    public void mailPersisted(Mail mail) {
        try {
            long start = System.currentTimeMillis();
            mailIndex.addMail(mail);
            TOTAL_TIME.addAndGet(System.currentTimeMillis() - start);
        } catch (IOException e) {
            LOGGER.error("unable to add document to lucene index", e);
        }
    }

    public static AtomicLong getTOTAL_TIME() {
        return TOTAL_TIME;
    }

    @Override
    public void indexingProcessStart() {
        // Each index receives its folder under the configured destination folder and opens its
        // writer there.
        documentIndex.indexingProcessStart(luceneIndexingService.getDocumentLucenePath());
        mailIndex.indexingProcessStart(luceneIndexingService.getMailLucenePath());
    }

    @Override
    public void indexingProcessStop() {
        // Mail is closed before documents, and each close commits pending changes. The one-second
        // pause that follows ends early on interruption, and the interrupt flag is restored.
        mailIndex.indexingProcessStop();
        documentIndex.indexingProcessStop();
        try {
            Thread.currentThread().sleep(1000);
        } catch (InterruptedException e) {
            LOGGER.error("Error while sleeping after closing lucene indexes", e);
            Thread.currentThread().interrupt();
        }
    }

}
