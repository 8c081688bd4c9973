/*
 * Reads and writes archive records (packages, their hierarchy, file attachments, mails, users,
 * groups and related details) through JPA, for the package and mail download work. Each public
 * method takes the caller's EntityManager and runs under Spring's @Transactional. Lookups come in
 * two shapes: full lists or projected Object[] rows, and single-entity finders that return null
 * instead of throwing. Finders differ on duplicates: some accept only an exact single match,
 * others take the first of several. Bulk JPQL updates relink entities by id or set download flags,
 * and most methods wrap a RuntimeException in DownloadClientException.
 */
package com.soldenor.lcpa.archive.manager;

import com.soldenor.lcpa.archive.exception.DownloadClientException;
import com.soldenor.lcpa.model.entity.info.RetryData;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailGroup;
import com.soldenor.lcpa.model.entity.lcpa.MailProjectDetails;
import com.soldenor.lcpa.model.entity.lcpa.MailRegistrationDetails;
import com.soldenor.lcpa.model.entity.lcpa.MailThread;
import com.soldenor.lcpa.model.entity.lcpa.MailUserInfo;
import com.soldenor.lcpa.model.entity.lcpa.OAuthDetails;
import com.soldenor.lcpa.model.entity.lcpa.PackageFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.PackageHierarchy;
import com.soldenor.lcpa.model.entity.lcpa.PackageMailAttachment;
import com.soldenor.lcpa.model.entity.lcpa.PackageRegisteredDocument;
import com.soldenor.lcpa.model.entity.lcpa.PackageTransmittal;
import com.soldenor.lcpa.model.entity.lcpa.PackageType;
import com.soldenor.lcpa.model.entity.lcpa.PackageUserInfo;
import com.soldenor.lcpa.model.entity.lcpa.PackageVersion;
import com.soldenor.lcpa.model.entity.lcpa.Packages;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.io.IOException;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lazy, prototype-scoped component: the bean is created only when first needed, and each lookup or
 * injection gets a new instance. The class has no fields, so all its state comes from the
 * EntityManager and arguments passed in.
 */
@Lazy
@Component
@Scope("prototype")
public class ArchivePackageDownloadClientT {

    /**
     * Loads every PackageFileAttachment row with no filter, so the list grows with the whole
     * table; an empty table yields an empty list.
     */
    @Transactional
    public List<PackageFileAttachment> getPackageFileDownloadInDb(EntityManager em) {
        try {
            TypedQuery<PackageFileAttachment> query =
                    em.createQuery("SELECT p FROM PackageFileAttachment p", PackageFileAttachment.class);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Returns all attachments whose packageId equals the argument; no match gives an empty list,
     * not null.
     */
    @Transactional
    public List<PackageFileAttachment> getPackageFileByPackageIdDownloadInDb(EntityManager em, String packageId) {
        try {
            TypedQuery<PackageFileAttachment> query =
                    em.createQuery("SELECT p FROM PackageFileAttachment p where p.packageId=:packageId",
                                                   PackageFileAttachment.class)
                      .setParameter("packageId", packageId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Returns the attachment only when exactly one row has this attachmentId; zero rows or
     * duplicates (say two rows sharing an id) both give null, so callers cannot tell "missing"
     * from "ambiguous".
     */
    @Transactional
    public PackageFileAttachment getPackageFileById(EntityManager em, String attachmentId) {
        try {
            TypedQuery<PackageFileAttachment> query = em
                    .createQuery("SELECT p FROM PackageFileAttachment p where p.attachmentId=:attachmentId",
                                 PackageFileAttachment.class)
                    .setParameter("attachmentId", attachmentId);

            // getResultList is called here and again below, so the query runs twice; the second
            // call returns the same single row only if no other write lands between the two.
            if (query.getResultList().size() != 1) {
                return null;
            }

            return query.getResultList().get(0);
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Bulk JPQL delete: it goes straight to the database, skips entity-level cascades, and leaves
     * any already loaded instance of that attachment in the persistence context.
     */
    @Transactional
    public void deleteFileById(EntityManager em, String attachmentId) {
        try {
            em.createQuery("Delete from PackageFileAttachment p where p.attachmentId=:attachmentId")
              .setParameter("attachmentId", attachmentId).executeUpdate();
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Projection rows are [packageId, lastUpdatedOn], in that order, one per package.
     */
    @Transactional
    public List<Object[]> getAllPackagesInDb(EntityManager em) {
        try {
            return em.createQuery("SELECT p.packageId, p.lastUpdatedOn FROM Packages p").getResultList();
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Looks up the Document named by the attachment's documentId; the result is non-null only for
     * an exact single match. A null docAttachment fails with a NullPointerException before the try
     * block can wrap it.
     */
    @Transactional
    public Document findDocument(EntityManager em, PackageRegisteredDocument docAttachment) {
        Document result = null;
        try {
            TypedQuery<Document> query =
                    em.createQuery("SELECT c FROM Document c where c.documentId=:documentId", Document.class);
            query.setParameter("documentId", docAttachment.getDocumentId());

            if (query.getResultList().size() == 1) {
                result = query.getResultList().get(0);
            }
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
        return result;
    }

    /**
     * Unlike findDocument, this takes the first of any number of matches for the userId, so
     * duplicate user rows do not make it return null.
     */
    @Transactional
    public PackageUserInfo findUserInfo(EntityManager em, PackageUserInfo userInfo) {
        PackageUserInfo userInfoInDb = null;

        try {
            TypedQuery<PackageUserInfo> query =
                    em.createQuery("SELECT c FROM PackageUserInfo c where c.userId=:userId", PackageUserInfo.class);
            query.setParameter("userId", userInfo.getUserId());

            if (query.getResultList().size() >= 1) {
                userInfoInDb = query.getResultList().get(0);
            }

            return userInfoInDb;

        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Resolves a mail attachment to its Mail by mailId, returning null unless exactly one Mail has
     * that id.
     */
    @Transactional
    public Mail findMail(EntityManager em, PackageMailAttachment mailAttachment) {
        Mail result = null;

        try {
            TypedQuery<Mail> query = em.createQuery("SELECT c FROM Mail c where c.mailId=:mailId", Mail.class);
            query.setParameter("mailId", mailAttachment.getMailId());

            if (query.getResultList().size() == 1) {
                result = query.getResultList().get(0);
            }
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
        return result;
    }

    /**
     * Moves rows under a new top parent: any row whose parent is packageId, whose current top
     * parent is packageId, or whose parent is topPackageId gets topParentPackageId = topPackageId.
     * For packageId "B" and topPackageId "A", children of B, rows topped by B and children of A
     * all end up topped by A.
     */
    @Transactional
    public void updateHierarchyByPackageId(final EntityManager em, String packageId, String topPackageId) {

        try {
            em.createQuery("Update PackageHierarchy c set " + "c.topParentPackageId=:topPackageId "
                           + "where c.parentPackageId=:packageId " + "OR c.topParentPackageId=:packageId "
                           + "or c.parentPackageId=:topPackageId").setParameter("packageId", packageId)
              .setParameter("topPackageId", topPackageId).executeUpdate();
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Matches on the row's own packageId and takes the first match, or null when there is none.
     */
    @Transactional
    public PackageHierarchy findHierarchyByPackageId(final EntityManager em, String packageId) {
        PackageHierarchy result = null;

        try {
            TypedQuery<PackageHierarchy> query =
                    em.createQuery("SELECT c FROM PackageHierarchy c " + "where c.packageId=:packageId",
                                                   PackageHierarchy.class);
            query.setParameter("packageId", packageId);
            if (query.getResultList().size() >= 1) {
                result = query.getResultList().get(0);
            }
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
        return result;
    }

    /**
     * getPackage goes through this, not the Spring proxy, so it runs in this method's transaction.
     * Its own failures arrive already wrapped and get wrapped again here.
     */
    @Transactional
    public void deletePackage(final EntityManager em, String packageId) {
        try {
            Packages packages = getPackage(em, packageId);
            if (packages != null) {
                // Bulk delete by packageId: cascades on Packages associations do not run, and the
                // instance loaded by getPackage stays in the persistence context after its row is
                // gone.
                em.createQuery("DELETE from Packages p where p.packageId=:packageId")
                  .setParameter("packageId", packageId).executeUpdate();
            }
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Selects by parentPackageId, so it returns the direct children of packageId; no children
     * gives an empty list.
     */
    @Transactional
    public List<PackageHierarchy> findHierarchy(final EntityManager em, String packageId) {
        try {
            TypedQuery<PackageHierarchy> query =
                    em.createQuery("SELECT c FROM PackageHierarchy c " + "where c.parentPackageId=:packageId",
                                                   PackageHierarchy.class);
            query.setParameter("packageId", packageId);

            return query.getResultList();

        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }

    }

    /**
     * Selects by the row's own packageId, like findHierarchyByPackageId, but returns every match.
     * It gives null rather than an empty list when nothing matches, so callers must null-check,
     * unlike findHierarchy.
     */
    @Transactional
    public List<PackageHierarchy> findHierarchyListByPackageId(final EntityManager em, String packageId) {
        List<PackageHierarchy> result = null;

        try {
            TypedQuery<PackageHierarchy> query = em
                    .createQuery("SELECT c FROM PackageHierarchy c " + "where c.packageId=:packageId",
                                 PackageHierarchy.class);
            query.setParameter("packageId", packageId);

            if (query.getResultList().size() >= 1) {
                result = query.getResultList();
            }

        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
        return result;
    }

    /**
     * The transmittal's transmittalId is used as the Mail's mailId, so a transmittal and its mail
     * share one identifier; the mail is returned only for an exact single match.
     */
    @Transactional
    public Mail findTransmittalMail(EntityManager em, PackageTransmittal transmittal) {
        Mail result = null;

        try {
            TypedQuery<Mail> query = em.createQuery("SELECT c FROM Mail c where c.mailId=:mailId", Mail.class);
            query.setParameter("mailId", transmittal.getTransmittalId());

            if (query.getResultList().size() == 1) {
                result = query.getResultList().get(0);
            }
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }

        return result;
    }

    /**
     * Only retry entries whose objectType is the literal 'mail' are returned; other object types
     * are left out.
     */
    @Transactional
    public List<RetryData> getRetryMailsInDb(final EntityManager em) throws DownloadClientException {
        try {
            List<RetryData> resultList =
                    em.createQuery("SELECT p FROM RetryData p where p.objectType = 'mail'").getResultList();
            return resultList;
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }

    }

    /**
     * Projection rows are [attachmentId, downloaded] for every LocalFileAttachment.
     */
    @Transactional
    public List<Object[]> getLocalAttachmentsInDb(EntityManager em) {
        try {
            return em.createQuery("SELECT p.attachmentId, p.downloaded FROM LocalFileAttachment p").getResultList();
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Returns the first Packages row with this packageId, or null; duplicates do not make it fail.
     */
    @Transactional
    public Packages getPackage(EntityManager em, String packageID) {
        Packages result = null;
        try {
            TypedQuery<Packages> query =
                    em.createQuery("SELECT c FROM Packages c where c.packageId= :packageId", Packages.class);
            query.setParameter("packageId", packageID);
            if (query.getResultList().size() >= 1) {
                result = query.getResultList().get(0);
            }

        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }

        return result;

    }

    /**
     * Selects only packageId from every Packages row, with no filter.
     */
    @Transactional
    public List<Object[]> getPackageList(EntityManager em) {
        try {
            return (List<Object[]>) em.createQuery("SELECT c.packageId FROM Packages c ").getResultList();
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Returns the version only when exactly one row carries this versionId; otherwise null.
     */
    @Transactional
    public PackageVersion getPackageVersion(EntityManager em, String versionId) {
        PackageVersion result = null;

        try {
            TypedQuery<PackageVersion> query =
                    em.createQuery("SELECT c FROM PackageVersion c where c.versionId = :versionId",
                                                   PackageVersion.class);
            query.setParameter("versionId", versionId);
            if (query.getResultList().size() == 1) {
                result = query.getResultList().get(0);
            }
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }

        return result;
    }

    /**
     * em.merge copies the state onto a managed instance, inserting when no row with that identity
     * exists and updating otherwise. The argument itself stays unmanaged.
     */
    @Transactional
    public void mergePackage(EntityManager em, Packages packages) {
        try {
            em.merge(packages);
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Delegates to mergePackage through this, not the proxy, so it shares this method's
     * transaction and its merge semantics. A failure is wrapped once there and once more here.
     */
    @Transactional
    public void persistPackage(EntityManager em, Packages packages) {
        try {
            mergePackage(em, packages);
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Merges the type, inserting or updating by its identity; the caller's instance is not made
     * managed.
     */
    @Transactional
    public void persistPackageTypes(EntityManager em, PackageType types) {
        try {
            em.merge(types);
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Only rows whose packageId IS NULL are returned, so the second element of each [id,
     * packageId, parentPackageId] row is null; the EntityManager parameter here is named tm.
     */
    @Transactional
    public List<Object[]> getPackageHierarchyInDb(EntityManager tm) {
        try {
            return tm
                    .createQuery("SELECT p.id,p.packageId, p.parentPackageId FROM PackageHierarchy p where p.packageId IS NULL")
                    .getResultList();
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * The managed copy returned by merge is not used, so later changes to userInfo do not reach
     * the database unless it is merged again.
     */
    @Transactional
    public void saveUser(EntityManager em, PackageUserInfo userInfo) {
        try {
            PackageUserInfo packageUsers = em.merge(userInfo);
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }

    }

    /**
     * Returns all PackageUserInfo rows for the userId, an empty list when none, where findUserInfo
     * returns just the first or null.
     */
    @Transactional
    public List<PackageUserInfo> getUserInfo(EntityManager em, String userId) {
        try {
            return em.createQuery("SELECT p FROM PackageUserInfo p where p.userId=:userId")
                     .setParameter("userId", userId).getResultList();
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Same query as getGroup but reduced to the first group, or null when the list is empty.
     */
    @Transactional
    public MailGroup getMailGroup(EntityManager em, String groupId) {
        try {
            List groups = em.createQuery("SELECT p FROM MailGroup p where p.groupId=:groupId")
                            .setParameter("groupId", groupId).getResultList();
            if (groups.isEmpty()) {
                return null;
            }
            return (MailGroup) groups.get(0);
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    @Transactional
    public List<MailGroup> getGroup(EntityManager em, String groupId) {
        try {
            return em.createQuery("SELECT p FROM MailGroup p where p.groupId=:groupId")
                     .setParameter("groupId", groupId).getResultList();
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Names transactionManagerH2AR explicitly, where the other methods use the default transaction
     * manager. The EntityManager passed in must belong to that manager's persistence unit for the
     * merge to join its transaction.
     */
    @Transactional(transactionManager = "transactionManagerH2AR")
    public void saveGroupUser(EntityManager em, MailGroup mailGroup) {
        try {
            em.merge(mailGroup);
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Two separate bulk updates on the same row id set packagesId and then parentPackages.
     * Failures are not wrapped here, so JPA's own RuntimeException reaches the caller, and both
     * updates commit or roll back with the surrounding transaction.
     */
    @Transactional
    public void updatePackageHierarchy(EntityManager em, final Long id, Packages packages, Packages parentPackage) {
        em.createQuery("UPDATE PackageHierarchy SET packagesId=:packages WHERE id=:id").setParameter("id", id)
          .setParameter("packages", packages).executeUpdate();
        em.createQuery("UPDATE PackageHierarchy SET parentPackages=:parantPackage WHERE id=:id").setParameter("id", id)
          .setParameter("parantPackage", parentPackage).executeUpdate();
    }

    /**
     * Narrower than updateHierarchyByPackageId: only rows whose parentPackageId equals parentId
     * get the new top parent.
     */
    @Transactional
    public void updateTopParent(EntityManager em, String topParentId, String parentId) {
        em.createQuery("UPDATE PackageHierarchy SET topParentPackageId=:topParentId WHERE parentPackageId=:parentId")
          .setParameter("topParentId", topParentId).setParameter("parentId", parentId).executeUpdate();
    }

    /**
     * Links the version row with versionId id to the given Packages entity. As with the other
     * update helpers below, exceptions are not wrapped.
     */
    @Transactional
    public void updatePackageVersion(EntityManager em, String id, Packages packages) {
        em.createQuery("UPDATE PackageVersion SET packages=:packages WHERE versionId=:id").setParameter("id", id)
          .setParameter("packages", packages).executeUpdate();
    }

    /**
     * Matches collaborator rows on their packageId column, so every collaborator of that package
     * is pointed at the given entity.
     */
    @Transactional
    public void updatePackageCollaborator(EntityManager em, String id, Packages packages) {
        em.createQuery("UPDATE PackageCollaborator SET packages=:packages WHERE packageId=:id").setParameter("id", id)
          .setParameter("packages", packages).executeUpdate();
    }

    /**
     * Relinks the attachment found by attachmentId to packageInDb.
     */
    @Transactional
    public void updatePackageAttachments(EntityManager em, String id, Packages packageInDb, String attachmentId) {
        em.createQuery("UPDATE PackageFileAttachment SET packages=:packages where attachmentId=:attachmentId")
          .setParameter("packages", packageInDb).setParameter("attachmentId", attachmentId).executeUpdate();
    }

    /**
     * Two bulk updates keyed by transmittalId set the package link and then the version link; both
     * run in the one transaction.
     */
    @Transactional
    public void updatePackageTransmittal(EntityManager em, String id, Packages packageInDb, PackageVersion version,
                                         String transmittalId) {
        em.createQuery("UPDATE PackageTransmittal SET packages=:packages where transmittalId=:transmittalId")
          .setParameter("packages", packageInDb).setParameter("transmittalId", transmittalId).executeUpdate();
        em.createQuery("UPDATE PackageTransmittal SET version=:version where transmittalId=:transmittalId")
          .setParameter("version", version).setParameter("transmittalId", transmittalId).executeUpdate();
    }

    /**
     * Matches distributor rows on packageId and points them all at the given Packages entity.
     */
    @Transactional
    public void updatePackageDistributor(EntityManager em, String id, Packages packages) {
        em.createQuery("UPDATE PackageDistributor SET packages=:packages WHERE packageId=:id").setParameter("id", id)
          .setParameter("packages", packages).executeUpdate();
    }

    /**
     * Here the id argument is matched against packageEventsId rather than packageId.
     */
    @Transactional
    public void updatePackageEvent(EntityManager em, String id, Packages packages) {
        em.createQuery("UPDATE PackageEvent SET packages=:packages WHERE packageEventsId=:id").setParameter("id", id)
          .setParameter("packages", packages).executeUpdate();
    }

    /**
     * Restricted to fieldTypeClass 'PACKAGE_PROJECTFIELD_TYPE'; an identifier defined only under
     * another class gives null, and duplicates give the first match.
     */
    @Transactional
    public FieldType getFieldTypeIdentifier(EntityManager em, String identifier) {
        FieldType result = null;
        try {
            TypedQuery<FieldType> query =
                    em.createQuery("SELECT c FROM FieldType c where c.identifier=:identifier and c.fieldTypeClass='PACKAGE_PROJECTFIELD_TYPE'",
                                                   FieldType.class);
            query.setParameter("identifier", identifier);
            if (query.getResultList().size() >= 1) {
                result = query.getResultList().get(0);
            }

        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }

        return result;

    }

    /**
     * Saves one attachment's download state and keeps the package's filesAreDownloaded flag in
     * step with its attachments.
     */
    @Transactional
    public void updatePacakgeWithFileInfo(EntityManager em, Packages packages, PackageFileAttachment attachment) {
        // The flag is computed from the in-memory attachment list before the database update, so
        // the passed attachment's new state counts only if that list already holds it with that
        // state. An empty list counts as all downloaded.
        boolean allAttachmentsDownloaded = true;
        for (PackageFileAttachment element : packages.getLocalFileAttachments()) {
            if (!element.isDownloaded()) {
                allAttachmentsDownloaded = false;
                break;
            }
        }

        // Writes the attachment's downloaded flag, local path and package link by entity id,
        // bypassing the persistence context.
        em.createQuery("UPDATE PackageFileAttachment SET downloaded=:downloaded, localFilePath=:localFilePath, packages=:packages WHERE id=:id")
          .setParameter("id", attachment.getId()).setParameter("downloaded", attachment.isDownloaded())
          .setParameter("localFilePath", attachment.getLocalFilePath()).setParameter("packages", packages)
          .executeUpdate();
        // A null stored flag counts as false, and the package row is written only when the
        // computed value differs. With a null flag and every attachment downloaded, false != true,
        // so filesAreDownloaded becomes true; with a true flag and one pending attachment it
        // becomes false.
        if ((packages.getFilesAreDownloaded() != null && packages.getFilesAreDownloaded()) != allAttachmentsDownloaded) {
            em.createQuery("UPDATE Packages SET filesAreDownloaded=:filesAreDownloaded WHERE id=:id")
              .setParameter("id", packages.getId()).setParameter("filesAreDownloaded", allAttachmentsDownloaded)
              .executeUpdate();
        }
    }

    /**
     * Returns the thread only for an exact single threadId match; none or duplicates give null.
     */
    @Transactional
    public MailThread getMailThread(EntityManager em, String threadId) {
        MailThread result = null;
        try {
            TypedQuery<MailThread> query =
                    em.createQuery("SELECT c FROM MailThread c where c.threadId=:threadId", MailThread.class);
            query.setParameter("threadId", threadId);

            if (query.getResultList().size() == 1) {
                result = query.getResultList().get(0);
            }

        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }

        return result;

    }

    /**
     * Finds stored project details equal to the given ones on name, address1 and logoPath,
     * returning null unless exactly one row matches.
     */
    @Transactional
    public MailProjectDetails getMailProjectDetails(EntityManager em, MailProjectDetails details) {
        MailProjectDetails result = null;
        try {
            TypedQuery<MailProjectDetails> query = em
                    .createQuery("SELECT c FROM MailProjectDetails c " + "where ((:name IS NULL AND c.name IS NULL) OR c.name = :name)"
                                 + " AND ((:address1 IS NULL AND c.address1 IS NULL) OR c.address1 = :address1)"
                                 + " AND ((:logoPath IS NULL AND c.logoPath IS NULL) OR c.logoPath = :logoPath)",
                                 MailProjectDetails.class);

            query.setParameter("name", details.getName());
            query.setParameter("address1", details.getAddress1());
            query.setParameter("logoPath", details.getLogoPath());

            if (query.getResultList().size() == 1) {
                result = query.getResultList().get(0);
            }

        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }

        return result;

    }

    /**
     * Plain equality on userId, organizationId and organizationName, with no null-aware branch, so
     * a null field cannot match a null column through these tests. The first of several matches is
     * returned.
     */
    @Transactional
    public MailUserInfo getMailUserInfo(EntityManager em, MailUserInfo details) {
        MailUserInfo result = null;
        try {
            TypedQuery<MailUserInfo> query = em.createQuery("SELECT c FROM MailUserInfo c "
                                                            + "where c.userId = :userId "
                                                            + "AND c.organizationId = :organizationId "
                                                            + "AND c.organizationName = :organizationName ",
                                                            MailUserInfo.class);

            query.setParameter("userId", details.getUserId());
            query.setParameter("organizationId", details.getOrganizationId());
            query.setParameter("organizationName", details.getOrganizationName());

            if (!query.getResultList().isEmpty()) {
                result = query.getResultList().get(0);
            }

        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }

        return result;

    }

    /**
     * Finds registration details by userId; a null userId matches rows whose userId is null, and
     * only an exact single match is returned.
     */
    @Transactional
    public MailRegistrationDetails getMailRegistrationDetails(EntityManager em, MailRegistrationDetails details) {
        MailRegistrationDetails result = null;
        try {
            TypedQuery<MailRegistrationDetails> query = em.createQuery("SELECT c FROM MailRegistrationDetails c "
                                                                       + "where  (:userId IS NULL AND c.userId IS NULL) OR c.userId = :userId ",
                                                                       MailRegistrationDetails.class);

            query.setParameter("userId", details.getUserId());

            if (query.getResultList().size() == 1) {
                result = query.getResultList().get(0);
            }

        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }

        return result;

    }

    /**
     * Rows are [id, mailId]; updateMailAttachment reads element 0 of such a row as the attachment
     * id.
     */
    @Transactional
    public List<Object[]> getMailAttachmentIdsInDb(EntityManager em) {
        try {
            return em.createQuery("SELECT p.id, p.mailId FROM MailAttachment p").getResultList();
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Rows are [id, mailId] for thread items, in the shape updateMailThread expects.
     */
    @Transactional
    public List<Object[]> getMailThreadItemIdsInDb(EntityManager em) {
        try {
            return em.createQuery("SELECT p.id, p.mailId FROM MailThreadItem p").getResultList();
        } catch (RuntimeException e) {
            throw new DownloadClientException(e);
        }
    }

    /**
     * Takes one row from getMailAttachmentIdsInDb and links the attachment with id objects[0] to
     * mail; objects must hold at least one element.
     */
    @Transactional
    public void updateMailAttachment(EntityManager em, Object[] objects, Mail mail) {
        em.createQuery("UPDATE MailAttachment SET mail=:mail WHERE id=:id").setParameter("id", objects[0])
          .setParameter("mail", mail).executeUpdate();
    }

    /**
     * Same pattern as updateMailAttachment for thread items: objects[0] is the item id, and mail
     * is the new link.
     */
    @Transactional
    public void updateMailThread(EntityManager em, Object[] objects, Mail mail) {
        em.createQuery("UPDATE MailThreadItem SET mail=:mail WHERE id=:id").setParameter("id", objects[0])
          .setParameter("mail", mail).executeUpdate();
    }

    /**
     * Mail counterpart of updatePacakgeWithFileInfo: saves one attachment's download state and
     * realigns the mail's filesAreDownloaded flag. The all-downloaded check reads the in-memory
     * list first, and an empty list counts as true.
     */
    @Transactional
    public void checkAndUpdateFileAttachmentsDownloaded(EntityManager em, Mail mail, LocalFileAttachment attachment) {
        boolean allAttachmentsDownloaded = true;

        for (LocalFileAttachment element : mail.getLocalFileAttachments()) {
            if (!element.isDownloaded()) {
                allAttachmentsDownloaded = false;
                break;
            }
        }

        // Unlike the package variant, no owner link is written; only the downloaded flag and local
        // path of the row with this id change.
        em.createQuery("UPDATE LocalFileAttachment SET downloaded=:downloaded, localFilePath=:localFilePath WHERE id=:id")
          .setParameter("id", attachment.getId()).setParameter("downloaded", attachment.isDownloaded())
          .setParameter("localFilePath", attachment.getLocalFilePath()).executeUpdate();

        // A null flag is read as false, and the mail row is written only on change. A null flag
        // with a pending attachment leaves it untouched, since false equals false.
        if ((mail.getFilesAreDownloaded() == null ? false : mail.getFilesAreDownloaded()) != allAttachmentsDownloaded) {
            em.createQuery("UPDATE Mail SET filesAreDownloaded=:filesAreDownloaded WHERE id=:id")
              .setParameter("id", mail.getId()).setParameter("filesAreDownloaded", allAttachmentsDownloaded)
              .executeUpdate();
        }
    }

    /**
     * Expects at most one OAuthDetails row: none gives null through NoResultException, while more
     * than one raises NonUniqueResultException, which is not caught here.
     */
    @Transactional
    public String getUserName(EntityManager em) {
        try {
            OAuthDetails oAuthDetails = em.createQuery("SELECT c FROM OAuthDetails c", OAuthDetails.class).getSingleResult();
            JsonNode jsonNode = getJsonNode(oAuthDetails);
            // If lobby is null or false, the name comes from the nested certificateUser object; if
            // lobby is true, it comes from the top-level name. A null node, from missing details,
            // yields null.
            return jsonNode == null ? null : (oAuthDetails.getLobby() == null || !oAuthDetails.getLobby()) ? jsonNode.get("certificateUser").get("name").textValue() : jsonNode.get("name").textValue();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Parses the stored certificate details text as JSON with a new Jackson ObjectMapper on each
     * call.
     */
    private JsonNode getJsonNode(OAuthDetails oauthDetails) {
        JsonNode obj = null;
        try {
            if (oauthDetails != null) {
                // A parse failure is rethrown; obj stays null only when no details are given.
                obj = new ObjectMapper().readTree(oauthDetails.getCertificateDetails());
            }
        } catch (IOException ex) {
            throw new DownloadClientException(new IllegalStateException("Stored certificate details could not be parsed", ex));
        }
        return obj;
    }
}
