/*
 * Reads and updates Mail entities and their related field types, threads and user info on top of
 * the generic CRUD service. Most read methods load a mail's associations before returning it,
 * through getMailAttributes, so callers can use them afterwards. Other methods count the mails
 * still waiting for EML or PDF output, page through mails in blocks of ids, and record generated
 * file paths with bulk JPQL updates.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.common.EntityListPageResult;
import com.soldenor.lcpa.ap.backend.common.QueryPhase;
import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilter;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailThread;
import com.soldenor.lcpa.model.entity.lcpa.MailThreadItem;
import com.soldenor.lcpa.model.entity.lcpa.MailUserInfo;
import com.soldenor.lcpa.model.entity.lcpa.RegisteredDocumentAttachment;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MailService extends GenericCRUDService<Mail> {

	@PersistenceContext(unitName = "persistenceUnitAR")
	private EntityManager em;

	@Transactional(readOnly = true)
	public List<FieldType> getMailFormFields() {
		// Keeps only form field types whose identifier contains neither the DOC_LABEL name nor the
		// MAIL_LABEL name.
		return getEntityManager()
				.createQuery(
						"SELECT c FROM FieldType c WHERE identifier NOT LIKE '%" + FieldTypeClass.DOC_LABEL.getName()
								+ "%' AND identifier NOT LIKE '%" + FieldTypeClass.MAIL_LABEL.getName() + "%'",
						FieldType.class)
				.getResultList();
	}

	@Transactional(readOnly = true)
	public Mail getByIdWithDocumentId(Long id) {
		Mail mail = null;

		List<Mail> result = getEntityManager()
				.createQuery("SELECT c FROM Mail c WHERE c.id = :id", Mail.class)
				.setParameter("id", id)
				.getResultList();
		// The first match is used. The method returns null when no mail has this id.
		if (result != null && !result.isEmpty()) {
			mail = result.get(0);
			getMailAttributes(mail);
		}

		return mail;
	}

	@Transactional(readOnly = true)
	public Mail getByMailId(String id) {
		Mail mail = null;
		
		List<Mail> result = getEntityManager()
				.createQuery("SELECT c FROM Mail c WHERE c.mailId = :id", Mail.class)
				.setParameter("id", id)
				.getResultList();
		
		if(result != null && !result.isEmpty()) {
			mail = result.get(0);
			getMailAttributes(mail);
		}
		
		return mail;
	}

	/**
	 * Calls size() on each collection and reads each attached document's id, so these associations
	 * are loaded while the transaction is still open.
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

	@Transactional(readOnly = true)
	public Object getMailUserInfo(String id) {
		// getSingleResult throws NoResultException when no row matches and
		// NonUniqueResultException when several rows match.
		return getEntityManager().createQuery("SELECT c FROM MailUserInfo c WHERE c.userId = :userId", MailUserInfo.class)
			.setParameter("userId", id)
			.getSingleResult();
	}

	/**
	 * Walks the reply tree depth-first. Because the results go into a set, a mail reached through
	 * several items is added only once.
	 */
	private void getReplies(Set<Mail> mails, MailThreadItem item) {
		for (MailThreadItem mailThreadItem : item.getReplies()) {
			mails.add(mailThreadItem.getMail());
			getReplies(mails, mailThreadItem);
		}
	}

	@Transactional(readOnly = true)
	public MailThread getMailThread(String id) {
		MailThread mailThread = getEntityManager().createQuery("SELECT c FROM MailThread c WHERE c.threadId = :threadId"
			, MailThread.class)
			.setParameter("threadId", id)
			.getSingleResult();
		Set<Mail> mails = new HashSet<Mail>();
		// Collects each top-level mail and all of its nested replies, then loads their
		// attachments. The thread is returned, and these mails are reached through it.
		for (MailThreadItem mailThreadItem : mailThread.getMails()) {
			mails.add(mailThreadItem.getMail());
			getReplies(mails, mailThreadItem);
		}

		for (Mail mail : mails) {
			mail.getDocumentAttachments().size();
			mail.getMailAttachments().size();
		}

		return mailThread;
	}

	@Override
	@Transactional(readOnly = true)
	public EntityListPageResult<Mail> getFiltered(TypedDataFilter dictionaryDataFilter, QueryPhase queryPhase) {
		// Pages exactly as the parent class does, then loads the associations of each mail on the
		// page.
		EntityListPageResult<Mail> filtered = super.getFiltered(dictionaryDataFilter, queryPhase);
		for (Mail mail : filtered.getList()) {
			getMailAttributes(mail);
		}
		return filtered;
	}

	@Transactional(readOnly = true)
	public List<Mail> getAllMailsIterable(long lastId) {
		List<Long> ids = new LinkedList<Long>();
		// Asks for ids lastId+1 to lastId+99, e.g. lastId 0 gives 1 to 99. Gaps in the ids mean
		// fewer rows are returned, with no ORDER BY.
		for (int i = 1; i < 100; i++) {
			ids.add(i + lastId);
		}
		List<Mail> mails = getEntityManager().createQuery("SELECT c FROM Mail c WHERE c.id IN :ids", Mail.class)
				.setParameter("ids", ids)
				.getResultList();
		for (Mail item : mails) {
			getMailAttributes(item);
		}
		return mails;
	}

	@Transactional(readOnly = true)
	public long getMailCount() {
		long inboxCount = (long) getEntityManager()
				.createQuery("SELECT COUNT(*) FROM Mail WHERE ININBOX = :param")
				.setParameter("param", true)
				.getSingleResult();
		long sentboxCount = (long) getEntityManager()
				.createQuery("SELECT COUNT(*) from Mail WHERE INSENTBOX = :param")
				.setParameter("param", true)
				.getSingleResult();

		// A mail flagged both ININBOX and INSENTBOX is counted twice.
		return inboxCount + sentboxCount;
	}

	@Transactional(readOnly = true)
	public long getEmlCount() {
		// Counts mails whose EML has not been generated yet.
		return (long) getEntityManager()
				.createQuery("SELECT COUNT(c.id) FROM Mail c WHERE c.emlGenerated = :param")
				.setParameter("param", false)
				.getSingleResult();
	}

	@Transactional(readOnly = true)
	public long getPdfCount() {
		return (long) getEntityManager()
				.createQuery("SELECT COUNT(c.id) FROM Mail c WHERE c.pdfGenerated = :param")
				.setParameter("param", false)
				.getSingleResult();
	}

	@Transactional
	public void setEmlGenerated(long id, String filePath) {
		Mail result = getById(id);
		// Skips the update when the EML is already marked generated with the same path. The bulk
		// update does not refresh the instance loaded by getById.
		if (result != null && (!result.isEmlGenerated() || result.getEmlFilePath() == null
				|| !result.getEmlFilePath().equals(filePath))) {
			em.createQuery("UPDATE Mail SET emlFilePath=:emlFilePath, emlGenerated=true WHERE id=:id")
				.setLockMode(LockModeType.NONE)
				.setParameter("emlFilePath", filePath)
				.setParameter("id", id)
				.executeUpdate();
		}
	}

	@Transactional
	public void setPdfGenerated(long id, String filePath) {
		Mail result = getById(id);
		if (result != null) {
			// Unlike setEmlGenerated, this rewrites the path and flag whenever the mail exists.
			em.createQuery("UPDATE Mail SET pdfFilePath=:pdfFilePath, pdfGenerated=true WHERE id=:id")
				.setLockMode(LockModeType.NONE)
				.setParameter("pdfFilePath", filePath)
				.setParameter("id", id)
				.executeUpdate();
		}
	}

	public long getMaxMailId() {
		Long maxMailId = (Long) getEntityManager()
				.createQuery("SELECT MAX(c.id) FROM Mail c")
				.getSingleResult();
		// MAX over an empty table yields null, which is read as 0: no mails.
		return maxMailId == null ? 0L : maxMailId.longValue();
	}

	@Transactional(readOnly = true)
	public Mail getByIdWithFetch(long id) {
		Mail mail = getById(id);
		if (mail != null) {
			getMailAttributes(mail);
			// Detached after its associations are loaded, so later changes by the caller are no
			// longer tracked by this persistence context.
			em.detach(mail);
		}
		return mail;
	}

	@Transactional(readOnly = true)
	public Set<FieldType> getMailFields() {
		final Set<FieldType> result = new HashSet<>();
		getEntityManager()
				.createQuery(
						"SELECT c FROM FieldType c WHERE identifier LIKE '%" + FieldTypeClass.MAIL_LABEL.getName() + "%' ",
						FieldType.class)
				.getResultList().forEach(v -> {
					// Strips the first occurrence of the MAIL_LABEL name from each identifier.
					// replaceFirst treats that name as a regular expression.
					v.setIdentifier(v.getIdentifier().replaceFirst(FieldTypeClass.MAIL_LABEL.getName(), ""));
					result.add(v);
				});
		return result;
	}
}
