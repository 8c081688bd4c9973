/*
 * JPA entity listener that passes post-persist and post-update events for Mail and Document
 * entities to one static IndexingClient. Until a client is set, events are silently dropped.
 */
package com.soldenor.lcpa.model.indexing;

import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.Mail;

import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;

public class IndexingListener {

    /**
     * Static so that every listener instance the persistence provider creates shares the same
     * client. It must be set before any events are passed on.
     */
    private static IndexingClient client;

    public static void setIndexingClinet(IndexingClient client) {
        IndexingListener.client = client;
    }

    /**
     * Although named setCreatedOn, it sets nothing and only passes the persisted entity on. The
     * two instanceof checks are independent, so an entity matching both types triggers both calls.
     */
    @PostPersist
    public void setCreatedOn(Object o) {
        if (client != null) {
            if (o instanceof Mail) {
                client.mailPersisted((Mail) o);
            }
            if (o instanceof Document) {
                client.documentPersisted((Document) o);
            }
        }
    }

    @PostUpdate
    public void setUpdatedOn(Object o) {
        if (client != null) {
            if (o instanceof Mail) {
                client.mailUpdated((Mail) o);
            }
            if (o instanceof Document) {
                client.documentUpdated((Document) o);
            }
        }
    }
}
