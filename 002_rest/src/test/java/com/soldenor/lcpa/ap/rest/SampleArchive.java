/*
 * Fills an empty archive through the program's AR and INFO persistence units and its files folder,
 * for tests and for main. seed runs write inside one AR transaction, then stores a COMPLETE,
 * viewable ArchiveStatus at 100 percent in a separate INFO transaction, so each commits on its
 * own. write persists the entities in dependency order through small builder methods and writes
 * every referenced file through file. It also copies generated ids into the public fields.
 * moveDocumentFile, zipEntries and index are separate static helpers.
 */
package com.soldenor.lcpa.ap.rest;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.ArchiveInfoStatus;
import com.soldenor.lcpa.ap.backend.common.service.EntityManagerHelper;
import com.soldenor.lcpa.ap.backend.lucene.LuceneIndexingService;
import com.soldenor.lcpa.archive.manager.HashHelper;
import com.soldenor.lcpa.model.entity.info.ArchiveStatus;
import com.soldenor.lcpa.model.entity.lcpa.DictionaryValue;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.DocumentEventLog;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.FieldValue;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailAttachment;
import com.soldenor.lcpa.model.entity.lcpa.MailGroup;
import com.soldenor.lcpa.model.entity.lcpa.MailProjectDetails;
import com.soldenor.lcpa.model.entity.lcpa.MailRegistrationDetails;
import com.soldenor.lcpa.model.entity.lcpa.MailThread;
import com.soldenor.lcpa.model.entity.lcpa.MailThreadItem;
import com.soldenor.lcpa.model.entity.lcpa.MailUser;
import com.soldenor.lcpa.model.entity.lcpa.MailUserInfo;
import com.soldenor.lcpa.model.entity.lcpa.Note;
import com.soldenor.lcpa.model.entity.lcpa.PackageChangeObject;
import com.soldenor.lcpa.model.entity.lcpa.PackageCollaborator;
import com.soldenor.lcpa.model.entity.lcpa.PackageDistributor;
import com.soldenor.lcpa.model.entity.lcpa.PackageEvent;
import com.soldenor.lcpa.model.entity.lcpa.PackageEventChange;
import com.soldenor.lcpa.model.entity.lcpa.PackageFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.PackageHierarchy;
import com.soldenor.lcpa.model.entity.lcpa.PackageMailAttachment;
import com.soldenor.lcpa.model.entity.lcpa.PackageRegisteredDocument;
import com.soldenor.lcpa.model.entity.lcpa.PackageTransmittal;
import com.soldenor.lcpa.model.entity.lcpa.PackageType;
import com.soldenor.lcpa.model.entity.lcpa.PackageUserInfo;
import com.soldenor.lcpa.model.entity.lcpa.PackageVersion;
import com.soldenor.lcpa.model.entity.lcpa.Packages;
import com.soldenor.lcpa.model.entity.lcpa.ProjectInfo;
import com.soldenor.lcpa.model.entity.lcpa.RegisteredDocumentAttachment;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.persistence.EntityManager;

import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Test support: a small archive written through the program's own persistence units, laid out as
 * the download leaves it (files under archivefiles/ with their ".h" hash from HashHelper, the
 * project status in archive_info_db, the project info). Three documents (D-001 in two versions), a mail thread of
 * two mails with a local attachment, and two packages with a version, an event, a file, a mail,
 * a transmittal, a collaborator and a distributor. The ids are those the entities got.
 * main(folder [index]) makes such an archive folder for a manual run of the program.
 */
public final class SampleArchive {

    /**
     * Shared by ProjectInfo, the ArchiveStatus row and each mail's project details, so tests can
     * compare endpoint answers against them.
     */
    public static final String PROJECT_ID = "P-100", PROJECT_NAME = "Harbour Bridge";

    /**
     * Null until write runs; each is read from its entity after the owning persist, and
     * MaintenanceTest uses mail1 to load the seeded mail again.
     */
    public Long docA, docB, eventLog, mail1, mail2, localAttachment;
    public Long package1, version1, packageFile;
    /**
     * Ids of the five field types, in the order fieldType creates them.
     */
    public final List<Long> fieldTypes = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        // args[0] is made absolute before start, which writes archive.id and propkey into it and
        // points the system properties at it.
        try (ProgramContext program = ProgramContext.start(Paths.get(args[0]).toAbsolutePath())) {
            seed(program.context, program.destFolder);
            // The second argument, if given, must be exactly index to build the Lucene indexes
            // after seeding; any other value skips them.
            if (args.length > 1 && args[1].equals("index")) {
                index(program.context);
            }
        }
    }

    /** Builds both Lucene indexes as /rest/config/reindex does. */
    public static void index(ApplicationContext context) {
        LuceneIndexingService indexing = context.getBean(LuceneIndexingService.class);
        // The entity type is set on the service first, since generateIndex takes no argument of
        // its own.
        indexing.setEntityType(LuceneIndexingService.EntityType.BOTH);
        indexing.generateIndex();
    }

    public static SampleArchive seed(ApplicationContext context, Path filesFolder) {
        SampleArchive ids = new SampleArchive();
        EntityManagerHelper ems = context.getBean(EntityManagerHelper.class);
        // All AR writes run in one transaction, so a runtime failure in write rolls them all back;
        // files already written under archivefiles stay.
        new TransactionTemplate(context.getBean("transactionManagerH2AR", PlatformTransactionManager.class))
                .executeWithoutResult(status -> ids.write(ems.getEntityManagerAR(), filesFolder.resolve("archivefiles")));
        // The status goes to the INFO unit in its own transaction after the AR commit; if this one
        // fails, the AR data is already committed.
        new TransactionTemplate(context.getBean("transactionManagerH2INFO", PlatformTransactionManager.class))
                .executeWithoutResult(status -> {
                    ArchiveStatus archiveStatus = new ArchiveStatus();
                    archiveStatus.setStatus(ArchiveInfoStatus.COMPLETE.name());
                    archiveStatus.setProjectName(PROJECT_NAME);
                    archiveStatus.setProjectId(PROJECT_ID);
                    // Takes the product the runtime reports, so the status matches whichever
                    // product the started program uses.
                    archiveStatus.setProjectProduct(RuntimeProduct.getProduct().getDisplayName());
                    // Relative to archivefiles, matching the logo file that write creates.
                    archiveStatus.setProjectLogoLocalPath("logos/project.png");
                    archiveStatus.setDate(LocalDateTime.of(2024, 3, 1, 12, 0));
                    archiveStatus.setViewable(true);
                    archiveStatus.setTotalArchivePercentage(100);
                    ems.getEntityManagerINFO().persist(archiveStatus);
                });
        return ids;
    }

    private void write(EntityManager em, Path archiveFiles) {
        // Files are written before the entities that point at them; file returns the relative path
        // the entities store.
        file(archiveFiles, "logos/project.png", "project logo");
        file(archiveFiles, "logos/org-1.png", "organisation logo");
        ProjectInfo info = new ProjectInfo();
        info.setProjectSoldenorId(PROJECT_ID);
        info.setProjectName(PROJECT_NAME);
        info.setDataRevision(1);
        em.persist(info);

        // The two label types get their identifiers prefixed with their class's name; the returned
        // label types are not kept.
        FieldType discipline = fieldType(em, "discipline", "Discipline", FieldTypeClass.PROJECTFIELD_TYPE);
        fieldType(em, FieldTypeClass.DOC_LABEL.getName() + "title", "Drawing title", FieldTypeClass.DOC_LABEL);
        fieldType(em, FieldTypeClass.MAIL_LABEL.getName() + "subject", "Mail subject", FieldTypeClass.MAIL_LABEL);
        // This one priority FieldType is shared by both mails' form fields.
        FieldType priority = fieldType(em, "priority", "Priority", FieldTypeClass.MAILFORMFIELD);
        FieldType zone = fieldType(em, "zone", "Zone", FieldTypeClass.PACKAGE_PROJECTFIELD_TYPE);

        // Four document rows: D-001 revision B as version 2 and revision A as version 1, plus
        // D-002 and D-003. Only D-001 revision B and D-002 are kept, as docA and docB.
        Document a = document(em, archiveFiles, "D-001", "B", 2L, "Pump housing detail", discipline, "Mechanical");
        document(em, archiveFiles, "D-001", "A", 1L, "Pump housing detail", discipline, "Mechanical");
        Document b = document(em, archiveFiles, "D-002", "A", 1L, "Valve schedule", discipline, "Piping");
        document(em, archiveFiles, "D-003", "A", 1L, "Pump station layout", discipline, "Civil");
        // Set after persist; the document is managed, so the markup path is written when the
        // transaction commits.
        a.setLocalMarkupFilePath(file(archiveFiles, "2024-01-10/D-001_B_markup.xml", "<markups/>"));
        docA = a.getId();
        docB = b.getId();

        DocumentEventLog log = new DocumentEventLog();
        log.setDocument(a);
        // Dictionary ids 1 to 6 are given by hand across write; each id is used once, and a second
        // persist with the same id would fail.
        log.setEvent(dictionary(em, 1L, "Revised"));
        log.setEventType(dictionary(em, 2L, "Document"));
        log.setOrganization(dictionary(em, 3L, "Harbour Works"));
        log.setUser(dictionary(em, 4L, "Jane Doe"));
        log.setEventDate(LocalDateTime.of(2024, 1, 12, 9, 30));
        log.setRevision("B");
        log.setVersion(2L);
        em.persist(log);
        eventLog = log.getId();

        // one user info row per user, shared by the mails, as the download keeps them
        MailUserInfo jane = userInfo("u-1", "Jane Doe", "logos/org-1.png");
        MailUserInfo john = userInfo("u-2", "John Roe", "logos/org-1.png");
        DictionaryValue unread = dictionary(em, 5L, "Unread");
        Mail first = mail("m-1", "MAIL-001", "Pump housing for review", true, jane, john, unread, priority);
        LocalFileAttachment local = new LocalFileAttachment();
        local.setAttachmentId("att-1");
        local.setFileName("site-notes.txt");
        local.setLocalFilePath(file(archiveFiles, "2024-02-01/mail/site-notes.txt", "Site notes for the pump housing."));
        local.setDownloaded(true);
        first.getLocalFileAttachments().add(local);
        RegisteredDocumentAttachment registered = new RegisteredDocumentAttachment();
        registered.setMail(first);
        registered.setDocument(a);
        registered.setDocumentId(a.getDocumentId());
        registered.setDocumentNo("D-001");
        registered.setRevision("B");
        registered.setRegisteredAs("For review");
        first.getDocumentAttachments().add(registered);
        Note note = new Note();
        note.setFromUserId("u-1");
        note.setNotesContent("Please check the flange sizes.");
        first.setNotes(new HashSet<>(Set.of(note)));
        em.persist(first);
        // The second mail is the reply: sent box, rich text, one day later, with the sender and
        // recipient of the first swapped.
        Mail second = mail("m-2", "MAIL-002", "RE: Pump housing for review", false, john, jane, unread, priority);
        MailAttachment attachedMail = new MailAttachment();
        attachedMail.setMail(first);
        attachedMail.setMailId("m-1");
        attachedMail.setMailNo("MAIL-001");
        attachedMail.setSubject(first.getSubject());
        attachedMail.setSentDate(first.getSentDate());
        // Reuses the log's user and organization dictionary values instead of creating new ones
        // with the same ids.
        attachedMail.setFromName(log.getUser());
        attachedMail.setFromOrg(log.getOrganization());
        second.getMailAttachments().add(attachedMail);
        em.persist(second);
        // Read after both persists; localAttachment is reached through the first mail's attachment
        // set.
        mail1 = first.getId();
        mail2 = second.getId();
        localAttachment = local.getId();

        MailThread thread = new MailThread();
        thread.setThreadId("t-1");
        em.persist(thread);
        DictionaryValue reply = dictionary(em, 6L, "Reply");
        // The root item holds the thread; the reply item gets no thread, only the root as parent,
        // and is added to the root's replies.
        MailThreadItem root = threadItem(em, thread, null, first, reply);
        threadItem(em, null, root, second, reply);

        // Built by chained setters, then given the same user id the first mail's sender has.
        PackageUserInfo user = new PackageUserInfo().setUserName("Jane Doe").setOrganizationName("Harbour Works");
        user.setUserId("u-1");
        // pk-1 is the root package and pk-2 its only child; the parent's type, members and zone
        // field are set after persist and written at commit.
        Packages parent = packages(em, "pk-1", "PKG-001", "Pump package", true, null);
        parent.setPackageType(packageType(em));
        parent.setAdministrators(new HashSet<>(Set.of("Jane Doe")));
        parent.setEditors(new HashSet<>(Set.of("John Roe")));
        parent.setDistributors(new HashSet<>(Set.of("Harbour Works")));
        FieldValue zoneValue = new FieldValue();
        zoneValue.setFieldType(zone);
        zoneValue.setValue("North");
        zoneValue.setPackages(parent);
        parent.getProjectFields().put("zone", zoneValue);
        // The child's hierarchy names pk-1 as both parent and top parent, which holds for a tree
        // two levels deep.
        packages(em, "pk-2", "PKG-002", "Pump package, part 2", false, "pk-1");

        PackageVersion version = new PackageVersion();
        version.setVersionId("v-1");
        version.setVersion("1");
        version.setRevision("A");
        version.setPackageNumber("PKG-001");
        version.setTitle("Pump package");
        version.setPackages(parent);
        em.persist(version);
        // Links package version v-1 to document D-001 revision B.
        PackageRegisteredDocument packed = new PackageRegisteredDocument();
        packed.setVersion(version);
        packed.setDocument(a);
        packed.setDocumentId(a.getDocumentId());
        em.persist(packed);

        PackageEvent event = new PackageEvent();
        event.setPackageId(parent);
        event.setPackageEventsId("e-1");
        event.setEventType("CREATED");
        event.setUserName("Jane Doe");
        event.setTimeStamp(LocalDateTime.of(2024, 2, 2, 10, 0));
        // The change and its changed object are linked in both directions; only the event is
        // passed to persist.
        PackageEventChange change = new PackageEventChange();
        change.setObjectType("DOCUMENT");
        change.setEvents(event);
        PackageChangeObject changed = new PackageChangeObject();
        changed.setName("D-001");
        changed.setValue("added");
        changed.setEventChange(change);
        // Set.of and List.of give unmodifiable collections, so they are copied into a HashSet and
        // an ArrayList that can be changed later.
        change.setObjectIds(new HashSet<>(Set.of(changed)));
        event.setChanges(new ArrayList<>(List.of(change)));
        em.persist(event);

        PackageFileAttachment attachment = new PackageFileAttachment();
        attachment.setPackages(parent);
        attachment.setPackageId("pk-1");
        attachment.setAttachmentId("pa-1");
        attachment.setFileName("pump-spec.txt");
        attachment.setLocalFilePath(file(archiveFiles, "packages/pk-1/pump-spec.txt", "Pump specification."));
        attachment.setDownloaded(true);
        em.persist(attachment);

        // The first mail is attached to the package, and the second is its transmittal for version
        // v-1.
        PackageMailAttachment packageMail = new PackageMailAttachment();
        packageMail.setPackages(parent);
        packageMail.setMail(first);
        packageMail.setMailId("m-1");
        em.persist(packageMail);
        PackageTransmittal transmittal = new PackageTransmittal();
        transmittal.setPackages(parent);
        transmittal.setMail(second);
        transmittal.setTransmittalId("tr-1");
        transmittal.setVersion(version);
        em.persist(transmittal);

        PackageCollaborator collaborator = new PackageCollaborator();
        collaborator.setPackages(parent);
        collaborator.setPackageId("pk-1");
        collaborator.setRole("ADMINISTRATOR");
        collaborator.setUserId(user);
        em.persist(collaborator);
        MailGroup group = new MailGroup();
        group.setGroupId("g-1");
        group.setGroupName("Pump team");
        PackageDistributor distributor = new PackageDistributor();
        distributor.setPackages(parent);
        distributor.setPackageId("pk-1");
        // The distributor's user has no user id, and its group is never passed to persist on its
        // own.
        distributor.setUserId(new PackageUserInfo().setUserName("John Roe").setOrganizationName("Harbour Works"));
        distributor.setGroupId(group);
        em.persist(distributor);

        package1 = parent.getId();
        version1 = version.getId();
        packageFile = attachment.getId();
    }

    /**
     * Every type is created as STRING, and MaintenanceTest later turns priority into MULTI_SELECT;
     * the id is recorded after persist.
     */
    private FieldType fieldType(EntityManager em, String identifier, String label, FieldTypeClass typeClass) {
        FieldType type = new FieldType();
        type.setIdentifier(identifier);
        type.setLabel(label);
        type.setType("STRING");
        type.setFieldTypeClass(typeClass);
        em.persist(type);
        fieldTypes.add(type.getId());
        return type;
    }

    /**
     * Takes the id from the caller instead of a generated one; callers keep the ids distinct.
     */
    private static DictionaryValue dictionary(EntityManager em, long id, String value) {
        DictionaryValue dictionaryValue = new DictionaryValue();
        dictionaryValue.setId(id);
        dictionaryValue.setValue(value);
        em.persist(dictionaryValue);
        return dictionaryValue;
    }

    /**
     * Writes the document's file as number_revision.pdf under a fixed dated folder, then persists
     * the document with one discipline project field.
     */
    private static Document document(EntityManager em, Path archiveFiles, String number, String revision,
            long versionNumber, String title, FieldType discipline, String disciplineValue) {
        Document document = new Document();
        // Lowercased number and revision joined by a dash: D-001 with revision B gives d-001-b.
        document.setDocumentId(number.toLowerCase() + "-" + revision.toLowerCase());
        document.setDocumentNumber(number);
        document.setRevision(revision);
        document.setVersionNumber(versionNumber);
        document.setTitle(title);
        document.setDocumentStatus("Approved");
        document.setNumberOfMarkups(0);
        document.setDiscipline(disciplineValue);
        // One day is added per version number, so version 2 is dated one day after version 1.
        document.setDateModified(LocalDateTime.of(2024, 1, 10, 8, 0).plusDays(versionNumber));
        document.setFilename(number + "_" + revision + ".pdf");
        document.setLocalDocumentFilePath(file(archiveFiles, "2024-01-10/" + number + "_" + revision + ".pdf",
                "%PDF-1.4 " + number + " " + revision));
        document.setFileIsDownloaded(true);
        // The contract number drops the first two characters of the document number, so D-002
        // gives C-002; each document is also placed in package PKG-001.
        document.setContractNumber(new HashSet<>(Set.of("C-" + number.substring(2))));
        document.setPackageNumber(new HashSet<>(Set.of("PKG-001")));
        FieldValue value = new FieldValue();
        value.setFieldType(discipline);
        value.setValue(disciplineValue);
        value.setDocument(document);
        // The field value is keyed by its type's identifier and reachable only through this map;
        // it is not passed to persist by itself.
        document.getProjectFields().put(discipline.getIdentifier(), value);
        em.persist(document);
        return document;
    }

    /**
     * Only builds the object; nothing here persists it.
     */
    private static MailUserInfo userInfo(String userId, String name, String logo) {
        MailUserInfo info = new MailUserInfo();
        info.setUserId(userId);
        info.setName(name);
        info.setOrganizationId("o-1");
        info.setOrganizationName("Harbour Works");
        info.setLogoFileLocalPath(logo);
        return info;
    }

    /**
     * The inbox flag picks most values. True gives an inbox mail with plain text, Design and
     * priority High. False gives a sent mail a day later, with the subject as an HTML paragraph,
     * Construction and priority Normal.
     */
    private static Mail mail(String mailId, String mailNo, String subject, boolean inbox, MailUserInfo from,
            MailUserInfo toInfo, DictionaryValue toStatus, FieldType priority) {
        Mail mail = new Mail();
        mail.setMailId(mailId);
        mail.setMailNo(mailNo);
        mail.setSubject(subject);
        mail.setStatus("Sent");
        mail.setThreadId("t-1");
        mail.setInInBox(inbox);
        mail.setInSentBox(!inbox);
        mail.setInDraftBox(false);
        mail.setSentDate(LocalDateTime.of(2024, 2, 1, 9, 0).plusDays(inbox ? 0 : 1));
        mail.setMailData(inbox ? "Please review the housing detail.\nRegards, Jane" : "<p>" + subject + "</p>");
        mail.setRichMailText(!inbox);
        mail.setCorrespondenceType("Transmittal");
        mail.setAttribute1TypeNames(new HashSet<>(Set.of(inbox ? "Design" : "Construction")));
        MailProjectDetails project = new MailProjectDetails();
        project.setName(PROJECT_NAME);
        mail.setProjectDetails(project);
        MailRegistrationDetails registration = new MailRegistrationDetails();
        registration.setRegistered(false);
        mail.setMailRegistrationDetails(registration);
        mail.setFromUserDetails(from);
        MailUser to = new MailUser();
        to.setMailUserInfo(toInfo);
        to.setStatus(toStatus);
        mail.setMailRecipients(new HashSet<>(Set.of(to)));
        // The attachment sets start empty and modifiable, so write can add to them before persist.
        mail.setLocalFileAttachments(new HashSet<>());
        mail.setDocumentAttachments(new HashSet<>());
        mail.setMailAttachments(new HashSet<>());
        FieldValue value = new FieldValue();
        value.setFieldType(priority);
        value.setValue(inbox ? "High" : "Normal");
        value.setMail(mail);
        mail.getMailFormFields().put("priority", value);
        return mail;
    }

    private static MailThreadItem threadItem(EntityManager em, MailThread thread, MailThreadItem parent, Mail mail,
            DictionaryValue replyType) {
        // The item is persisted before it joins the parent's replies; replies starts as an empty
        // set so later items can be added to it.
        MailThreadItem item = new MailThreadItem();
        item.setMailThread(thread);
        item.setParent(parent);
        item.setMail(mail);
        item.setMailId(mail.getMailId());
        item.setReplyType(replyType);
        item.setReplies(new HashSet<>());
        em.persist(item);
        if (parent != null) {
            parent.getReplies().add(item);
        }
        return item;
    }

    private static Packages packages(EntityManager em, String packageId, String number, String title, boolean root,
            String parentId) {
        Packages packages = new Packages();
        packages.setPackageId(packageId);
        packages.setPackageNumber(number);
        packages.setTitle(title);
        packages.setState("OPEN");
        packages.setVersion("1");
        packages.setRevision("A");
        // isLeaf is always the opposite of root, so the root package is never a leaf.
        packages.setRoot(root);
        packages.setIsLeaf(!root);
        packages.setCreationTime(LocalDateTime.of(2024, 2, 1, 8, 0));
        // Only a child gets a hierarchy; its top parent is set to the direct parent.
        if (parentId != null) {
            PackageHierarchy hierarchy = new PackageHierarchy();
            hierarchy.setPackageId(packageId);
            hierarchy.setParentPackageId(parentId);
            hierarchy.setTopParentPackageId(parentId);
            packages.setPackageHierarchy(hierarchy);
        }
        em.persist(packages);
        return packages;
    }

    private static PackageType packageType(EntityManager em) {
        PackageType type = new PackageType();
        type.setName("Design package");
        type.setCode("DP");
        type.setActive(true);
        em.persist(type);
        return type;
    }

    /** Stores a document's file at another path under archivefiles, as a later download may. */
    public static void moveDocumentFile(ApplicationContext context, Long documentId, String relative, String content) {
        // The folder comes from the app.filesfolder system property, so it follows the last
        // ProgramContext.start rather than any seed argument.
        Path archiveFiles = Paths.get(System.getProperty("app.filesfolder"), "archivefiles");
        String path = file(archiveFiles, relative, content);
        EntityManagerHelper ems = context.getBean(EntityManagerHelper.class);
        // A bulk JPQL update in its own AR transaction; it bypasses the persistence context, so
        // Document objects already loaded elsewhere keep the old path. An unknown id updates no
        // row, but the file is still written.
        new TransactionTemplate(context.getBean("transactionManagerH2AR", PlatformTransactionManager.class))
                .executeWithoutResult(status -> ems.getEntityManagerAR()
                        .createQuery("UPDATE Document d SET d.localDocumentFilePath = :path WHERE d.id = :id")
                        .setParameter("path", path).setParameter("id", documentId).executeUpdate());
    }

    /** The entry names of a zip answer. */
    public static List<String> zipEntries(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Names come in stream order, directory entries included; an archive with no entries
            // gives an empty list.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    /** Writes a file under archivefiles with its hash file, and answers the stored relative path. */
    private static String file(Path archiveFiles, String relative, String content) {
        try {
            Path path = archiveFiles.resolve(relative);
            // Parent folders are created as needed, and Files.write replaces any existing file's
            // content.
            Files.createDirectories(path.getParent());
            Files.write(path, content.getBytes(StandardCharsets.UTF_8));
            // Called after the write, once the file's content is in place.
            HashHelper.createHashFile(path, LoggerFactory.getLogger(SampleArchive.class));
            return relative;
        } catch (IOException e) {
            // Wrapped unchecked because write runs inside TransactionTemplate lambdas, which
            // cannot throw IOException; in seed it also rolls back the AR transaction.
            throw new UncheckedIOException(e);
        }
    }
}
