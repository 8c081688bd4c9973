/*
 * Maintains database helpers for the archive: it creates a fixed set of ordering indexes on
 * ARCHIVE.DOCUMENT and ARCHIVE.MAIL when they are absent, and resets ID sequences so each restarts
 * just past the largest id in its table. createIndexes walks QUERIES, asks needsIndexCreation
 * about each index name and, for a missing index, runs the SQL that follows it through runQuery in
 * a separate transaction. restartSequences works on the main persistence unit, while
 * restartSequencesInfo uses the INFO unit with its own transaction manager; both run native ALTER
 * SEQUENCE statements.
 */
package com.soldenor.lcpa.ap.backend.service;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class DbIndexingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DbIndexingService.class);

    /**
     * Flat list of pairs: each even position holds an index name and the next odd position holds
     * the DDL that creates it. createIndexes depends on this strict alternation, so entries must
     * be added two at a time.
     */
    private static final String[] QUERIES = {
            "IDX_DOC_ID_D", "CREATE UNIQUE INDEX IDX_DOC_ID_D ON ARCHIVE.DOCUMENT(ID DESC);",
            "IDX_MAIL_ID_D", "CREATE UNIQUE INDEX IDX_MAIL_ID_D ON ARCHIVE.MAIL(ID DESC);",
            "IDX_DOCID_D", "CREATE UNIQUE INDEX IDX_DOCID_D ON ARCHIVE.DOCUMENT(DOCUMENT_ID DESC);",
            "IDX_DOCID_A", "CREATE UNIQUE INDEX IDX_DOCID_A ON ARCHIVE.DOCUMENT(DOCUMENT_ID);",
            "IDX_DOC_TITLE_D", "CREATE INDEX IDX_DOC_TITLE_D ON ARCHIVE.DOCUMENT(TITLE DESC);",
            "IDX_DOC_TITLE", "CREATE INDEX IDX_DOC_TITLE ON ARCHIVE.DOCUMENT(TITLE ASC);",
            "IDX_MAIL_SUBJECT_D", "CREATE INDEX IDX_MAIL_SUBJECT_D ON ARCHIVE.MAIL(SUBJECT DESC);",
            "IDX_MAIL_SUBJECT", "CREATE INDEX IDX_MAIL_SUBJECT ON ARCHIVE.MAIL(SUBJECT ASC);",
            "IDX_MAILSENTDATE", "CREATE INDEX IDX_MAILSENTDATE ON ARCHIVE.MAIL(SENTDATE ASC);",
            "IDX_MAILSENTDATE_D", "CREATE INDEX IDX_MAILSENTDATE_D ON ARCHIVE.MAIL(SENTDATE DESC);",
            "IDX_DOCNUMBER", "CREATE INDEX IDX_DOCNUMBER ON ARCHIVE.DOCUMENT(DOCUMENTNUMBER ASC);",
            "IDX_DOCNUMBER_D", "CREATE INDEX IDX_DOCNUMBER_D ON ARCHIVE.DOCUMENT(DOCUMENTNUMBER DESC);"};

    /**
     * Archive data unit, used by the index methods and restartSequences.
     */
    @PersistenceContext(unitName = "persistenceUnitAR")
    private EntityManager em;

    /**
     * INFO unit, used only by restartSequencesInfo.
     */
    @PersistenceContext(unitName = "persistenceUnitINFO")
    protected EntityManager entityManagerINFO;

    /**
     * Builds a fresh TransactionTemplate for each index created in createIndexes.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    @Transactional(rollbackFor= {Exception.class})
    public void runQuery (String queryString) {
        // Executes native SQL, here the DDL from QUERIES; flush pushes any pending changes in this
        // persistence context before the method returns.
        Query query = em.createNativeQuery(queryString);
        query.executeUpdate();
        em.flush();
    }

    @Transactional(rollbackFor= {Exception.class})
    public boolean needsIndexCreation (String indexName) {
        // Looks up the index catalog by name, with the name bound as a parameter rather than
        // concatenated into the SQL.
        Query query = em.createNativeQuery("select * from information_schema.indexes where index_name = ?");
        query.setParameter(1, indexName);
        List<?> list = query.getResultList();
        em.flush();
        // Anything other than exactly one matching row means create: zero rows return true, and so
        // do two or more.
        return list.size() != 1;
    }

    @Transactional
    public void createIndexes() {
        // Carries the decision from a name entry to the SQL entry directly after it.
        boolean create = false;
        for (int i = 0; i < QUERIES.length; i++) {
            String queryString = QUERIES[i];
            // Example: at i=0 the name IDX_DOC_ID_D is missing, so create becomes true, and at i=1
            // its CREATE statement runs and create resets. If the index exists, create stays false
            // and i=1 is skipped. An even i whose index exists reaches the else branch, but create
            // is false there, so nothing runs.
            if (i % 2 == 0 && needsIndexCreation(queryString)) {
                create = true;
            } else if (create) {
                try {
                    LOGGER.info("create db index: " + queryString);
                    // REQUIRES_NEW suspends the outer createIndexes transaction and gives each
                    // CREATE INDEX its own. A failed index is then caught and logged below while
                    // the loop goes on to the remaining pairs.
                    TransactionTemplate indexTx = new TransactionTemplate(transactionManager);
                    indexTx.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                    indexTx.execute(status -> {
                        // runQuery is called on this instance directly, not through the Spring
                        // proxy, so it runs in the transaction the template opened.
                        runQuery(queryString);
                        return null;
                    });
                } catch (Exception e) {
                    LOGGER.info("unable to create index: " + queryString + ", message: " + e.getMessage());
                }
                // Reset even after a failure, so the next pair starts with a fresh check.
                create = false;
            }
        }
    }

    @Transactional
    public void restartSequences () {
        // Each statement sets its sequence to restart at max(id)+1 of its table, e.g. a largest id
        // of 41 makes the next generated id 42. No statement depends on another.
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_CONFIDENTIAL_USER RESTART WITH (SELECT MAX(id)+1 FROM ARCHIVE.CONFIDENTIAL_USER)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_DOCTYPEPROJECTFIELD restart with (SELECT max(id)+1 from ARCHIVE.DOCTYPEPROJECTFIELD)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_DOCUMENT restart with (SELECT max(id)+1 from ARCHIVE.DOCUMENT)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_DOCUMENT_EVENT_LOG restart with (SELECT max(id)+1 from ARCHIVE.DOCUMENT_EVENT_LOG)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_FIELD_SPECIFICATION restart with (SELECT max(id)+1 from ARCHIVE.FIELD_SPECIFICATION)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_FIELD_TYPE restart with (SELECT max(id)+1 from ARCHIVE.FIELD_TYPE)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_FIELD_VALUE restart with (SELECT max(id)+1 from ARCHIVE.FIELD_VALUE)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_MAIL restart with (SELECT max(id)+1 from ARCHIVE.MAIL)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_MAIL_ATTACHMENT restart with (SELECT max(id)+1 from ARCHIVE.MAIL_ATTACHMENT)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_MAIL_PROJECT_DETAILS restart with (SELECT max(id)+1 from ARCHIVE.MAIL_PROJECT_DETAILS)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_MAIL_REGISTRATION_DETAILS restart with (SELECT max(id)+1 from ARCHIVE.MAIL_REGISTRATION_DETAILS)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_MAIL_THREAD restart with (SELECT max(id)+1 from ARCHIVE.MAIL_THREAD)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_MAIL_THREAD_ITEM restart with (SELECT max(id)+1 from ARCHIVE.MAIL_THREAD_ITEM)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_MAIL_USER restart with (SELECT max(id)+1 from ARCHIVE.MAIL_USER)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_MAIL_USER_INFO restart with (SELECT max(id)+1 from ARCHIVE.MAIL_USER_INFO)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_NOTE restart with (SELECT max(id)+1 from ARCHIVE.NOTE)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_OAUTH_DETAILS restart with (SELECT max(id)+1 from ARCHIVE.OAUTH_DETAILS)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_PROJECT_INFO restart with (SELECT max(id)+1 from ARCHIVE.PROJECT_INFO)").executeUpdate();
        getEntityManager().createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_REGISTERED_DOCUMENT_ATTACHMENT restart with (SELECT max(id)+1 from ARCHIVE.REGISTERED_DOCUMENT_ATTACHMENT)").executeUpdate();
    }


    /**
     * Names transactionManagerH2INFO so these statements run in the INFO unit's transaction rather
     * than under the default manager.
     */
    @Transactional(transactionManager = "transactionManagerH2INFO")
    public void restartSequencesInfo () {
        entityManagerINFO.createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_ARCHIVE_STATUS restart with (SELECT max(id)+1 from ARCHIVE.ARCHIVE_STATUS)").executeUpdate();
        entityManagerINFO.createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_RETRY_DATA restart with (SELECT max(id)+1 from ARCHIVE.RETRY_DATA)").executeUpdate();
        entityManagerINFO.createNativeQuery("ALTER SEQUENCE ARCHIVE.ID_SEQ_PROJECT_FOLDER_HISTORY restart with (SELECT max(id)+1 from ARCHIVE.PROJECT_FOLDER_HISTORY)").executeUpdate();
    }

    private EntityManager getEntityManager() {
        return em;
    }

}
