/*
 * JPA data-access helper for the mail archive download, where every method works through the
 * EntityManager the caller passes in and this bean keeps no state of its own. Readers return raw
 * id/flag rows or single entities, and most wrap any RuntimeException in DownloadClientException.
 * persistMail calls the lookup methods first, replacing a mail's project details, registration
 * details and user infos with stored matches so that merge links to existing rows. The bulk-update
 * methods near the end rewrite foreign keys and download flags directly in the database, and
 * checkAndUpdateFileAttachmentsDownloaded keeps a mail's filesAreDownloaded flag in step with its
 * local attachments.
 */
package com.soldenor.lcpa.archive.manager;

import com.soldenor.lcpa.archive.exception.DownloadClientException;
import com.soldenor.lcpa.model.entity.info.ArchiveStatus;
import com.soldenor.lcpa.model.entity.info.RetryData;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailProjectDetails;
import com.soldenor.lcpa.model.entity.lcpa.MailRegistrationDetails;
import com.soldenor.lcpa.model.entity.lcpa.MailThread;
import com.soldenor.lcpa.model.entity.lcpa.MailUser;
import com.soldenor.lcpa.model.entity.lcpa.MailUserInfo;
import com.soldenor.lcpa.model.entity.lcpa.RegisteredDocumentAttachment;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Created only when first requested, with a new instance for each injection or lookup; it has no
 * fields, so nothing is shared between calls except the EntityManager argument.
 */
@Lazy
@Component
@Scope("prototype")
public class ArchiveMailDownloadClientT {

    
    /**
     * Each row is an Object[] holding mailId at index 0 and filesAreDownloaded at index 1; the
     * query is untyped, so callers cast the elements, and an empty table yields an empty list.
     */
    @Transactional(readOnly=true)
    public List<Object[]> getMailsInDb(EntityManager em) {
        try {
            return em.createQuery("SELECT p.mailId, p.filesAreDownloaded FROM Mail p")
                    .getResultList();
        } catch (RuntimeException e) {
            // Wrapping gives callers a single exception type for every persistence failure in
            // query creation or execution.
            throw new DownloadClientException(e);
        }
    }

    
    /**
     * Selects retry records whose objectType is the literal 'mail'; unlike the neighbouring
     * readers it is not marked read-only.
     */
    @Transactional
    public List<RetryData> getRetryMailsInDb(EntityManager em) throws DownloadClientException {
        try {
            List<RetryData> resultList =
                    em.createQuery("SELECT p FROM RetryData p where p.objectType = 'mail'")
                    .getResultList();
            return resultList;
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Rows hold attachmentId at index 0 and downloaded at index 1.
     */
    @Transactional(readOnly=true)
    public List<Object[]> getLocalAttachmentsInDb(EntityManager em) {
        try {
            return em.createQuery("SELECT p.attachmentId, p.downloaded FROM LocalFileAttachment p")
                    .getResultList();
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * A Document matches when its documentId equals either the attachment's documentId or its
     * registeredAs value.
     */
    @Transactional(readOnly=true)
    public Document findDocument(final EntityManager em, final RegisteredDocumentAttachment docAttachment) {
        Document result = null;
        try {
            TypedQuery<Document> query =
                    em.createQuery("SELECT c FROM Document c where c.documentId=:documentId OR c.documentId=:registeredas",
                            Document.class);
            query.setParameter("documentId", docAttachment.getDocumentId());
            query.setParameter("registeredas", docAttachment.getRegisteredAs());

            // Zero matches and two or more both give null, for example when documentId finds one
            // document and registeredAs finds another; the query runs twice, once for the size and
            // once for the element.
            if (query.getResultList().size() == 1) {
                result = query.getResultList().get(0);
            }
            return result;
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Returns the mail only when exactly one row has this mailId, otherwise null.
     */
    @Transactional(readOnly=true)
    public Mail getMail(final EntityManager em, final String mailID) {
        Mail result = null;
        try {
            TypedQuery<Mail> query =
                    em.createQuery("SELECT c FROM Mail c where c.mailId=:mailId",
                            Mail.class);
            query.setParameter("mailId", mailID);
            if (query.getResultList().size() == 1) {
                result = query.getResultList().get(0);
            }
            return result;
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }
    
    /**
     * merge copies the given mail's state into a managed instance and returns that instance, which
     * is discarded here, so the passed object does not itself become managed.
     */
    @Transactional
    public void mergeMail(EntityManager em,Mail mail) {
        
        try {
            
            em.merge(mail);


        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Each related entity is swapped for a stored equivalent only when its lookup finds one;
     * anything without a match is left as passed in and is saved by the final merge.
     */
    @Transactional
    public void persistMail(final EntityManager em, final Mail mail) {
        
        
        if (mail.getProjectDetails() != null) {
            MailProjectDetails projectDetails = mail.getProjectDetails();
            
            MailProjectDetails projectDetailsInDb = getMailProjectDetails(em, projectDetails);
            if (projectDetailsInDb != null) {
                mail.setProjectDetails(projectDetailsInDb);
            }
        }
        
        if (mail.getMailRegistrationDetails() != null) {
            MailRegistrationDetails registrationDetails = mail.getMailRegistrationDetails();
            
            MailRegistrationDetails registrationDetailsInDb = getMailRegistrationDetails(em, registrationDetails);
            if(registrationDetailsInDb != null){
                mail.setMailRegistrationDetails(registrationDetailsInDb);
            }
        }
        
        if (mail.getMailRecipients() != null && !mail.getMailRecipients().isEmpty()) {
            
            for (MailUser user : mail.getMailRecipients()) {
                
                // Clearing the id makes merge treat each recipient as a new MailUser instead of
                // updating a row with that id; only its MailUserInfo is replaced by a stored
                // match.
                user.setId(null);
                MailUserInfo mailUserInfoDb = getMailUserInfo(em, user.getMailUserInfo());
                if (mailUserInfoDb != null) {
                    user.setMailUserInfo(mailUserInfoDb);
                }
                
            }
        }
        
        if (mail.getFromUserDetails() != null) {
            MailUserInfo mailUserInfoDb = getMailUserInfo(em, mail.getFromUserDetails());
            if (mailUserInfoDb != null) {
                mail.setFromUserDetails(mailUserInfoDb);
            }
        }
        
        try {
            mergeMail(em, mail);
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }


    /**
     * Merges the thread as given, without resolving related entities first as persistMail does.
     */
    @Transactional
    public void persistMailThread(final EntityManager em, final MailThread mailThread) {
        try {
            em.merge(mailThread);
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }
    
    /**
     * Unlike the exact-one readers, several field types sharing the identifier still give a
     * result: the first row returned.
     */
    @Transactional(readOnly=true)
    public FieldType getFieldTypeIdentifier(final EntityManager em, final String identifier) {
        FieldType result = null;
        try {
            TypedQuery<FieldType> query =
                    em.createQuery("SELECT c FROM FieldType c where c.identifier=:identifier",
                            FieldType.class);
            query.setParameter("identifier", identifier);

            if (query.getResultList().size() >= 1) {
                result = query.getResultList().get(0);
            }
            return result;
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }
    
    /**
     * Runs under the transactionManagerH2INFO transaction manager, so em must belong to that
     * persistence unit; the logo path is set on every ArchiveStatus of the project.
     */
    @Transactional(transactionManager = "transactionManagerH2INFO")
    public void updateProjectLogo(final EntityManager em, final String projectId, final String logoPath) {
        try {
            TypedQuery<ArchiveStatus> query =
                    em.createQuery("SELECT c FROM ArchiveStatus c where c.projectId = :projectId",
                            ArchiveStatus.class);
            query.setParameter("projectId", projectId);

            for (ArchiveStatus archiveStatus : query.getResultList()) {
                archiveStatus.setProjectLogoLocalPath(logoPath);
                // The query's results are already managed, so merge returns the same instance and
                // the new path is flushed at commit.
                em.merge(archiveStatus);
            }

        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }
    /**
     * Same pattern under the default transaction manager: every MailUserInfo whose organizationId
     * equals the organization argument gets the new logo path.
     */
    @Transactional()
    public void updateMailUserInfosForOrganizationId(final EntityManager em, final String organization, final String logoPath) {
        try {
            TypedQuery<MailUserInfo> query =
                    em.createQuery("SELECT c FROM MailUserInfo c where c.organizationId = :organizationId",
                            MailUserInfo.class);
            query.setParameter("organizationId", organization);

            for (MailUserInfo mailUserInfo : query.getResultList()) {
                mailUserInfo.setLogoFileLocalPath(logoPath);
                em.merge(mailUserInfo);
            }

        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Returns the thread only when exactly one row has this threadId, otherwise null.
     */
    @Transactional(readOnly=true)
    public MailThread getMailThread(final EntityManager em, final String threadId) {
        MailThread result = null;
        try {
            TypedQuery<MailThread> query =
                    em.createQuery("SELECT c FROM MailThread c where c.threadId=:threadId",
                            MailThread.class);
            query.setParameter("threadId", threadId);

            if (query.getResultList().size() == 1) {
                result = query.getResultList().get(0);
            }
            return result;
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }
    
    @Transactional(readOnly=true)    
    public MailProjectDetails getMailProjectDetails(final EntityManager em, final MailProjectDetails details) {
        
        MailProjectDetails result = null;
        try {
            
            // Each clause lets a null parameter match a null column, because "c.name = :name"
            // alone is never true for nulls; for example, a null name with address1 "X" matches
            // only rows with a null name and address1 "X".
            TypedQuery<MailProjectDetails> query =
                    em.createQuery("SELECT c FROM MailProjectDetails c "
                            + "where ((:name IS NULL AND c.name IS NULL) OR c.name = :name) "
                            + "AND ((:address1 IS NULL AND c.address1 IS NULL) OR c.address1 = :address1) "
                            + "AND ((:logoPath IS NULL AND c.logoPath IS NULL) OR c.logoPath = :logoPath)",
                            MailProjectDetails.class);
            
            query.setParameter("name", details.getName());
            query.setParameter("address1", details.getAddress1());
            query.setParameter("logoPath", details.getLogoPath());
            
            // Two identical stored rows give null, so persistMail then keeps the mail's own
            // details object.
            if (query.getResultList().size() == 1) {
                result = query.getResultList().get(0);
            }
            
            return result;

        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
        
    }
    
    @Transactional(readOnly=true)    
    public MailUserInfo getMailUserInfo(final EntityManager em, final MailUserInfo details) {
        
        MailUserInfo result = null;
        try {
            
            // Plain equality is used here, so a null userId, organizationId or organizationName
            // matches no row and the lookup returns null.
            TypedQuery<MailUserInfo> query =
                    em.createQuery("SELECT c FROM MailUserInfo c "
                            + "where c.userId = :userId "
                            + "AND c.organizationId = :organizationId "
                            + "AND c.organizationName = :organizationName ",
                            MailUserInfo.class);
            
            query.setParameter("userId", details.getUserId());
            query.setParameter("organizationId", details.getOrganizationId());
            query.setParameter("organizationName", details.getOrganizationName());
            
            // Several matches are accepted, and the first row returned is used.
            if (!query.getResultList().isEmpty()) {
                result = query.getResultList().get(0);
            }
            
            return result;

        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }
    
    @Transactional(readOnly=true)    
    public MailRegistrationDetails getMailRegistrationDetails(final EntityManager em, final MailRegistrationDetails details) {
        
        MailRegistrationDetails result = null;
        try {
            
            // Only userId is compared, with the same null-matches-null handling as the
            // project-details lookup.
            TypedQuery<MailRegistrationDetails> query =
                    em.createQuery("SELECT c FROM MailRegistrationDetails c "
                            + "where  (:userId IS NULL AND c.userId IS NULL) OR c.userId = :userId ",
                            MailRegistrationDetails.class);
            
            query.setParameter("userId", details.getUserId());
            
            if (query.getResultList().size() == 1) {
                result = query.getResultList().get(0);
            }
            
            return result;

        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    
    /**
     * Rows hold the MailAttachment id at index 0 and its mailId at index 1.
     */
    @Transactional(readOnly=true)
    public List<Object[]> getMailAttachmentIdsInDb(final EntityManager em) {
        try {
            return em.createQuery("SELECT p.id, p.mailId FROM MailAttachment p")
                    .getResultList();
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }
    
    /**
     * Rows hold the MailThreadItem id at index 0 and its mailId at index 1.
     */
    @Transactional(readOnly=true)
    public List<Object[]> getMailThreadItemIdsInDb(final EntityManager em) {
        try {
            return em.createQuery("SELECT p.id, p.mailId FROM MailThreadItem p")
                    .getResultList();
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }
    
    
    /**
     * objects[0] is taken as the attachment id, as in rows from getMailAttachmentIdsInDb; a bulk
     * update bypasses the persistence context, so attachments already loaded in em keep their old
     * mail, and errors are not wrapped.
     */
    @Transactional
    public void updateMailAttachment(final EntityManager em, final Object[] objects, final Mail mail) {
        em.createQuery("UPDATE MailAttachment SET mail=:mail WHERE id=:id")
                .setParameter("id", objects[0])
                .setParameter("mail", mail)
                .executeUpdate();
    }
    

    /**
     * Same bulk update for MailThreadItem, taking the id from objects[0] as in rows from
     * getMailThreadItemIdsInDb.
     */
    @Transactional
    public void updateMailThread(final EntityManager em, final Object[] objects, final Mail mail) {
        em.createQuery("UPDATE MailThreadItem SET mail=:mail WHERE id=:id")
                .setParameter("id", objects[0])
                .setParameter("mail", mail)
                .executeUpdate();
    }
    
    @Transactional
    public void checkAndUpdateFileAttachmentsDownloaded(final EntityManager em, final Mail mail, final LocalFileAttachment attachment) {
        // The all-downloaded result is computed from the in-memory attachment list before the
        // update, so the passed attachment's state counts only if that same object is in the list;
        // an empty list gives true.
        boolean allAttachmentsDownloaded = true;
        for (LocalFileAttachment element: mail.getLocalFileAttachments()){
            if(!element.isDownloaded()){
                allAttachmentsDownloaded = false;
                break;
            }                    
        }

        // update attachment
        em.createQuery("UPDATE LocalFileAttachment SET downloaded=:downloaded, localFilePath=:localFilePath WHERE id=:id")
                .setParameter("id", attachment.getId())
                .setParameter("downloaded", attachment.isDownloaded())                
                .setParameter("localFilePath", attachment.getLocalFilePath())
                .executeUpdate();        
        
        // A null stored flag counts as false, and Mail is written only on a change: null with all
        // attachments downloaded writes true, while null with one still missing writes nothing.
        if((mail.getFilesAreDownloaded() == null ? false : mail.getFilesAreDownloaded().booleanValue()) != allAttachmentsDownloaded){
            em.createQuery("UPDATE Mail SET filesAreDownloaded=:filesAreDownloaded WHERE id=:id")
            .setParameter("id", mail.getId())
            .setParameter("filesAreDownloaded", allAttachmentsDownloaded)                
            .executeUpdate(); 
        }         
    }
    
    @Transactional
    public void removeMailThread(final EntityManager em, Long id) {
        // em.find returns null for an unknown id, and remove then throws IllegalArgumentException.
        em.remove(em.find(MailThread.class, id));
    }
}
