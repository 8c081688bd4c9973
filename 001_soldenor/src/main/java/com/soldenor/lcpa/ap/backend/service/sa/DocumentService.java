/*
 * Runs read-only JPA queries for documents, field types and local file attachments, through the
 * entity manager inherited from GenericCRUDService. Each method runs in its own read-only
 * transaction.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Contains LCPA Document specific services
 *
 */
@Service
public class DocumentService extends GenericCRUDService<Document> {

    /**
     * A JPQL COUNT returns a Long, hence the cast.
     */
    @Transactional(readOnly = true)
    public long getDocCount() {
        return (Long) getEntityManager().createQuery("SELECT COUNT(c.id) FROM Document c").getSingleResult();
    }

    /**
     * Fetches the documents by documentNumber, queried in desc order of versionNumber
     *
     * @param  docNo docno
     * @return documents
     */
    @Transactional(readOnly = true)
    public Set<Document> getByDocumentNumber(final String docNo) {
        // Collecting into a HashSet discards the descending versionNumber order that the query
        // produces.
        return new HashSet<>(getEntityManager()
                .createQuery("SELECT p FROM Document p " +
                        "WHERE p.documentNumber = :docNo " +
                        " ORDER BY p.versionNumber DESC", Document.class)
                .setParameter("docNo", docNo)
                .getResultList());
    }

    @Transactional(readOnly = true)
    public Set<FieldType> getDocModifiedFields() {
        final Set<FieldType> result = new HashSet<>();
        // Selects field types whose identifier contains the DOC_LABEL name and strips its first
        // occurrence. replaceFirst treats that name as a regular expression. The stripped
        // identifier is written onto the returned entities themselves.
        getEntityManager().createQuery("SELECT c FROM FieldType c WHERE identifier LIKE '%"+ FieldTypeClass.DOC_LABEL.getName()+"%' " , FieldType.class)
                .getResultList().forEach(v->{
            v.setIdentifier(v.getIdentifier().replaceFirst(FieldTypeClass.DOC_LABEL.getName(), ""));
            result.add(v);
        });
        return result;

    }

    @Transactional(readOnly = true)
    public Set<FieldType> getDocProjectFields() {
        final Set<FieldType> result = new HashSet<>();
        getEntityManager().createQuery("SELECT c FROM FieldType c where fieldTypeClass LIKE '%"+FieldTypeClass.PROJECTFIELD_TYPE.getName()+"%' " , FieldType.class)
                .getResultList().forEach(v-> result.add(v));
        return result;

    }

    @Transactional(readOnly = true)
    public Document getByIdWithConfidential(Long id) {
        Document document = getEntityManager().find(Document.class, id);
        if (document != null && document.getConfidentialUserAccessList()!= null) {
            // Calling size() inside the transaction loads the access list, so callers can read it
            // after the transaction ends.
            document.getConfidentialUserAccessList().size();
        }
        return document;
    }

    /**
     * getResultList with findFirst avoids the NoResultException that getSingleResult throws when
     * no row exists.
     */
    @Transactional(readOnly = true)
    public LocalFileAttachment getLocalAttachment(final Long id) {
        // null when no attachment has this id
        return getEntityManager().createQuery("SELECT p "
                + "FROM LocalFileAttachment p "
                + "WHERE p.id = :id", LocalFileAttachment.class)
                .setParameter("id", id)
                .getResultList().stream().findFirst().orElse(null);
    }
}
