/*
 * Serves read-only lookups of mails, mail threads, mail user info and form metadata, on top of the
 * paging and filtering of GenericCRUDService. Each lookup runs JPQL through the inherited entity
 * manager inside a read-only transaction. It then touches related collections and properties so
 * they are loaded while that transaction is open, in case they are lazily fetched. getFiltered and
 * the two single-mail lookups share getMailAttributes for this; getMailThread walks the whole
 * reply tree instead.
 */
package com.soldenor.lcpa.ap.backend.service.viewer;

import com.soldenor.lcpa.ap.backend.common.EntityListPageResult;
import com.soldenor.lcpa.ap.backend.common.QueryPhase;
import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.dto.MailMultiValueFieldsDto;
import com.soldenor.lcpa.ap.backend.repositories.DocumentRepository;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilter;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailThread;
import com.soldenor.lcpa.model.entity.lcpa.MailThreadItem;
import com.soldenor.lcpa.model.entity.lcpa.MailUserInfo;
import com.soldenor.lcpa.model.entity.lcpa.RegisteredDocumentAttachment;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Gets mails, one by given id.
 */
@Service
public class ViewerMailService extends GenericCRUDService<Mail> {

    /**
     * Injected repository, used here only by getLocalAttachment.
     */
    @Autowired
    DocumentRepository documentRepository;
    
    @Transactional(readOnly = true)
    public List<FieldType> getMailFormFields() {
        // Returns each field type whose identifier contains none of the three FieldTypeClass
        // names, through three NOT LIKE '%name%' tests joined with AND; the names are concatenated
        // into the query text, not bound as parameters.
        return getEntityManager().createQuery("SELECT c FROM FieldType c WHERE identifier NOT LIKE '%" + FieldTypeClass.DOC_LABEL.getName() + "%' AND identifier NOT LIKE '%" + FieldTypeClass.MAIL_LABEL.getName() + "%' AND identifier NOT LIKE '%" + FieldTypeClass.PROJECTFIELD_TYPE.getName() + "%'", FieldType.class).getResultList();
    }
    
    @Transactional(readOnly = true)
    public MailMultiValueFieldsDto getMultiValueFields() {
 
        MailMultiValueFieldsDto multiValueFieldsDto = new MailMultiValueFieldsDto();
        
        // Each DISTINCT join over an attribute's collection gives every value used by at least one
        // mail, with repeats across mails collapsed; an attribute no mail uses yields an empty
        // list.
        multiValueFieldsDto.setAttribute1(getEntityManager().createQuery("SELECT DISTINCT p from Mail c join c.attribute1TypeNames p", String.class).getResultList());
        multiValueFieldsDto.setAttribute2(getEntityManager().createQuery("SELECT DISTINCT p from Mail c join c.attribute2TypeNames p", String.class).getResultList());
        multiValueFieldsDto.setAttribute3(getEntityManager().createQuery("SELECT DISTINCT p from Mail c join c.attribute3TypeNames p", String.class).getResultList());
        multiValueFieldsDto.setAttribute4(getEntityManager().createQuery("SELECT DISTINCT p from Mail c join c.attribute4TypeNames p", String.class).getResultList());
        // Unlike the four attribute lists, notes content is read from Note entities, not from
        // mails.
        multiValueFieldsDto.setNotesContent(getEntityManager().createQuery("SELECT DISTINCT c.notesContent from Note c", String.class).getResultList());

        return multiValueFieldsDto;
    }
    
    @Override
    @Transactional(readOnly = true)
    public EntityListPageResult<Mail> getFiltered(TypedDataFilter dictionaryDataFilter, QueryPhase queryPhase) {
        // The parent builds the filtered page; each mail on it then gets the same collection
        // loading as a single-mail lookup, but not its mail data.
        EntityListPageResult<Mail> filtered = super.getFiltered(dictionaryDataFilter, queryPhase);
        for (Mail mail : filtered.getList()) {
            getMailAttributes(mail);
        }

        return filtered;
    }

    /**
     * Gets a mail, by given {@code id}. The first match is used if two or more exist.
     *
     * @param id
     *            of the mail
     * @return the mail if it is found, otherwise {@code null}
     * @see Mail
     */
    @Transactional(readOnly = true)
    public Mail getByIdWithDocumentId(Long id) {

        Mail mail = null;
        // getResultList rather than getSingleResult, so a missing id gives an empty list and the
        // method returns null instead of throwing.
        List<Mail> result = getEntityManager().createQuery("SELECT c FROM Mail c WHERE c.id = :id", Mail.class)
                .setParameter("id", id).getResultList();
        if (result != null && !result.isEmpty()) {
            mail = result.get(0);
            // Attachments, restricted fields and form fields are loaded first, then the mail data,
            // all before the read-only transaction ends.
            getMailAttributes(mail);
            fetchMailData(mail);
        }
        return mail;
    }
    
    @Transactional(readOnly = true)
    public Mail getByMailId(String id) {
        
        Mail mail = null;
        List<Mail> result = getEntityManager().createQuery("SELECT c FROM Mail c WHERE c.mailId = :id", Mail.class)
                .setParameter("id", id).getResultList();
        if (result != null && !result.isEmpty()) {
            mail = result.get(0);
            getMailAttributes(mail);
            fetchMailData(mail);
        }
        return mail;
    }

    /**
     * Calls the getter only for its side effect, so mail data is loaded if it is lazily fetched;
     * the returned value is discarded and a null mail is ignored.
     */
    private void fetchMailData(Mail mail) {
        if (mail == null) {
            return;
        }
        mail.getMailData();
    }
    
    /**
     * Precondition: mail is not null. size() on each collection and getId() on each linked
     * document make them load if they are lazily fetched; attachments whose document is null are
     * skipped.
     */
    private void getMailAttributes(Mail mail) {
        mail.getMailAttachments().size();
        mail.getRestrictedFields().size();
        mail.getMailFormFields().size();
        
        for (RegisteredDocumentAttachment docAttachment : mail.getDocumentAttachments()) {
            if (docAttachment.getDocument() != null) { 
                docAttachment.getDocument().getId();
            }
        }
    }
    
    /**
     * Gets a mail user information, by given {@code id}. The first match is used if two or more exist.
     *
     * @param id - user id of the mail user
     * @return the mail user information if it is found, otherwise {@code null}
     * @see MailUserInfo
     */
    @Transactional(readOnly = true)
    public MailUserInfo getMailUserInfo(String id) {
        
        MailUserInfo mailUserInfo = null;
        List<MailUserInfo> result = getEntityManager().createQuery("SELECT c FROM MailUserInfo c WHERE c.userId = :userId", MailUserInfo.class)
                .setParameter("userId", id).getResultList();
        if (result != null && !result.isEmpty()) {
            mailUserInfo = result.get(0);
        }
        return mailUserInfo;
    }

    
    /**
     * Depth-first walk: adds the mail of every reply, then recurses into that reply's own replies,
     * so every nesting level ends up in the set. The set holds each mail once even if several
     * items point to it, and an item without a mail adds null.
     */
    private void getReplies(Set<Mail> mails, MailThreadItem item) {
        
        for (MailThreadItem mailThreadItem : item.getReplies()) {
            mails.add(mailThreadItem.getMail());
            getReplies(mails, mailThreadItem);
        }
    }
    
    
    @Transactional(readOnly = true)
    public MailThread getMailThread(String id) {
        
        // getSingleResult throws NoResultException when no thread has this id and
        // NonUniqueResultException when more than one does, unlike the mail lookups, which return
        // null.
        MailThread mailThread = getEntityManager().createQuery("SELECT c FROM MailThread c WHERE c.threadId = :threadId", MailThread.class)
                .setParameter("threadId", id).getSingleResult();
        
        Set<Mail> mails = new HashSet<Mail>();
        // Top-level items and, through getReplies, all their replies are collected before any
        // loading starts.
        for (MailThreadItem mailThreadItem : mailThread.getMails()) {
            mails.add(mailThreadItem.getMail());
            getReplies(mails, mailThreadItem);
        }
        for (Mail mail: mails) {
            // Skips the null that a thread item without a mail puts in the set.
            if (mail != null) {
                mail.getDocumentAttachments().size();
                mail.getMailAttachments().size();
            }
        }
        return mailThread;
    }
    
    public LocalFileAttachment getLocalAttachment(Long id) {
        return documentRepository.getLocalAttachment(id);
    }
    
    
    public long getMaxMailId() {
        Long maxId = (Long) getEntityManager().createQuery("SELECT MAX(c.id) FROM Mail c").getSingleResult();
        // MAX over no rows yields null, which becomes 0; with ids 3 and 7 the result is 7.
        return maxId == null ? 0L : maxId;
    }
}
