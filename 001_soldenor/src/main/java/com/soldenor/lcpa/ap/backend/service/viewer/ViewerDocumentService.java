/*
 * Serves read-side document queries on top of GenericCRUDService. Lookup by document number
 * delegates to DocumentRepository. The other methods run JPQL through the inherited entity manager
 * inside read-only transactions, and getByIdWithConfidential loads its collections before
 * returning so that callers can use them afterwards.
 */
package com.soldenor.lcpa.ap.backend.service.viewer;

import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.dto.DocumentMultiValueFieldsDto;
import com.soldenor.lcpa.ap.backend.repositories.DocumentRepository;
import com.soldenor.lcpa.ap.backend.service.sa.DocumentService;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ViewerDocumentService extends GenericCRUDService<Document> {

    @Autowired
    DocumentRepository documentRepository;

    @Autowired
    DocumentService documentService;

    public Set<Document> getByDocumentNumber(String docNo){
        return documentRepository.getByDocumentNumber(docNo);
    }

    /**
     * Calling size() on each collection loads it before the read-only transaction closes, so
     * callers can read them afterwards. An unknown id returns null.
     */
    @Transactional(readOnly = true)
    public Document getByIdWithConfidential(Long id) {
        final Document document = getEntityManager().find(Document.class, id);
        if (document == null) {
            return null;
        }
        if (document.getConfidentialUserAccessList() != null) {
            document.getConfidentialUserAccessList().size();
        }

        if (document.getContractNumber() != null) {
            document.getContractNumber().size();
        }

        if (document.getPackageNumber() != null) {
            document.getPackageNumber().size(); }

        return document;
    }

    @Transactional(readOnly = true)
    public List<FieldType> getProjectFields() {
        // Matches by substring: LIKE '%name%' keeps every field type whose fieldTypeClass contains
        // the PROJECTFIELD_TYPE name anywhere, not only exact matches.
        return getEntityManager().createQuery("SELECT c FROM FieldType c WHERE fieldTypeClass LIKE '%" +
                FieldTypeClass.PROJECTFIELD_TYPE.getName() + "%'", FieldType.class).getResultList();
    }

    @Transactional(readOnly = true)
    public DocumentMultiValueFieldsDto getMultiValueFields() {
        final DocumentMultiValueFieldsDto multiValueFieldsDto = new DocumentMultiValueFieldsDto();
        // Joining the element collection means documents with an empty list contribute nothing,
        // and DISTINCT keeps one entry per value across all documents. Two documents that both
        // list C-1 yield a single C-1. Package numbers are gathered separately into their own
        // list.
        multiValueFieldsDto.setContractNumber(getEntityManager().createQuery("SELECT DISTINCT p from Document c join c.contractNumber p", String.class).getResultList());
        multiValueFieldsDto.setPackageNumber(getEntityManager().createQuery("SELECT DISTINCT p from Document c join c.packageNumber p", String.class).getResultList());
        return multiValueFieldsDto;
    }
}
