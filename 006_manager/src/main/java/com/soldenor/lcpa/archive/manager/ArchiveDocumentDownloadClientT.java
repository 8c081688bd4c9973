package com.soldenor.lcpa.archive.manager;

import com.soldenor.lcpa.archive.apiclient.ApiFileType;
import com.soldenor.lcpa.archive.exception.DownloadClientException;
import com.soldenor.lcpa.model.entity.lcpa.ConfidentialUser;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Database access for downloaded documents and their related entries
 */

@Component
@Lazy
@Scope("prototype") // a new instance each time one is requested from the container
public class ArchiveDocumentDownloadClientT {

    /**
     * Returns rows of documentId, filesAreDownloaded, filename, fileIsDownloaded and
     * numberOfMarkups in that order. Callers read each Object[] by position, so reordering the
     * SELECT shifts every index. Persistence failures are rethrown wrapped in
     * DownloadClientException.
     */
    @Transactional(readOnly = true)
    public List<Object[]> getDocumentsInDb(EntityManager em) throws DownloadClientException {
        try {
            List<Object[]> resultList = em.createQuery("SELECT p.documentId, p.filesAreDownloaded, p.filename, p.fileIsDownloaded, p.numberOfMarkups FROM Document p").getResultList();
            return resultList;
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    @Transactional(readOnly = true)
    public List<String> getRetryDocumentsInDb(EntityManager em) throws DownloadClientException {
        try {
            // Only retry rows whose objectType is 'doc' are returned.
            List<String> resultList = em.createQuery("SELECT p.objectId FROM RetryData p where p.objectType = 'doc'").getResultList();
            return resultList;
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    @Transactional
    public void persistDocument(EntityManager em, Document document) {

        try {
            // merge inserts or updates and returns a managed copy, which is discarded here. The
            // passed document stays detached.
            em.merge(document);
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Get the current document entry from the database by its document number
     *
     * @param em
     * @param docNo the document number
     * @return the database entry holding the metadata
     */
    @Transactional(readOnly = true)
    public Document getDocumentByDocNo(EntityManager em, String docNo) {

        Document document = null;

        try {
            TypedQuery<Document> typedQuery = em
                    .createQuery("SELECT c FROM Document c where c.documentNumber=:documentNumber AND c.current=:current", Document.class);
            typedQuery.setParameter("documentNumber", docNo);
            typedQuery.setParameter("current", Boolean.TRUE);
            // Null is returned both when no current entry exists and when more than one entry is
            // flagged current.
            if (typedQuery.getResultList().size() == 1) {
                document = typedQuery.getResultList().get(0);
            }
            return document;
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Get all retry data for documents in the database
     *
     * @param em
     * @return the object ids of the documents to retry
     * @throws DownloadClientException
     */
    @Transactional
    public List<String> getRetryDocsInDb(EntityManager em) throws DownloadClientException {

        try {
            List<String> resultList = em.createQuery("SELECT p.objectId FROM RetryData p where p.objectType = 'doc'").getResultList();
            return resultList;
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Get document entry from the database by its Id
     *
     * @param em
     * @param documentID the id for the document
     * @return the document, or null if there is not exactly one match
     */
    @Transactional(readOnly = true)
    public Document getDocument(EntityManager em, String documentID) {

        Document document = null;
        try {
            TypedQuery<Document> typedQuery = em
                    .createQuery("SELECT c FROM Document c where c.documentId=:documentId", Document.class);
            typedQuery.setParameter("documentId", documentID);
            if (typedQuery.getResultList().size() == 1) {
                document = typedQuery.getResultList().get(0);
            }
            return document;
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Get confuser entry from the database by its id
     *
     * @param em
     * @param userID
     * @return the confidential user, or null if there is not exactly one match
     */
    @Transactional(readOnly = true)
    public ConfidentialUser getDocConfUser(EntityManager em, Long userID) {

        ConfidentialUser confidentialUser = null;
        try {
            TypedQuery<ConfidentialUser> typedQuery = em
                    .createQuery("SELECT c FROM ConfidentialUser c where c.userId=:userId", ConfidentialUser.class);
            typedQuery.setParameter("userId", userID);
            if (typedQuery.getResultList().size() == 1) {
                confidentialUser = typedQuery.getResultList().get(0);
            }
            return confidentialUser;
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Reads up to 128 KiB of the data currently available on the input stream
     *
     * @param fis
     * @return the bytes read
     * @throws IOException
     */
    private byte[] preFetch(InputStream fis) throws IOException {

        // available() is only an estimate of what can be read without blocking. A result of 0
        // gives an empty array even if the stream is not at its end.
        int bLen = fis.available();
        if (bLen == 0) {
            return new byte[0];
        }
        // Caps a single read at 131072 bytes.
        if (bLen > 128 * 1024) {
            bLen = 128 * 1024;
        }
        byte buf[] = new byte[bLen];
        int rLen = fis.read(buf);
        // read may return fewer bytes than requested, so the array is trimmed to the count
        // actually read. For example, available 200000 gives a 131072-byte buffer; a read of
        // 100000 then returns a 100000-byte array.
        if (rLen != buf.length) {
            byte b[] = new byte[rLen];
            System.arraycopy(buf, 0, b, 0, rLen);
            buf = b;
        }
        return buf;
    }

    /**
     * Updates documents to contain details regarding the location of the download on local disk for future reference.
     * It also updates the flag for files downloaded
     *
     * @param em            EntityManager to persists
     * @param fileType      FileType
     * @param document      the document metadata
     * @param documentPath  the path for the files.
     * @param archiveBaseDir the base path for the module to store the downloaded file
     * @throws java.io.IOException
     */
    @Transactional
    public void updateDocumentWithFileInfo(
            EntityManager em,
            ApiFileType fileType,
            Document document,
            Path documentPath,
            String archiveBaseDir
    ) throws IOException {

        if (fileType.equals(ApiFileType.DOCUMENT)) {
            // Stores the path relative to the base dir by dropping the base plus one separator.
            // For example, base "/data/archive" and path "/data/archive/p1/doc.pdf" give
            // "p1/doc.pdf". Paths.get drops a trailing separator from the base, so the +1 still
            // skips exactly one. documentPath must lie under archiveBaseDir.
            document.setLocalDocumentFilePath(
                    documentPath.toString().substring(Paths.get(archiveBaseDir).toString().length() + 1)
            );
            document.setFileIsDownloaded(true);
            // The bulk UPDATE goes straight to the database and bypasses the persistence context.
            // The entity fields are set above so the in-memory object matches the row.
            em.createQuery("UPDATE Document SET localDocumentFilePath=:localDocumentFilePath, fileIsDownloaded=true WHERE id=:id").
                    setParameter("localDocumentFilePath", documentPath.toString().substring(Paths.get(archiveBaseDir).toString().length() + 1)).
                    setParameter("id", document.getId()).
                    executeUpdate();
        } else {
            // Any type other than DOCUMENT is treated as the markup file.
            document.setLocalMarkupFilePath(
                    documentPath.toString().substring(Paths.get(archiveBaseDir).toString().length() + 1)
            );
            document.setMarkupFileIsDownloaded(true);
            em.createQuery("UPDATE Document SET localMarkupFilePath=:localMarkupFilePath, markupFileIsDownloaded=true WHERE id=:id").
                    setParameter("localMarkupFilePath", documentPath.toString().substring(Paths.get(archiveBaseDir).toString().length() + 1)).
                    setParameter("id", document.getId()).
                    executeUpdate();
        }

        // This method only ever sets filesAreDownloaded to true, never back to false. A document
        // with no markups is complete once its main file is stored.
        if (document.getLocalDocumentFilePath() != null && document.getNumberOfMarkups() == 0) {
            document.setFilesAreDownloaded(true);
        }
        // A single markup path covers all markups, so having both paths means complete regardless
        // of the markup count.
        if (document.getLocalDocumentFilePath() != null && document.getLocalMarkupFilePath() != null) {
            document.setFilesAreDownloaded(true);
        }
        if (document.getFilename() == null || document.getFilename().isEmpty()) {
            // no file to download
            document.setFilesAreDownloaded(true);
        }
        // Writes the flag on every call, even when it is unchanged.
        em.createQuery("UPDATE Document SET filesAreDownloaded=:filesAreDownloaded WHERE id=:id").
                setParameter("id", document.getId()).
                setParameter("filesAreDownloaded", document.getFilesAreDownloaded()).
                executeUpdate();
    }

    /**
     * persists the confidential user entry for the first time
     *
     * @param em   EntityManager to persists
     * @param conf configured confidential user object
     */
    @Transactional
    public void persistConfUser(EntityManager em, ConfidentialUser conf) {

        // Persists only when the lookup by userId does not return exactly one existing entry.
        if (getDocConfUser(em, conf.getUserId()) == null) {
            try {
                em.persist(conf);
            } catch (RuntimeException e) {
                throw new DownloadClientException(e);
            }
        }
    }


    /**
     * Get all registered document attachments in the database that are not yet linked to a document
     *
     * @param em EntityManager to use for DB Access
     * @return rows of id, documentId and registeredAs
     * @throws DownloadClientException
     */
    @Transactional(readOnly = true)
    public List<Object[]> getRegisteredDocumentAttachmentIdsInDb(EntityManager em) {
        try {
            // Only attachments not yet linked to a document are returned, as rows of id,
            // documentId and registeredAs.
            List<Object[]> resultList = em.createQuery("SELECT p.id, p.documentId, p.registeredAs FROM RegisteredDocumentAttachment p where p.document IS NULL").getResultList();
            return resultList;
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Get document entry from the database by its document id, falling back to the registered-as value
     *
     * @param em
     * @param docno the document id
     * @param registeredAs the id the document was registered as
     * @return the database entry holding the metadata
     */
    @Transactional(readOnly = true)
    public Document findDocumentByValues(EntityManager em, String docno, String registeredAs) {

        Document document = null;

        try {
            TypedQuery<Document> typedQuery = em
                    .createQuery("SELECT c FROM Document c where c.documentId=:documentId", Document.class);
            typedQuery.setParameter("documentId", docno);
            // Each step needs exactly one match. The fallback also compares registeredAs against
            // documentId, not against a separate column.
            if (typedQuery.getResultList().size() == 1) {
                return typedQuery.getResultList().get(0);
            }
            typedQuery = em
                    .createQuery("SELECT c FROM Document c where c.documentId=:registeredas", Document.class);
            typedQuery.setParameter("registeredas", registeredAs);
            if (typedQuery.getResultList().size() == 1) {
                document = typedQuery.getResultList().get(0);
            }
            return document;
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Updates Registered Documents with Document object
     *
     * @param em       EntityManager to persists
     * @param id       id of the RegisteredDocumentAttachment
     * @param document Document object
     */
    @Transactional
    public void updateRegisteredDocumentAttachment(EntityManager em, Long id, Document document) {
        // Bulk update; RegisteredDocumentAttachment entities already loaded in this persistence
        // context are not refreshed.
        em.createQuery("UPDATE RegisteredDocumentAttachment SET document=:document WHERE id=:id").
                setParameter("id", id).
                setParameter("document", document).
                executeUpdate();
    }

    @Transactional(readOnly = true)
    public FieldType getFieldTypeIdentifier(EntityManager em, String identifier) {
        FieldType fieldType = null;
        try {


            TypedQuery<FieldType> typedQuery = em
                    .createQuery("SELECT c FROM FieldType c where c.identifier=:identifier and c.fieldTypeClass=\'PROJECTFIELD_TYPE\'", FieldType.class);
            // The caller passes the bare identifier, and the prefix is added here, so "X" is
            // looked up as "PROJECTFIELD_TYPE_X".
            typedQuery.setParameter("identifier", "PROJECTFIELD_TYPE_"+identifier);
            // With several matches the first row is returned. There is no ORDER BY, so which row
            // that is depends on the database.
            if (typedQuery.getResultList().size() >= 1) {
                fieldType = typedQuery.getResultList().get(0);
            }
            return fieldType;
        }
        catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }
}
