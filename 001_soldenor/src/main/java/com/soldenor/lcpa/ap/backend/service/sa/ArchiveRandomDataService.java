/*
 * Fills the archive with synthetic mails by recombining existing rows. generateRandomData first
 * probes ids 0 to 9999 of seven entity types through ArchiveRandomDataServiceT, keeping up to 101
 * found rows of each type as pools. It then builds batchSize Mail objects: sender, recipients,
 * attachments, project and registration details are drawn at random from those pools, the text is
 * made of random dictionary keys, and the sent date is random. Each mail goes through
 * mailMetaDataReceived, which resolves dictionary values and documents and then persists the mail.
 * The mail index is started before any of this and stopped in a finally block.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.common.service.EntityManagerHelper;
import com.soldenor.lcpa.ap.backend.lucene.LuceneIndexingClient;
import com.soldenor.lcpa.ap.backend.lucene.LuceneIndexingService;
import com.soldenor.lcpa.ap.backend.lucene.MailIndex;
import com.soldenor.lcpa.archive.exception.DownloadClientException;
import com.soldenor.lcpa.archive.manager.ArchiveMailDownloadClientT;
import com.soldenor.lcpa.archive.manager.DictValueLocalManager;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailAttachment;
import com.soldenor.lcpa.model.entity.lcpa.MailProjectDetails;
import com.soldenor.lcpa.model.entity.lcpa.MailRegistrationDetails;
import com.soldenor.lcpa.model.entity.lcpa.MailUser;
import com.soldenor.lcpa.model.entity.lcpa.MailUserInfo;
import com.soldenor.lcpa.model.entity.lcpa.RegisteredDocumentAttachment;
import com.soldenor.lcpa.model.indexing.IndexingListener;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Generates random mails from existing archive records and persists them while the mail index is running.
 */
@Service
public class ArchiveRandomDataService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveRandomDataService.class);

    /**
     * Supplies the words for mail text (its cache keys) and creates dictionary values for
     * attachment senders and recipient statuses.
     */
    @Autowired
    private DictValueLocalManager dictManager;

    @Autowired
    EntityManagerHelper entityManagerHelper;
    @Autowired
    ArchiveRandomDataServiceT archiveRandomDataServiceT;
    @Autowired
    private LuceneIndexingClient luceneIndexingClient;

    @Autowired
    private LuceneIndexingService luceneIndexingService;

    @Autowired
    private ArchiveMailDownloadClientT archiveMailDownloadClientT;

    /**
     * Started at the beginning of generateRandomData and stopped in its finally block, so every
     * mail is persisted while this index process runs.
     */
    @Autowired
    private MailIndex mailIndex;

    /**
     * Needs at least one row of MailUserInfo, MailRegistrationDetails and MailProjectDetails among
     * ids 0 to 9999. With an empty pool, (int) (Math.random() * 0) is 0, so get(0) throws
     * IndexOutOfBoundsException and ends the run, after the index is stopped. The other pools only
     * matter when a draw from them is actually made. A batchSize of zero or less still fills the
     * pools but persists nothing.
     */
    public void generateRandomData(int batchSize) {
        int maxLocalAttachmentsCount = 5;
        int maxDocAttachmentsCount = 5;
        int maxMailAttachmentsCount = 5;

        List<MailUserInfo> mailUserInfos = new ArrayList<>();
        List<MailUser> mailUsers = new ArrayList<>();
        List<MailProjectDetails> mailProjectDetails = new ArrayList<>();
        List<MailRegistrationDetails> mailRegistrationDetails = new ArrayList<>();
        List<MailAttachment> mailAttachments = new ArrayList<>();
        List<RegisteredDocumentAttachment> docAttachments = new ArrayList<>();
        List<LocalFileAttachment> localAttachments = new ArrayList<>();

        // Done before indexingProcessStart, so the client is already set on IndexingListener when
        // the mail index begins at the path supplied by luceneIndexingService.
        IndexingListener.setIndexingClinet(luceneIndexingClient);
        mailIndex.indexingProcessStart(luceneIndexingService.getMailLucenePath());
        try {
        // Each pool is filled by probing ids upward from 0. A missing id makes the lookup throw,
        // and that is only logged, so each gap in the ids costs one query and one error line. The
        // loop ends at id 9999 or once the pool passes 100 entries.
        for (int i = 0; i < 10000; i++) {
            LocalFileAttachment user = null;
            try {
                user = archiveRandomDataServiceT.getLocalFileAttachmentById(i);
            } catch (Exception e) {
                LOGGER.error("LocalFileAttachment Error: " + e.getMessage());
            }
            if (user != null) {
                localAttachments.add(user);
                // The check is greater than 100, so a full pool holds 101 entries: the break comes
                // right after the 101st row is added.
                if (localAttachments.size() > 100) {
                    LOGGER.info("found all localAttachments");
                    break;
                }
            }
        }
        for (int i = 0; i < 10000; i++) {
            RegisteredDocumentAttachment user = null;
            try {
                user = archiveRandomDataServiceT.getRegisteredDocumentAttachmentById(i);
            } catch (Exception e) {
                LOGGER.error("RegisteredDocumentAttachment Error: " + e.getMessage());
            }
            if (user != null) {
                docAttachments.add(user);
                if (docAttachments.size() > 100) {
                    LOGGER.info("found all docAttachments");
                    break;
                }
            }
        }
        for (int i = 0; i < 10000; i++) {
            MailAttachment user = null;
            try {
                user = archiveRandomDataServiceT.getMailAttachmentById(i);
            } catch (Exception e) {
                LOGGER.error("MailAttachment Error: " + e.getMessage());
            }
            if (user != null) {
                mailAttachments.add(user);
                if (mailAttachments.size() > 100) {
                    LOGGER.info("found all mailAttachments");
                    break;
                }
            }
        }
        // Same probe-and-cap pattern, here for senders; this pool must not end up empty.
        for (int i = 0; i < 10000; i++) {
            MailUserInfo user = null;
            try {
                user = archiveRandomDataServiceT.getMailUserInfoById(i);
            } catch (Exception e) {
                LOGGER.error("MailUserInfo Error: " + e.getMessage());
            }
            if (user != null) {
                mailUserInfos.add(user);
                if (mailUserInfos.size() > 100) {
                    LOGGER.info("found all mail user infos");
                    break;
                }
            }
        }

        for (int i = 0; i < 10000; i++) {
            MailUser user = null;
            try {
                user = archiveRandomDataServiceT.getMailUserById(i);
            } catch (Exception e) {
                LOGGER.error("MailUser Error: " + e.getMessage());
            }
            if (user != null) {
                mailUsers.add(user);
                if (mailUsers.size() > 100) {
                    LOGGER.info("found all mail users");
                    break;
                }
            }
        }

        for (int i = 0; i < 10000; i++) {
            MailProjectDetails user = null;
            try {
                user = archiveRandomDataServiceT.getMailProjectDetailsById(i);
            } catch (Exception e) {
                LOGGER.error("MailProjectDetails Error: " + e.getMessage());
            }
            if (user != null) {
                mailProjectDetails.add(user);
                if (mailProjectDetails.size() > 100) {
                    LOGGER.info("found all mail project details");
                    break;
                }
            }
        }

        for (int i = 0; i < 10000; i++) {
            MailRegistrationDetails user = null;
            try {
                user = archiveRandomDataServiceT.getMailRegistrationDetailsById(i);
            } catch (Exception e) {
                LOGGER.error("MailRegistrationDetails Error: " + e.getMessage());
            }
            if (user != null) {
                mailRegistrationDetails.add(user);
                if (mailRegistrationDetails.size() > 100) {
                    LOGGER.info("found all mail registration details");
                    break;
                }
            }
        }

        // An index of -1 is taken to mean the cache is not loaded, so the local cache is loaded
        // before its keys are read.
        if (dictManager.getDictValueIndex() == -1) {
            dictManager.loadLocalCache();
        }
        // The iteration order of this key set decides which word a given random position picks in
        // getRandomString.
        Set<String> dictStrings = dictManager.getCacheMap().keySet();

        for (int i = 0; i < batchSize; i++) {
            Mail mail = new Mail();
            // Math.random() is in [0, 1), so (int) (Math.random() * size) is an index from 0 to
            // size - 1; with 101 entries, a draw of 0.999 gives index 100.
            mail.setFromUserDetails(mailUserInfos.get((int) (Math.random() * mailUserInfos.size())));
            mail.setMailRegistrationDetails(mailRegistrationDetails.get((int) (Math.random() * mailRegistrationDetails.size())));
            mail.setMailRecipients(new HashSet<>());

            //set recipients
            int numberOfRecipents = (int) (Math.random() * 7);
            // Between 0 and 6 draws are made. Users drawn again are skipped, so the recipient set
            // can end up smaller than the number of draws, and zero draws leave the mail without
            // recipients.
            for (int j = 0; j < numberOfRecipents; j++) {
                MailUser mailUser = mailUsers.get((int) (Math.random() * mailUsers.size()));
                if (!mail.getMailRecipients().contains(mailUser)) {
                    mail.getMailRecipients().add(mailUser);
                }
            }

            // The body gets 0 to 49 random words and the subject 0 to 9, so either one can be an
            // empty string.
            mail.setMailData(getRandomString(dictStrings, 50));
            mail.setSubject(getRandomString(dictStrings, 10));

            // Values are drawn from 0 to 99,999,998 with no uniqueness check, so two generated
            // mails can share a mail number or id.
            mail.setMailNo("MailNo." + (int) (Math.random() * 9999_9999));
            mail.setMailId("" + (int) (Math.random() * 9999_9999));
            mail.setProjectId("" + (int) (Math.random() * 9999_9999));

            // Every generated mail is marked downloaded, in the inbox and overdue, whatever
            // attachments it gets.
            mail.setFilesAreDownloaded(true);
            mail.setInInBox(true);
            mail.setStatus("Overdue");

            mail.setMailAttachments(new HashSet<>());
            mail.setDocumentAttachments(new HashSet<>());
            mail.setLocalFileAttachments(new HashSet<>());

            boolean mailAttach = true;
            boolean docAttach = true;
            boolean localAttach = true;

            // Each count is 0, 1 or 2.
            int mailAttachCount = (int) (Math.random() * 3);
            int docAttachCount = (int) (Math.random() * 3);
            int localAttachCount = (int) (Math.random() * 3);

            // Only mail attachments are added when their count beats the local count; otherwise
            // document and local attachments are added and mail attachments are not. For example,
            // mail 2 and local 1 gives two mail-attachment draws only, while mail 1 and local 1
            // gives docAttachCount document draws plus one local draw.
            if (mailAttachCount > localAttachCount) {
               localAttach = false;
               docAttach = false;
            } else {
                mailAttach = false;
            }

            if (mailAttach) {
                for (int j = 0; j < mailAttachCount; j++) {
                    // The same pool entry drawn twice is added only once, because the attachment
                    // collection is a HashSet.
                    mail.getMailAttachments().add(mailAttachments.get((int) (Math.random() * mailAttachments.size())));
                }
            }

            if (docAttach) {
                for (int j = 0; j < docAttachCount; j++) {
                    RegisteredDocumentAttachment docAttachment = docAttachments.get((int) (Math.random() * docAttachments.size()));
                    // Clearing the id lets the persist treat this document attachment as a new row
                    // rather than the one it was read from, and setMail links it back to this
                    // mail. These changes are made on the pool object itself, so any later mail
                    // that draws it gets the same instance.
                    docAttachment.setId(null);
                    mail.getDocumentAttachments().add(docAttachment);
                    docAttachment.setMail(mail);
                }
            }

            if (localAttach) {
                for (int j = 0; j < localAttachCount; j++) {
                    mail.getLocalFileAttachments().add(localAttachments.get((int) (Math.random() * localAttachments.size())));
                }
            }

            // nextLong excludes its upper bound, so the last day of this range is never chosen,
            // and the time of day is always noon.
            long minDay = LocalDate.of(1970, 1, 1).toEpochDay();
            long maxDay = LocalDate.of(2015, 12, 31).toEpochDay();
            long randomDay = ThreadLocalRandom.current().nextLong(minDay, maxDay);
            LocalDate randomDate = LocalDate.ofEpochDay(randomDay);

            mail.setSentDate(LocalDateTime.of(randomDate, LocalTime.NOON));
            mail.setProjectDetails(mailProjectDetails.get((int) (Math.random() * mailProjectDetails.size())));

            // Each mail is resolved and persisted in turn; a persist failure is logged inside the
            // call and does not stop the loop.
            mailMetaDataReceived(mail);

            LOGGER.info("persisting mail " + i + " out of " + batchSize);
        }
        } finally {
            // Runs on success and on any exception from pool building or the loop, so the index
            // process started above is stopped even when generation fails.
            mailIndex.indexingProcessStop();
        }

    }


    /**
     * The word count is (int) (Math.random() * maxItems), so 0 to maxItems - 1; for example,
     * maxItems 10 and a draw of 0.35 give 3 words. Each word is followed by a space, so a
     * non-empty result ends with a trailing space.
     */
    private String getRandomString(Set<String> dictStrings, int maxItems) {
        String result = "";
        maxItems = (int) (Math.random() * maxItems);
        for (int i = 0; i < maxItems; i++) {
            result += getRandomString(dictStrings) + " ";
        }
        return result;
    }

    /**
     * Returns the element at position limit in the set's iteration order by walking the set, so
     * each call costs up to size steps. With 4 keys and a draw of 0.6, limit is 2 and the third
     * key is returned. An empty set gives limit 0, the loop does not run, and the empty string is
     * returned.
     */
    private String getRandomString(Set<String> dictStrings) {
        int limit = (int) (Math.random() * dictStrings.size());
        int i = 0;
        for (String value : dictStrings) {
            if (i++ >= limit)
                return value;
        }
        return "";
    }

    /**
     * Prepares the references of one mail and persists it through the AR entity manager.
     * Collections that are null are skipped. Dictionary values are created only where the entity
     * has none yet, so values already set are kept. Any exception from persistMail is logged at
     * warn level and swallowed, so the caller cannot tell whether the mail was stored.
     */
    @Transactional
    public void mailMetaDataReceived(final Mail mail) throws DownloadClientException {
        // Create dict values for FromName and FromOrg if needed
        if (mail.getMailAttachments() != null ) {
            for (MailAttachment attachment : mail.getMailAttachments()) {
                if (attachment.getFromName() == null) {
                    attachment.setFromName(dictManager.createDictionaryValue(attachment.getFromNameValue()));
                }
                if (attachment.getFromOrg() == null) {
                    attachment.setFromOrg(dictManager.createDictionaryValue(attachment.getFromOrgValue()));
                }
            }
        }
        // attach the referenced document to each registered document attachment
        if (mail.getDocumentAttachments() != null ) {
            // Each document attachment gets whatever Document the download client resolves for it,
            // replacing any document it held before.
            for (RegisteredDocumentAttachment docAttachment : mail.getDocumentAttachments()) {
                docAttachment.setDocument(findDocument(docAttachment));
            }
        }
        // create recipient status dicts
        if (mail.getMailRecipients() != null ) {
            for (MailUser rec : mail.getMailRecipients()) {
                if (rec.getStatus() == null) {
                    rec.setStatus(dictManager.createDictionaryValue(rec.getStatusValue()));
                }
            }
        }
        // A mail without local file attachments is always flagged downloaded; one with them keeps
        // the flag it already had.
        if (mail.getLocalFileAttachments() == null || mail.getLocalFileAttachments().isEmpty()) {
            mail.setFilesAreDownloaded(true);
        }
        try {
            archiveMailDownloadClientT.persistMail(entityManagerHelper.getEntityManagerAR(), mail);
        } catch (Exception e) {
            LOGGER.warn("--==-- ignoring: " + e.getMessage());
        }
    }

    /**
     * Delegates to the download client with the AR entity manager, the same one persistMail uses.
     */
    private Document findDocument(RegisteredDocumentAttachment docAttachment) {
        return this.archiveMailDownloadClientT.findDocument(entityManagerHelper.getEntityManagerAR(), docAttachment);
    }

}
