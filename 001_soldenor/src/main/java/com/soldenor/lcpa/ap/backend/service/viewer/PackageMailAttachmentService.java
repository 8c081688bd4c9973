/*
 * Spring service for PackageMailAttachment that reuses GenericCRUDService except for filtered
 * listing. There it runs the inherited query inside a read-only transaction, then loads each
 * result's mail before returning, so callers can read the mail after the transaction ends.
 */
package com.soldenor.lcpa.ap.backend.service.viewer;

import com.soldenor.lcpa.ap.backend.common.EntityListPageResult;
import com.soldenor.lcpa.ap.backend.common.QueryPhase;
import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilter;
import com.soldenor.lcpa.model.entity.lcpa.PackageMailAttachment;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PackageMailAttachmentService extends GenericCRUDService<PackageMailAttachment> {

    @Override
    @Transactional(readOnly = true)
    public EntityListPageResult<PackageMailAttachment> getFiltered(
        TypedDataFilter dictionaryDataFilter, QueryPhase queryPhase) {
        EntityListPageResult<PackageMailAttachment> filtered = super.getFiltered(dictionaryDataFilter, queryPhase);

        // touch the lazy mail so it is loaded inside the transaction
        for (PackageMailAttachment mailAttachment : filtered.getList()) {
            // This assumes every attachment has a mail; a null mail throws NullPointerException
            // here.
            mailAttachment.getMail().getStatus();
        }
        return filtered;
    }


}
