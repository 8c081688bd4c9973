package com.soldenor.lcpa.ap.backend.service.viewer;

import com.soldenor.lcpa.ap.backend.common.EntityListPageResult;
import com.soldenor.lcpa.ap.backend.common.QueryPhase;
import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilter;
import com.soldenor.lcpa.model.entity.lcpa.RegisteredDocumentAttachment;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * CRUD service for RegisteredDocumentAttachment. Only getFiltered is changed, so that each
 * attachment's mail status can be read after the transaction ends.
 */
@Service
public class RegisteredDocumentAttachmentService extends GenericCRUDService<RegisteredDocumentAttachment> {

    /**
     * Gets the filtered page of RegisteredDocumentAttachment objects, with each attachment's mail status loaded.
     *
     * @param dictionaryDataFilter filter
     */
    @Override
    @Transactional(readOnly = true)
    public EntityListPageResult<RegisteredDocumentAttachment> getFiltered(TypedDataFilter dictionaryDataFilter, QueryPhase queryPhase) {

        EntityListPageResult<RegisteredDocumentAttachment> filtered = super.getFiltered(dictionaryDataFilter, queryPhase);
        
        // Every attachment on the page must have a mail. One null mail throws NullPointerException
        // and fails the whole page.
        for (RegisteredDocumentAttachment docAttachment : filtered.getList()) {   
        	//load the mail status while the transaction is still open
        	docAttachment.getMail().getStatus();
        }

        return filtered;
    }


}
