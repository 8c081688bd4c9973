package com.soldenor.lcpa.ap.rest;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.service.EntityManagerHelper;
import com.soldenor.lcpa.ap.backend.dto.CertificateDetailsDto;
import com.soldenor.lcpa.ap.backend.service.ArchiveStateService;
import com.soldenor.lcpa.archive.manager.HashHelper;
import com.soldenor.lcpa.model.entity.lcpa.DictionaryValue;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.FieldValue;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailAttachment;
import com.soldenor.lcpa.model.entity.lcpa.MailProjectDetails;
import com.soldenor.lcpa.model.entity.lcpa.MailRegistrationDetails;
import com.soldenor.lcpa.model.entity.lcpa.MailUser;
import com.soldenor.lcpa.model.entity.lcpa.MailUserInfo;
import com.soldenor.lcpa.model.entity.lcpa.RegisteredDocumentAttachment;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;
import com.soldenor.lcpa.model.entity.lcpa.enums.MailDistributionType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.EntityManager;

import org.slf4j.LoggerFactory;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Test seeding: a small archive written with the program's own entities, entity manager and
 * archive-state service, as a finished download leaves it: project status and info, two documents
 * (one with a project field and a file), two mails (users, a form field, a local file, a document
 * attachment, a mail attachment) and their files (with their .h hash files) under archivefiles.
 */
final class SmallArchive {

    static final String PROJECT_ID = "20012";
    static final String PROJECT_NAME = "Harbour Bridge Upgrade";

    private SmallArchive() {
    }

    static void seed(ProgramContext program) throws Exception {
        CertificateDetailsDto cert = new CertificateDetailsDto();
        cert.setProjectId(PROJECT_ID);
        cert.setProduct(RuntimeProduct.getProduct().getDisplayName());
        cert.setContentType("ALL");
        ArchiveStateService state = program.context.getBean(ArchiveStateService.class);
        state.setArchiveStatusToStarted(cert, PROJECT_NAME, null, null);
        state.setProjectInfo(cert, PROJECT_NAME);
        state.setArchiveStatusToComplete();

        Path files = program.destFolder.resolve("archivefiles");
        write(files.resolve("documents/D-1/lift-plan.pdf"), "%PDF-1.4 lift plan");
        write(files.resolve("mails/M-1001/crane-schedule.txt"), "crane schedule");

        EntityManager em = program.context.getBean(EntityManagerHelper.class).getEntityManagerAR();
        new TransactionTemplate(program.context.getBean("transactionManagerH2AR", PlatformTransactionManager.class))
                .executeWithoutResult(tx -> persistEntities(em));
    }

    private static void persistEntities(EntityManager em) {
        FieldType costCode = fieldType("text", "costcode", "Cost Code", FieldTypeClass.PROJECTFIELD_TYPE);
        FieldType priority = fieldType("text", "priority", "Priority", FieldTypeClass.MAILFORMFIELD);
        em.persist(costCode);
        em.persist(priority);

        Document plan = document("D-1", "DOC-001", "Crane lift plan", "documents/D-1/lift-plan.pdf");
        plan.getProjectFields().put("costcode", fieldValue("CC-100", costCode));
        plan.getProjectFields().get("costcode").setDocument(plan);
        em.persist(plan);
        em.persist(document("D-2", "DOC-002", "Deck survey", null));

        MailUserInfo jane = user("u1", "Jane Doe", "Acme Builders");
        MailUserInfo john = user("u2", "John Smith", "Harbour Engineering");
        MailProjectDetails project = new MailProjectDetails();
        project.setName(PROJECT_NAME);
        DictionaryValue unread = dictionaryValue(3L, "Unread");

        Mail transmittal = mail("M-1001", "ACME-TRANS-000001", "Crane lift plan", LocalDateTime.of(2024, 3, 1, 9, 30),
                "Please review the attached plan.\nRegards, Jane", jane, john, unread, project);
        transmittal.setInInBox(true);
        MailRegistrationDetails registration = new MailRegistrationDetails();
        registration.setRegistered(true);
        registration.setUserFullName("Jane Doe");
        transmittal.setMailRegistrationDetails(registration);
        transmittal.getMailFormFields().put("priority", fieldValue("High", priority));
        transmittal.getMailFormFields().get("priority").setMail(transmittal);
        LocalFileAttachment file = new LocalFileAttachment();
        file.setAttachmentId("A-1");
        file.setFileName("crane-schedule.txt");
        file.setLocalFilePath("mails/M-1001/crane-schedule.txt");
        file.setDownloaded(true);
        transmittal.getLocalFileAttachments().add(file);
        RegisteredDocumentAttachment registered = new RegisteredDocumentAttachment();
        registered.setDocumentId("D-1");
        registered.setDocumentNo("DOC-001");
        registered.setTitle("Crane lift plan");
        registered.setRevision("A");
        registered.setFileName("lift-plan.pdf");
        registered.setDocument(plan);
        registered.setMail(transmittal);
        transmittal.getDocumentAttachments().add(registered);
        em.persist(transmittal);

        Mail reply = mail("M-1002", "ACME-RFI-000002", "Re: Crane lift plan", LocalDateTime.of(2024, 3, 2, 14, 0),
                "<p>Approved <b>with comments</b>.</p>", john, jane, unread, project);
        reply.setRichMailText(true);
        reply.setInSentBox(true);
        MailAttachment earlier = new MailAttachment();
        earlier.setMailId("M-1001");
        earlier.setMailNo("ACME-TRANS-000001");
        earlier.setSubject("Crane lift plan");
        earlier.setSentDate(transmittal.getSentDate());
        earlier.setFromName(dictionaryValue(1L, "Jane Doe"));
        earlier.setFromOrg(dictionaryValue(2L, "Acme Builders"));
        earlier.setMail(transmittal);
        reply.getMailAttachments().add(earlier);
        em.persist(reply);
    }

    private static FieldType fieldType(String type, String identifier, String label, FieldTypeClass fieldTypeClass) {
        FieldType fieldType = new FieldType();
        fieldType.setType(type);
        fieldType.setIdentifier(identifier);
        fieldType.setLabel(label);
        fieldType.setFieldTypeClass(fieldTypeClass);
        return fieldType;
    }

    private static FieldValue fieldValue(String value, FieldType fieldType) {
        FieldValue fieldValue = new FieldValue();
        fieldValue.setValue(value);
        fieldValue.setFieldType(fieldType);
        return fieldValue;
    }

    private static Document document(String documentId, String number, String title, String localFilePath) {
        Document document = new Document();
        document.setDocumentId(documentId);
        document.setDocumentNumber(number);
        document.setTitle(title);
        document.setRevision("A");
        document.setVersionNumber(1L);
        document.setDocumentStatus("Approved");
        document.setDateModified(LocalDateTime.of(2024, 2, 20, 8, 0));
        document.setContractNumber(new HashSet<>(Set.of("CN-7")));
        document.setPackageNumber(new HashSet<>());
        document.setNumberOfMarkups(0);
        if (localFilePath != null) {
            document.setFilename(localFilePath.substring(localFilePath.lastIndexOf('/') + 1));
            document.setFileSize(2048L);
            document.setLocalDocumentFilePath(localFilePath);
        }
        return document;
    }

    private static MailUserInfo user(String userId, String name, String organization) {
        MailUserInfo user = new MailUserInfo();
        user.setUserId(userId);
        user.setName(name);
        user.setOrganizationName(organization);
        return user;
    }

    private static Mail mail(String mailId, String mailNo, String subject, LocalDateTime sent, String body,
                             MailUserInfo from, MailUserInfo to, DictionaryValue toStatus, MailProjectDetails project) {
        Mail mail = new Mail();
        mail.setMailId(mailId);
        mail.setMailNo(mailNo);
        mail.setSubject(subject);
        mail.setSentDate(sent);
        mail.setMailData(body);
        mail.setRichMailText(false);
        mail.setStatus("Open");
        mail.setCorrespondenceType("Transmittal");
        mail.setReasonForIssue("For Review");
        mail.setFromUserDetails(from);
        mail.setProjectDetails(project);
        MailUser recipient = new MailUser();
        recipient.setMailUserInfo(to);
        recipient.setDistributionType(MailDistributionType.TO);
        recipient.setStatus(toStatus);
        mail.setMailRecipients(new HashSet<>(Set.of(recipient)));
        mail.setLocalFileAttachments(new HashSet<>());
        mail.setDocumentAttachments(new HashSet<>());
        mail.setMailAttachments(new HashSet<>());
        mail.setFilesAreDownloaded(true);
        return mail;
    }

    private static DictionaryValue dictionaryValue(long id, String value) {
        DictionaryValue dictionaryValue = new DictionaryValue();
        dictionaryValue.setId(id);
        dictionaryValue.setValue(value);
        return dictionaryValue;
    }

    private static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        HashHelper.createHashFile(file, LoggerFactory.getLogger(SmallArchive.class));
    }
}
