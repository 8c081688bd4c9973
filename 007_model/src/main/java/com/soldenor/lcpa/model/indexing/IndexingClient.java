/*
 * Callbacks for an indexer. It is told when a document or mail has been persisted or updated, and
 * it gets hooks to start and stop an indexing process.
 */
package com.soldenor.lcpa.model.indexing;

import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.Mail;

public interface IndexingClient {
    void documentUpdated(Document document);

    void documentPersisted(Document document);

    void mailUpdated(Mail mail);

    void mailPersisted(Mail mail);

    void indexingProcessStart();

    void indexingProcessStop();
}
