/*
 * Loads single archive entities by numeric id, with one @Transactional method per entity type;
 * each runs a JPQL query on the AR entity manager and returns the single match. Four of the types
 * are detached before they are returned and three are not. This matters to callers that modify the
 * result, because the persistence context no longer tracks changes to a detached entity.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.common.service.EntityManagerHelper;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.MailAttachment;
import com.soldenor.lcpa.model.entity.lcpa.MailProjectDetails;
import com.soldenor.lcpa.model.entity.lcpa.MailRegistrationDetails;
import com.soldenor.lcpa.model.entity.lcpa.MailUser;
import com.soldenor.lcpa.model.entity.lcpa.MailUserInfo;
import com.soldenor.lcpa.model.entity.lcpa.RegisteredDocumentAttachment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ArchiveRandomDataServiceT {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveRandomDataServiceT.class);


    @Autowired
    EntityManagerHelper entityManagerHelper;

    /**
     * getSingleResult throws NoResultException when no row has this id instead of returning null,
     * so a missing id reaches the caller as an exception.
     */
    @Transactional
    public MailRegistrationDetails getMailRegistrationDetailsById(int id) {
        MailRegistrationDetails user = entityManagerHelper.getEntityManagerAR()
                .createQuery("SELECT c FROM MailRegistrationDetails c WHERE c.id = :userId", MailRegistrationDetails.class)
                .setParameter("userId", id).getSingleResult();
        if (user != null) {
            // Detached so the caller gets an entity that the persistence context no longer tracks.
            entityManagerHelper.getEntityManagerAR().detach(user);
        }
        return user;
    }
    @Transactional
    public MailProjectDetails getMailProjectDetailsById(int id) {
        MailProjectDetails user = entityManagerHelper.getEntityManagerAR()
                .createQuery("SELECT c FROM MailProjectDetails c WHERE c.id = :userId", MailProjectDetails.class)
                .setParameter("userId", id).getSingleResult();
        if (user != null) {
            entityManagerHelper.getEntityManagerAR().detach(user);
        }
        return user;
    }
    @Transactional
    public MailUser getMailUserById(int id) {
        MailUser user = entityManagerHelper.getEntityManagerAR()
                .createQuery("SELECT c FROM MailUser c WHERE c.id = :userId", MailUser.class)
                .setParameter("userId", id).getSingleResult();
        if (user != null) {
            entityManagerHelper.getEntityManagerAR().detach(user);
        }
        return user;
    }
    @Transactional
    public MailUserInfo getMailUserInfoById(int id) {
        // Returned without detach, so unlike the lookups above, this entity stays in the
        // persistence context that loaded it.
        return entityManagerHelper.getEntityManagerAR()
                .createQuery("SELECT c FROM MailUserInfo c WHERE c.id = :userId", MailUserInfo.class)
                .setParameter("userId", id).getSingleResult();
    }

    @Transactional
    public MailAttachment getMailAttachmentById(int id) {
        return entityManagerHelper.getEntityManagerAR()
                .createQuery("SELECT c FROM MailAttachment c WHERE c.id = :userId", MailAttachment.class)
                .setParameter("userId", id).getSingleResult();
    }

    @Transactional
    public RegisteredDocumentAttachment getRegisteredDocumentAttachmentById(int id) {
        RegisteredDocumentAttachment user = entityManagerHelper.getEntityManagerAR()
                .createQuery("SELECT c FROM RegisteredDocumentAttachment c WHERE c.id = :userId", RegisteredDocumentAttachment.class)
                .setParameter("userId", id).getSingleResult();
        if (user != null) {
            // Detaching matters here: the random data service clears this entity's id and sets its
            // mail, and on a detached entity those edits are not synchronized back to the row it
            // was read from.
            entityManagerHelper.getEntityManagerAR().detach(user);
        }
        return user;
    }

    @Transactional
    public LocalFileAttachment getLocalFileAttachmentById(int id) {
        // Also returned still attached, like MailUserInfo and MailAttachment.
        return entityManagerHelper.getEntityManagerAR()
                .createQuery("SELECT c FROM LocalFileAttachment c WHERE c.id = :userId", LocalFileAttachment.class)
                .setParameter("userId", id).getSingleResult();
    }

}
