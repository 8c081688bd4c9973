/*
 * Stores package metadata from a download run in the archive database and writes package file
 * attachments to disk. packageMetaDataReceived resolves linked mails, documents, users, groups and
 * field types. It then merges the data onto an existing package row, or persists a new one and
 * re-links hierarchy, versions, transmittals and attachments. saveFile streams an HTTP entity into
 * a dated folder, checks free disk space on a side thread while it writes, and records the local
 * path and downloaded flag. Most database work is forwarded to ArchivePackageDownloadClientT with
 * either the archive or the info entity manager, and the volatile stopProcessing flag is shared
 * between callers and that side thread.
 */
package com.soldenor.lcpa.archive.manager;

import com.soldenor.lcpa.archive.apiclient.ApiFileType;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;
import com.soldenor.lcpa.archive.downloader.packages.PackageDataDownloadResult;
import com.soldenor.lcpa.archive.downloader.packages.PackageDownloadClient;
import com.soldenor.lcpa.archive.exception.DownloadClientException;
import com.soldenor.lcpa.archive.message.LcpaLogMessage;
import com.soldenor.lcpa.archive.message.LcpaLogMessageContext;
import com.soldenor.lcpa.archive.message.LcpaLogMessageData;
import com.soldenor.lcpa.model.dto.mailgroup.MailGroupDto;
import com.soldenor.lcpa.model.dto.mailgroup.MailGroupUser;
import com.soldenor.lcpa.model.entity.info.RetryData;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.FieldSpecification;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.FieldValue;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailGroup;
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
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FilenameUtils;
import org.apache.hc.core5.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Prototype scope gives every lookup or injection its own instance, created only on first use, so
 * archiveFilesPath and stopProcessing are held per instance.
 */
@Lazy
@Component
@Scope(scopeName = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ArchivePackageDownloadClient implements PackageDownloadClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(ArchivePackageDownloadClient.class);

	/**
	 * Builds the per-day folder name from a package creation time, in year-month-day form, used by
	 * getAttahcmentFile.
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	/**
	 * Archive unit; passed to almost every delegate call in this class.
	 */
	@PersistenceContext(unitName = "persistenceUnitAR")
	private EntityManager entityManager;

	/**
	 * Info unit; used only for retry data, in getRetryMailsInDb and deleteRetryDataForPackageId.
	 */
	@PersistenceContext(unitName = "persistenceUnitINFO")
	private EntityManager entityManagerInfo;
	/**
	 * Root folder for saved files and for the nofiledownload and nosave marker files; it is set
	 * only through setArchiveFilesPath.
	 */
	private String archiveFilesPath;

	/**
	 * Written over a finished download when the nosave marker exists, leaving a zero-byte file at
	 * the recorded path.
	 */
	private static final byte[] EMPTY = new byte[0];

	@Autowired
	private LcpaLogMessageContext lcpaLogMessageContext;

	@Autowired
	private DictValueLocalManager dictManager;

	/**
	 * Volatile because the free-space thread in saveFile writes it, and callers of stopProcessing
	 * and enableProcessing write it from other threads.
	 */
	private volatile boolean stopProcessing;
	/**
	 * Every private database helper below forwards to this component and passes it the entity
	 * manager to use.
	 */
	@Autowired
	private ArchivePackageDownloadClientT archivePackageDownloadClient;

	/**
	 * Collects the package ids of stored attachments whose downloaded flag is false; the set drops
	 * repeats, so a package with three pending files appears once.
	 */
	public Set<String> getPackageIdsWithoutFiles() throws DownloadClientException {
		List<PackageFileAttachment> filesIdDb = getPackageFileDownloadInDb();

		Set<String> result = new HashSet<>();
		for (PackageFileAttachment file : filesIdDb) {
			if (!file.isDownloaded()) {
				result.add(file.getPackageId());
			}
		}
		return result;
	}

	/**
	 * Each row's first column is returned when its second column prints as "true" in any case, so
	 * both a Boolean and a text flag pass; a null list gives an empty set.
	 */
	public Set<String> getDownloadedLocalAttachments() throws DownloadClientException {
		List<Object[]> localAttachmentsInDb = getLocalAttachmentsInDb();
		Set<String> result = new HashSet<>();
		if (null != localAttachmentsInDb) {
			for (Object[] obj : localAttachmentsInDb) {
				if ("true".equalsIgnoreCase(obj[1].toString())) {
					result.add(obj[0].toString());
				}
			}
		}
		return result;

	}

	/**
	 * Uses the same rows as getDownloadedLocalAttachments but keeps every first column, whatever
	 * the flag.
	 */
	public Set<String> getLocalAttachments() throws DownloadClientException {
		List<Object[]> localAttachmentsInDb = getLocalAttachmentsInDb();
		Set<String> result = new HashSet<>();

		for (Object[] obj : localAttachmentsInDb) {
			result.add(obj[0].toString());
		}
		return result;
	}

	public List<Object[]> getAlreadyDownloadedMetadataIds() throws DownloadClientException {

		List<Object[]> packagesInDb = getPackagesInDb();
		return packagesInDb;
	}

	/**
	 * Returns only the attachments of one package that are still not downloaded; any runtime
	 * persistence failure is rethrown as DownloadClientException.
	 */
	@Transactional(readOnly = true)
	public List<PackageFileAttachment> getAttachmentIdAndFileSizeForPackage(String packageId)
			throws DownloadClientException {

		try {
			Query query = entityManager
					.createQuery("SELECT c FROM PackageFileAttachment c where c.packageId=:packageId and c.downloaded=false");
			query.setParameter("packageId", packageId);

			return query.getResultList();
		} catch (RuntimeException e) {
			throw new DownloadClientException(e);
		}
	}

	private List<Object[]> getPackagesInDb() {
		return archivePackageDownloadClient.getAllPackagesInDb(entityManager);
	}

	private List<PackageFileAttachment> getPackageFileDownloadInDb() {
		return archivePackageDownloadClient.getPackageFileDownloadInDb(entityManager);
	}

	private List<RetryData> getRetryMailsInDb() {
		return archivePackageDownloadClient.getRetryMailsInDb(entityManagerInfo);
	}

	private List<Object[]> getLocalAttachmentsInDb() {
		return archivePackageDownloadClient.getLocalAttachmentsInDb(entityManager);
	}

	/**
	 * Returns true when the package's files still need downloading and false when they are already
	 * marked downloaded. A null flag counts as not downloaded. For an existing package the stored
	 * flag decides, and for a new one the incoming flag decides. Lookups that swap in stored
	 * entities run before merge or persist, so the saved graph points at existing rows.
	 */
	@Transactional
	public boolean packageMetaDataReceived(Packages packages, PackageDataDownloadResult packageDataDownloadResult)
			throws DownloadClientException {

		// The dictionary cache is loaded on first use, signalled by an index of -1.
		if (dictManager.getDictValueIndex() == -1) {
			dictManager.loadLocalCache();
		}
		// Fetched before anything is changed; whether it is null chooses the merge path or the
		// persist path below.
		Packages packageInDb = getPackage(packages.getPackageId());
		if (packages.getTransmittals() != null) {
			for (PackageTransmittal transmittal : packages.getTransmittals()) {
				transmittal.setMail(findTransmittalMail(transmittal));
			}
		}

		updatePackageUserForCollaborator(packages);

		// Copies the stored downloaded flag onto each incoming attachment, so a merge does not
		// reset files that were already saved.
		for (PackageFileAttachment fileAttachment : packages.getLocalFileAttachments()) {
			PackageFileAttachment fileAttachmentInDb = archivePackageDownloadClient.getPackageFileById(entityManager, fileAttachment.getAttachmentId());
			if (fileAttachmentInDb != null) {
				fileAttachment.setDownloaded(fileAttachmentInDb.isDownloaded());
			}
		}

		// Stored attachments of this package that no longer appear in the incoming list, compared
		// by id ignoring case, are deleted.
		List<PackageFileAttachment> filesInDb = archivePackageDownloadClient.getPackageFileByPackageIdDownloadInDb(entityManager, packages.getPackageId());
		
		for (PackageFileAttachment fileAttachment : filesInDb) {
			PackageFileAttachment file = packages.getLocalFileAttachments().stream().filter(fileObj -> fileObj.getAttachmentId()
					.equalsIgnoreCase(fileAttachment.getAttachmentId())).findFirst().orElse(null);
			if (file == null) {
				archivePackageDownloadClient.deleteFileById(entityManager, fileAttachment.getAttachmentId());
			}
		}

		updatePackageUserForDistributor(packages);

		for (PackageEvent event : packages.getPackageEvents()) {

			// For parent-added or parent-removed events, each change object named "id" is linked
			// to the stored package with that id, when one exists.
			if (event.getEventType().equalsIgnoreCase("PARENT_PACKAGE_ADDED") || event.getEventType().equalsIgnoreCase("PARENT_PACKAGE_REMOVED")) {
				for (PackageEventChange change : event.getChanges()) {
					for (PackageChangeObject changeObject : change.getObjectIds()) {
						if (changeObject.getName().equalsIgnoreCase("id")) {
							String packageId = changeObject.getValue();
							Packages parentPackage = getPackage(packageId);
							if (parentPackage != null) {
								changeObject.setPackages(parentPackage);
							}
						}
					}
				}
			}

			// A change object whose name matches a project field key, ignoring case, is renamed to
			// that field type's label; this happens only when the field has a value and a stored
			// type.
			for (PackageEventChange change : event.getChanges()) {
				for (PackageChangeObject obj : change.getObjectIds()) {
					String name = obj.getName();

					Map.Entry<String, FieldValue> fieldValue = packages.getProjectFields().entrySet().stream()
							.filter(projField -> projField.getKey().equalsIgnoreCase(name)).findFirst().orElse(null);
					if (fieldValue != null && fieldValue.getValue() != null) {
						FieldType fieldType = getFieldTypeIdentifier(fieldValue.getKey());
						if (fieldType != null) {
							obj.setName(fieldType.getLabel());
						}
					}

				}

			}

		}

		// Only database ids are copied: a distributor user gets the id of the first stored user
		// with the same user id, and a group distributor gets the id of the first stored group.
		for (PackageDistributor distributor : packages.getPackageDistributors()) {
			if (distributor.getUserId() != null) {
				String userId = distributor.getUserId().getUserId();
				List<PackageUserInfo> userInDb = fetchUser(userId);
				if (userInDb != null && !userInDb.isEmpty()) {
					distributor.getUserId().setId(userInDb.get(0).getId());
				}
			} else if (distributor.getGroupId() != null) {
				String groupId = distributor.getGroupId().getGroupId();
				List<MailGroup> groups = fetchGroup(groupId);
				if (groups != null && !groups.isEmpty()) {
					distributor.getGroupId().setId(groups.get(0).getId());
				}

			}
		}

		// Collaborators get the same user-id mapping; they have no group branch.
		for (PackageCollaborator collaborator : packages.getPackageCollaborators()) {
			if (collaborator.getUserId() != null) {
				String userId = collaborator.getUserId().getUserId();
				List<PackageUserInfo> userInDb = fetchUser(userId);
				if (userInDb != null && !userInDb.isEmpty()) {
					collaborator.getUserId().setId(userInDb.get(0).getId());
				}

			}
		}

		// Existing package: the database id is reused, child ids are mapped by updatePackageData,
		// parent leaf flags are fixed, and the package is merged. The early return means project
		// fields, mail and document links and retry cleanup run only for new packages.
		if (packageInDb != null) {
			LOGGER.warn("Package already in database {}", packages.getPackageId());
			packages.setId(packageInDb.getId());
			updatePackageData(packages, packageInDb);
			updateParent(packages, packageInDb);
						
			mergePackage(packages);
			setTopParentPackageId(packages);
			// A stored flag of null or false returns true, and a stored flag of true returns
			// false.
			return packageInDb.getFilesAreDownloaded() == null || !packageInDb.getFilesAreDownloaded();
		}

		// New package: project field values are normalised and given their field type before the
		// persist.
		for (Map.Entry<String, FieldValue> entry : packages.getProjectFields().entrySet()) {

			updateProjectFields(entry);

		}
		// Each mail attachment and each version's document attachment is linked to its stored mail
		// or document before the persist.
		if (packages.getMailAttachments() != null) {
			for (PackageMailAttachment attachment : packages.getMailAttachments()) {
				attachment.setMail(findMail(attachment));
			}
		}

		if (packages.getPackageVersion() != null) {
			for (PackageVersion version : packages.getPackageVersion()) {

				if (version.getDocumentAttachments() != null) {
					for (PackageRegisteredDocument attachment : version.getDocumentAttachments()) {
						attachment.setDocument(findDocument(attachment));

					}
				}

				for (Map.Entry<String, FieldValue> entry : version.getProjectFields().entrySet()) {
					updateProjectFields(entry);

				}
			}
		}

		// Persist comes first, so the getPackage calls in the helpers that follow find the stored
		// row to link versions, collaborators, distributors, events, transmittals and attachments
		// to.
		persistPackage(packages);
		setTopParentPackageId(packages);
		updateWithPackageId(packages);
		updatePackageVersionForTransmittal(packages);
		updatePackageAttachments(packages);
		// Once the package is stored, its pending retry entry in the info unit is removed.
		deleteRetryDataForPackageId(packages.getPackageId());

		// The new package's parent, if stored, is marked as no longer a leaf.
		updateLeaf(packages);

		return packages.getFilesAreDownloaded() == null || !packages.getFilesAreDownloaded();
	}

	/**
	 * For USER fields, turns user ids into the matching option texts that end in "id)"; other
	 * field types only get their FieldType attached. For example, value "42" with option "Name
	 * (42)" becomes "Name (42)", and with no matching option it stays "42". Unknown identifiers
	 * leave the entry untouched.
	 */
	private void updateProjectFields(Map.Entry<String, FieldValue> entry) {

		FieldType fieldType = getFieldTypeIdentifier(entry.getKey());
		if (fieldType != null) {
			if (fieldType.getType().equalsIgnoreCase("USER")) {
				// Comma-separated values are matched part by part, once for each specification,
				// and the results are joined with ", ".
				if (entry.getValue().getValue().contains(",")) {
					String[] userIds = entry.getValue().getValue().split(",");
					Set<FieldSpecification> fieldSpecifications = fieldType.getSpecifications();
					List<String> userLists = new ArrayList<>();
					for (FieldSpecification specification : fieldSpecifications) {
						for (String userId : userIds) {
							// A bare id gets ")" added and is then matched against the end of each
							// option; for example " 42" becomes "42)" once trimmed. A bare id that
							// matches no option is not added to the list.
							if (!userId.endsWith(")")) {
								userId = userId + ")";
								for (String option : specification.getOptions()) {

									if (option.endsWith(userId.trim())) {
										userLists.add(option);

									}
								}
							} else {
								// An id already in "Name (42)" form is matched on the text after
								// the first "(", here "42)", and it is kept as written when no
								// option matches.
								String userIdValue = userId.substring(userId.indexOf('(') + 1);
								boolean found = false;
								for (String option : specification.getOptions()) {

									if (option.endsWith(userIdValue.trim())) {
										userLists.add(option);
										found = true;
									}
								}

								if (!found) {
									userLists.add(userId);
								}
							}
						}
					}
					entry.getValue().setValue(String.join(", ", userLists));
				} else {
					// Single value: the search stops at the first matching option within each
					// specification, but a match in a later specification overwrites an earlier
					// one.
					Set<FieldSpecification> fieldSpecifications = fieldType.getSpecifications();
					String userId = entry.getValue().getValue();
					String userName = "";
					for (FieldSpecification specification : fieldSpecifications) {

						for (String option : specification.getOptions()) {

							if (option.endsWith(userId.trim() + ")")) {
								userName = option;
								break;
							}

						}
					}

					// An empty userName means no option matched, so the raw id is kept.
					entry.getValue().setValue(!userName.equalsIgnoreCase("") ? userName : userId);
				}

			}

			entry.getValue().setFieldType(fieldType);
		}

	}

	/**
	 * Turns each mail group in the response into a MailGroup entity. The group owner and members
	 * become PackageUserInfo rows that point back to the group, with names built as first name,
	 * space, last name. Each group is saved on its own through saveGroupUser.
	 */
	public void saveMailGroups(com.soldenor.lcpa.model.dto.mailgroup.MailGroup mailGroup) {

		for (MailGroupDto groupDto : mailGroup.getMailingGroups()) {
			MailGroup mailGroup1 = new MailGroup();
			mailGroup1.setGroupId(groupDto.getGroupId());
			mailGroup1.setGroupName(groupDto.getGroupName());

			PackageUserInfo userInfo = new PackageUserInfo();
			userInfo.setUserId(groupDto.getGroupOwnerUserInfo().getUserId().toString());
			userInfo.setUserName(
					groupDto.getGroupOwnerUserInfo().getUserFirstName() + " " + groupDto.getGroupOwnerUserInfo().getUserLastName());
			setOrganizationId(userInfo, groupDto.getGroupOwnerUserInfo().getOrganizationId(), groupDto.getGroupId(),
					groupDto.getGroupOwnerUserInfo().getUserId());
			userInfo.setOrganizationName(groupDto.getGroupOwnerUserInfo().getOrganizationName());
			userInfo.setGroupId(mailGroup1);
			mailGroup1.setGroupOwner(userInfo);
			// Makes sure the user set exists before members are added.
			if (mailGroup1.getUsers() == null) {
				mailGroup1.setUsers(new HashSet<>());

			}

			// userInfo is reassigned for each member; the owner object is already attached to the
			// group, so reassigning it leaves the owner unchanged.
			for (MailGroupUser user : groupDto.getUsers()) {
				userInfo = new PackageUserInfo();
				userInfo.setUserId(user.getPackageUserInfo().getUserId().toString());
				userInfo.setUserName(user.getPackageUserInfo().getUserFirstName() + " " + user.getPackageUserInfo().getUserLastName());
				setOrganizationId(userInfo, user.getPackageUserInfo().getOrganizationId(), groupDto.getGroupId(),
						user.getPackageUserInfo().getUserId());
				userInfo.setOrganizationName(user.getPackageUserInfo().getOrganizationName());
				userInfo.setGroupId(mailGroup1);
				mailGroup1.getUsers().add(userInfo);
			}

			archivePackageDownloadClient.saveGroupUser(entityManager, mailGroup1);

			LOGGER.debug("Mail group: " + mailGroup1.getGroupId() + " - " + mailGroup1.getGroupName()
					+ "is successfully saved in the database");
		}

	}

	/**
	 * The organization id is copied only when present; otherwise the entity keeps its default
	 * value and a warning is logged.
	 */
	private void setOrganizationId(PackageUserInfo userInfo, Long organizationId, String groupId, Long userId) {
		if (organizationId != null) {
			userInfo.setOrganizationId(organizationId);
		} else {
			LOGGER.warn("Mail group user has no organization ID; saving groupId={}, userId={} with the default organization ID", groupId,
					userId);
		}
	}

	/**
	 * Handles three cases: a parent that changed, any current parent, and a hierarchy that was
	 * removed. An old parent becomes a leaf when every stored child row it has belongs to this
	 * package. For example, children [this] gives 1 <= 1, so it becomes a leaf, while [this,
	 * other] gives 2 > 1, so it does not.
	 */
	private void updateParent(Packages packages, Packages packageInDb) {

		if (packages.getPackageHierarchy() != null && packageInDb.getPackageHierarchy() != null) {
			String parentPackageInDbId = packageInDb.getPackageHierarchy().getParentPackageId();
			String parentPackageId = packages.getPackageHierarchy().getParentPackageId();

			// Reuses the stored hierarchy row id, so the merge updates that row instead of adding
			// one.
			packages.getPackageHierarchy().setId(packageInDb.getPackageHierarchy().getId());

			if (!parentPackageInDbId.equalsIgnoreCase(parentPackageId)) {
				List<PackageHierarchy> childs = findChildrens(parentPackageInDbId);
				
				long currentChildSize = childs.stream().filter(c -> c.getPackageId()
						.equalsIgnoreCase(packages.getPackageId())).toList().size();
				
				Packages parentPackageInDb = getPackage(parentPackageInDbId);
				if (parentPackageInDb != null) {
					if (childs.size() <= currentChildSize) {
						parentPackageInDb.setIsLeaf(Boolean.TRUE);
					}
					mergePackage(parentPackageInDb);
				}
				
			}

		}

		// The current parent is marked as not a leaf, and the delegate updates this package's top
		// parent from it.
		if (packages.getPackageHierarchy() != null) {
			String parentPackageId = packages.getPackageHierarchy().getParentPackageId();

			Packages newParentPackageDataInDb = getPackage(parentPackageId);
			if (newParentPackageDataInDb != null) {
				newParentPackageDataInDb.setIsLeaf(Boolean.FALSE);
				mergePackage(newParentPackageDataInDb);
			}
			archivePackageDownloadClient.updateTopParent(entityManager, packages.getPackageId(), parentPackageId);

		}

		// The hierarchy was dropped: the old parent gets the same leaf check as in the
		// parent-change case.
		if (packages.getPackageHierarchy() == null	&& packageInDb.getPackageHierarchy() != null) {
			List <PackageHierarchy> childs = findChildrens(packageInDb.getPackageHierarchy()
				.getParentPackageId());
			long currentChildSize = childs.stream().filter(c -> c.getPackageId()
					.equalsIgnoreCase(packages.getPackageId())).toList().size();

			Packages parentPackageInDb = getPackage(packageInDb.getPackageHierarchy().getParentPackageId());
			if (parentPackageInDb != null) {
				if (childs.size() <= currentChildSize) {
					parentPackageInDb.setIsLeaf(Boolean.TRUE);
				}
				mergePackage(parentPackageInDb);
			}
		}
	}

	private List <PackageHierarchy> findChildrens (String id) {
		return archivePackageDownloadClient.findHierarchy(entityManager, id);
	}

	/**
	 * Used only on the new-package path: the parent of a freshly stored package cannot be a leaf.
	 */
	private void updateLeaf(Packages packages) {
		
		PackageHierarchy packageHierarchy = packages.getPackageHierarchy();

		if (packageHierarchy != null) {
			Packages packageInDb = getPackage(packageHierarchy.getParentPackageId());
			if (packageInDb != null) {
				packageInDb.setIsLeaf(Boolean.FALSE);
				mergePackage(packageInDb);
			}
		}
	}

	/**
	 * Records the top-level ancestor on hierarchy rows. With A a root, B a child of A and C a
	 * child of B, storing C finds that B is not a root and that B's row already has top A, so B
	 * and C both get top A. If B's row has no top yet, only B is updated, to its own parent. If B
	 * has no row, B is treated as the top for both. A null or empty parent id changes nothing.
	 */
	private void setTopParentPackageId(Packages packages) {

		if (packages.getPackageHierarchy() == null) {
			return;
		}

		PackageHierarchy hierarchy = packages.getPackageHierarchy();
		String parentPackageId = hierarchy.getParentPackageId();

		if (parentPackageId != null && !parentPackageId.equalsIgnoreCase("")) {
			Packages p = findPackageByIds(parentPackageId);
			if (p != null && p.getRoot()) {
				
				updateTopLevel (hierarchy.getPackageId(), parentPackageId);
				updateTopLevel(parentPackageId, parentPackageId);

			} else {
				PackageHierarchy parentPackageHierarchy = findParentOfPackageId(parentPackageId);
				if (parentPackageHierarchy != null) {
					if (parentPackageHierarchy.getTopParentPackageId() != null) {
						// top parent exists
						updateTopLevel (parentPackageId, parentPackageHierarchy.getTopParentPackageId());
						updateTopLevel (hierarchy.getPackageId(),parentPackageHierarchy.getTopParentPackageId());					
					} else {
						updateTopLevel(parentPackageId, parentPackageHierarchy.getParentPackageId());
					}
				} else {
					updateTopLevel (hierarchy.getPackageId(), parentPackageId);
					updateTopLevel (parentPackageId, parentPackageId);
				}
			}
		}
	}

	
  /**
   * Swaps each collaborator's user for the stored user entity when one is found, so persistence
   * reuses the existing row.
   */
  private void updatePackageUserForCollaborator(Packages packages) {
    for (PackageCollaborator collaborator: packages.getPackageCollaborators()) {
      PackageUserInfo user = collaborator.getUserId();
      PackageUserInfo userInfoInDb = findUserInfo(user);
      if (userInfoInDb != null) {
    	  collaborator.setUserId(userInfoInDb);
      }
    }
  }
	
	/**
	 * After the persist, each incoming attachment is pointed at the stored package, and its row is
	 * updated by attachment id.
	 */
	private void updatePackageAttachments(Packages packages) {

		Packages packageInDb = getPackage(packages.getPackageId());

		for (PackageFileAttachment attachment : packages.getLocalFileAttachments()) {
			attachment.setPackages(packageInDb);

			archivePackageDownloadClient.updatePackageAttachments(entityManager, packages.getPackageId(), packageInDb,
					attachment.getAttachmentId());
		}

	}

	/**
	 * Each transmittal is linked to the stored package and to the stored version found by its
	 * package version id.
	 */
	private void updatePackageVersionForTransmittal(Packages packages) {

		Packages packageInDb = getPackage(packages.getPackageId());

		for (PackageTransmittal transmittal : packages.getTransmittals()) {
			PackageVersion packageVersionInDb = getPackageVersiom(transmittal.getPackageVersionId());
			transmittal.setVersion(packageVersionInDb);

			archivePackageDownloadClient.updatePackageTransmittal(entityManager, packages.getPackageId(), packageInDb,
					packageVersionInDb, transmittal.getTransmittalId());
		}

	}

	/**
	 * Only distributors with a user are swapped; group distributors keep their object and get only
	 * the id copy in packageMetaDataReceived.
	 */
	private void updatePackageUserForDistributor(Packages packages) {
		for (PackageDistributor distributor : packages.getPackageDistributors()) {
			if (distributor.getUserId() != null) {
				PackageUserInfo user = distributor.getUserId();
				PackageUserInfo userInfoInDb = findUserInfo(user);
				if (userInfoInDb != null) {
					distributor.setUserId(userInfoInDb);
				}
			}

		}
	}

	/**
	 * After the persist, versions, collaborators, distributors and events are re-linked to the
	 * managed package row through the delegate; nothing happens if the package cannot be found.
	 */
	private void updateWithPackageId(Packages packages) {

		Packages packageInDb = getPackage(packages.getPackageId());
		if (packageInDb != null) {
			if (packages.getPackageVersion() != null) {
				for (PackageVersion packageVersion : packages.getPackageVersion()) {
					packageVersion.setPackages(packageInDb);

					archivePackageDownloadClient.updatePackageVersion(entityManager, packageVersion.getVersionId(), packageInDb);
				}
			}

			if (packages.getPackageCollaborators() != null) {
				for (PackageCollaborator collaborator : packages.getPackageCollaborators()) {
					collaborator.setPackages(packageInDb);

					archivePackageDownloadClient.updatePackageCollaborator(entityManager, collaborator.getPackageId(), packageInDb);
				}
			}

			if (packages.getPackageDistributors() != null) {
				for (PackageDistributor distributor : packages.getPackageDistributors()) {
					distributor.setPackages(packageInDb);

					archivePackageDownloadClient.updatePackageDistributor(entityManager, distributor.getPackageId(), packageInDb);
				}
			}
			
			if (packages.getPackageEvents() != null) {
				for (PackageEvent event : packages.getPackageEvents()) {
					archivePackageDownloadClient.updatePackageEvent (entityManager,
						event.getPackageEventsId(), packageInDb);
				}
			}
		}
	}

	private PackageHierarchy findParentOfPackageId(String packageId) {
		return archivePackageDownloadClient.findHierarchyByPackageId(entityManager, packageId);
	}

	/**
	 * Sets the top parent id on the hierarchy row of packageId.
	 */
	private void updateTopLevel(String packageId, String topParentId) {
		archivePackageDownloadClient.updateHierarchyByPackageId(entityManager, packageId, topParentId);

	}

	private List<PackageHierarchy> findHierarchyListByPackageId(String packageId) {
		return archivePackageDownloadClient.findHierarchyListByPackageId(entityManager, packageId);
	}

	private Mail findMail(PackageMailAttachment mailAttachment) {
		return archivePackageDownloadClient.findMail(entityManager, mailAttachment);
	}

	private Mail findTransmittalMail(PackageTransmittal transmittal) {
		return archivePackageDownloadClient.findTransmittalMail(entityManager, transmittal);
	}

	private Document findDocument(PackageRegisteredDocument docAttachment) {
		return archivePackageDownloadClient.findDocument(entityManager, docAttachment);
	}

	private PackageUserInfo findUserInfo(PackageUserInfo userInfo) {
		return archivePackageDownloadClient.findUserInfo(entityManager, userInfo);
	}

	public void deletePackage(String packageId) {

		archivePackageDownloadClient.deletePackage(entityManager, packageId);
	}

	private void mergePackage(Packages packages) {
		archivePackageDownloadClient.mergePackage(entityManager, packages);
	}

	/**
	 * Project field types are upserted by identifier: a copy is persisted, or the stored row's
	 * type and label are updated and written at commit with no explicit merge. Other field types
	 * are persisted only when no field type with that identifier exists. Only that second insert
	 * returns true.
	 */
	@Transactional
	public boolean packageFieldTypeReceived(FieldType fieldType, FieldTypeClass fieldTypeClass) throws DownloadClientException {
		if (fieldTypeClass != null && fieldTypeClass.equals(FieldTypeClass.PACKAGE_PROJECTFIELD_TYPE)) {
			// Persists a copy rather than the incoming instance; the specifications set is shared
			// with the incoming object, not copied.
			FieldType field = new FieldType();
			field.setIdentifier(fieldType.getIdentifier());
			field.setLabel(fieldType.getLabel());
			field.setType(fieldType.getType());
			field.setFieldTypeClass(fieldTypeClass);
			field.setSpecifications(fieldType.getSpecifications());

			List<FieldType> resultList = entityManager
					.createQuery("SELECT c FROM FieldType c where c.identifier=:identifier and c.fieldTypeClass='PACKAGE_PROJECTFIELD_TYPE'",
							FieldType.class)
					.setParameter("identifier", field.getIdentifier()).getResultList();
			if (resultList.isEmpty()) {
				try {
					entityManager.persist(field);

				} catch (RuntimeException e) {
					throw new DownloadClientException(e);
				}

			} else {
				resultList.get(0).setType(fieldType.getType());
				resultList.get(0).setLabel(fieldType.getLabel());
			}

		} else if (getFieldTypeIdentifier(fieldType.getIdentifier()) == null) {
			try {
				entityManager.persist(fieldType);
			} catch (RuntimeException e) {
				throw new DownloadClientException(e);
			}
			return true;
		}

		return false;
	}

	private Packages getPackage(String packageId) {
		return archivePackageDownloadClient.getPackage(entityManager, packageId);

	}

	/**
	 * Each returned element is converted with toString into the result set.
	 */
	public Set<String> getPackageList() {

		List<Object[]> packagesInDb = archivePackageDownloadClient.getPackageList(entityManager);
		Set<String> result = new HashSet<>();

		for (Object obj : packagesInDb) {

			result.add((obj.toString()));

		}

		return result;

	}

	private PackageVersion getPackageVersiom(String packageVersionId) {

		return archivePackageDownloadClient.getPackageVersion(entityManager, packageVersionId);
	}

	/**
	 * Reads up to available() bytes, capped at 32 MiB (33,554,432), in a single read call; a
	 * shorter read is trimmed into a smaller array, and zero available gives an empty array.
	 */
	private byte[] preFetch(InputStream fileStream) throws IOException {
		int size = fileStream.available();
		if (size == 0) {
			return new byte[0];
		}
		if (size > 32 * 1024 * 1024) {
			size = 32 * 1024 * 1024;
		}
		byte[] result = new byte[size];
		int bytesRead = fileStream.read(result);
		if (bytesRead != result.length) {
			byte[] smallerData = new byte[bytesRead];
			System.arraycopy(result, 0, smallerData, 0, bytesRead);
			result = smallerData;
		}
		return result;
	}

	/**
	 * Write a stream of bytes from the incoming entity into a single file, and
	 * store its file info in the database.
	 *
	 * @param fileType  The type of file to save locally
	 * @param fileStream The stream of bytes to write
	 * 
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public long saveFile(String contentID, HttpEntity fileStream, ApiFileType fileType, String attachmentId, boolean useTempDirectory)
			throws IOException {
		// Return values: -1 for non-package types or a missing package or attachment, 1 when the
		// nofiledownload marker exists, and otherwise the size of the written file.
		long result = -1;
		// With the nofiledownload marker present, nothing is written; the content stream is closed
		// and 1 is returned.
		if (Paths.get(archiveFilesPath + "/nofiledownload").toFile().exists()) {
			fileStream.getContent().close();
			return 1;
		}

		if (!fileType.equals(ApiFileType.PACKAGE)) {
			fileStream.getContent().close();
			return result;
		}
		Packages packages = getPackage(contentID);
		// Without a stored package or a matching attachment, -1 is returned; only the first case
		// closes the stream here.
		if (packages == null) {
			LOGGER.error("{}", new LcpaLogMessage(lcpaLogMessageContext,
					new LcpaLogMessageData().msg("ERROR no packages in db for file").contentType(fileType.getName()).contentID(contentID)
							.success("false")));
			fileStream.getContent().close();
			return result;
		}

		PackageFileAttachment attachment = null;

		for (PackageFileAttachment element : packages.getLocalFileAttachments()) {
			if (attachmentId.equals(element.getAttachmentId())) {
				attachment = element;
				break;
			}
		}

		if (attachment == null) {
			LOGGER.error("{}", new LcpaLogMessage(lcpaLogMessageContext,
					new LcpaLogMessageData()
							.msg("ERROR no attachment id " + attachmentId + " for package id " + packages.getPackageId() + " in db")
							.contentType(fileType.getName()).contentID(contentID).success("no")));

			return result;
		}

		attachment.getFileName();

		Path path = getAttahcmentFile(packages, fileType, attachmentId, useTempDirectory);

		// This must be the same root that getAttahcmentFile used, so the stored path is relative
		// to it. For example, root "/arch" with parent "/arch/D" takes the substring from index 6,
		// giving "D" plus a separator and the file name.
		String rootPath = useTempDirectory ? System.getenv().get("TEMP") + "/" + System.getProperty("executionID") : archiveFilesPath;
		attachment.setLocalFilePath(path.getParent().toString().substring(Paths.get(rootPath).toString().length() + 1)
				+ File.separator + path.getFileName().toString());

		// File Writing happens from HttpEntity onto File Output Stream
		Files.createDirectories(path.getParent());
		// With the nosave marker the body is still streamed, but the file is then cut to zero
		// bytes and no hash file is written.
		boolean saveFile = !Paths.get(archiveFilesPath + "/nosave").toFile().exists();

		try (FileOutputStream out = new FileOutputStream(path.toFile())) {
			final File documentFile = path.toFile();

			// spaceCheckRunning stops the monitor thread, and outOfSpaceExceptionShell carries a
			// low-space cause from that thread back to this one.
			final AtomicBoolean spaceCheckRunning = new AtomicBoolean(true);
			final Exception outOfSpaceExceptionShell = new Exception();
			// The monitor checks free space every 15 seconds until the write ends or
			// stopProcessing is set. On a low-space error it sets stopProcessing, which also stops
			// later downloads on this instance until enableProcessing is called.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (spaceCheckRunning.get() && !stopProcessing) {
							verifyFreeSpace(documentFile);
							Thread.currentThread();
							Thread.sleep(15000);
						}
					} catch (InterruptedException | IOException e) {
						LOGGER.error("file download, verifyFreeSpace error!", e);
						// Only the low-space error, wrapped in UserActionRequiredException, fills
						// the shell; an interruption just ends the monitor.
						if (e.getCause() instanceof UserActionRequiredException) {
							LOGGER.error("file download, verifyFreeSpace error! UserActionRequiredException!", e.getCause());
							stopProcessing = true;

							outOfSpaceExceptionShell.initCause(new IOException(e));
						}
						spaceCheckRunning.set(false);
						Thread.currentThread().interrupt();
					}
				}
			}).start();

			// Write response to the output file stream.
			try {
				// writeTo blocks until the whole entity is copied; the monitor cannot cut it short
				// and only raises flags that are checked afterwards.
				fileStream.writeTo(out);
			} catch (IOException e) {
				spaceCheckRunning.set(false);
				throw e;
			}
			// A low-space failure seen during the write is rethrown as an IOException, which the
			// handler below logs before closing the stream.
			if (!spaceCheckRunning.get() && outOfSpaceExceptionShell.getCause() instanceof IOException) {
				throw (IOException) outOfSpaceExceptionShell.getCause();
			}
			spaceCheckRunning.set(false);
			// This is a RuntimeException, so the IOException handler below does not catch it, and
			// the attachment is not marked downloaded.
			if (stopProcessing) {
				throw new RuntimeException("download interupted");
			}
			if (!saveFile) {
				Files.write(path, EMPTY);
			}
			// Reads the current file size through the open channel, so a nosave truncation gives
			// 0.
			result = out.getChannel().size();
			// The attachment is marked downloaded and saved together with its localFilePath
			// through updatePacakgeWithFileInfo.
			attachment.setDownloaded(true);
			attachment.setPackages(packages);
			updatePackageWithFileInfo(fileType, packages, attachment);

		} catch (IOException e) {
			LOGGER.error("{}", new LcpaLogMessage(lcpaLogMessageContext,
					new LcpaLogMessageData().msg("error downloading package file").contentType(fileType.getName()).contentID(contentID)
							.success("no").fPath(path.toString())),
					e);
			fileStream.getContent().close();
			throw e;
		}

		fileStream.getContent().close();
		// A hash file is written only for real, non-empty saves.
		if (saveFile && result > 0) {
			HashHelper.createHashFile(path, LOGGER);
		}
		return result;
	}

	private void updatePackageWithFileInfo(ApiFileType fileType, Packages packages, PackageFileAttachment attachment) throws IOException {

	     archivePackageDownloadClient.updatePacakgeWithFileInfo(entityManager, packages, attachment);

	}

	/**
	 * Build file path to store on local file system
	 *
	 * @param packages
	 * @param fileType
	 * @param useTempDirectory
	 * 
	 * @return The path of the file.
	 */
	private Path getAttahcmentFile(Packages packages, ApiFileType fileType, String attachmentId, boolean useTempDirectory) {
		// Builds root/date/name-packageId+shortName.ext. For example, "My  file.pdf" in package P1
		// becomes "My file-P1" followed by the type's short name and ".pdf". A missing creation
		// time puts the file under the current day's folder.
		StringBuilder sb = new StringBuilder();
		LocalDateTime dateCreated = packages.getCreationTime();
		if (dateCreated == null) {
			dateCreated = LocalDateTime.now();
		}
		if (useTempDirectory) {
			sb.append(System.getenv().get("TEMP") + "/" + System.getProperty("executionID") + "/" + dateCreated.format(FORMATTER) + "/");
		} else {
			sb.append(archiveFilesPath + "/" + dateCreated.format(FORMATTER) + "/");
		}
		PackageFileAttachment attachment = null;

		for (PackageFileAttachment element : packages.getLocalFileAttachments()) {
			if (attachmentId.equals(element.getAttachmentId())) {
				attachment = element;
				break;
			}
		}

		// Runs of whitespace collapse to one space and the characters \ / : * ? " < > | become
		// underscores; for example, "a:b?.txt" becomes "a_b_.txt".
		String localFileName = attachment.getFileName().replaceAll("\\s+", " ").replaceAll("[\\\\/:*?\"<>|]", "_");

		if (localFileName.length() > 64)
			localFileName = shortenFileName(localFileName);

		// If the file has an extension, place the package ID just before it.
		// Otherwise, tack the package ID on the end.
		if (localFileName.contains(".")) {
			sb.append(localFileName.substring(0, localFileName.lastIndexOf('.')));
			sb.append("-" + FilenameUtils.normalize(packages.getPackageId()));
			sb.append(fileType.getShortName());
			sb.append(localFileName.substring(localFileName.lastIndexOf('.'), localFileName.length()));
		} else {
			sb.append(localFileName);
			sb.append("-");
			sb.append(FilenameUtils.normalize(packages.getPackageId()));
			sb.append(fileType.getShortName());
		}

		return Paths.get(sb.toString());
	}

	/**
	 * Copies database ids from stored children onto matching incoming ones, so the merge updates
	 * those rows instead of inserting new ones. Versions match by versionId, their documents by
	 * documentId ignoring case, transmittals by transmittalId and attachments by attachmentId.
	 * Every incoming child is pointed back at the incoming package; unmatched children keep no id
	 * and are inserted as new rows.
	 */
	public void updatePackageData(Packages packages, Packages packageInDb) {

		for (PackageVersion version : packages.getPackageVersion()) {
			PackageVersion versionInDb = packageInDb.getPackageVersion().stream()
					.filter(x -> x.getVersionId().equals(version.getVersionId())).findFirst().orElse(null);
			if (versionInDb != null) {
				version.setId(versionInDb.getId());

				if (version.getDocumentAttachments() != null) {

					for (PackageRegisteredDocument document : version.getDocumentAttachments()) {
						PackageRegisteredDocument docInDb = versionInDb.getDocumentAttachments().stream()
								.filter(doc -> doc.getDocumentId().equalsIgnoreCase(document.getDocumentId())).findFirst().orElse(null);
						if (docInDb != null) {
							document.setId(docInDb.getId());
						}

					}

				}
			}
			version.setPackages(packages);

		}

		if (packages.getTransmittals() != null) {

			for (PackageTransmittal transmittal : packages.getTransmittals()) {
				PackageTransmittal transmittalInDb = packageInDb.getTransmittals().stream()
						.filter(x -> x.getTransmittalId().equals(transmittal.getTransmittalId())).findFirst().orElse(null);
				if (transmittalInDb != null) {
					transmittal.setId(transmittalInDb.getId());

				}
				transmittal.setPackages(packages);

			}
		}

		if (packages.getLocalFileAttachments() != null) {

			for (PackageFileAttachment attachment : packages.getLocalFileAttachments()) {
				PackageFileAttachment attachmentInDb = packageInDb.getLocalFileAttachments().stream()
						.filter(x -> x.getAttachmentId().equals(attachment.getAttachmentId())).findFirst().orElse(null);
				if (attachmentInDb != null) {
					attachment.setId(attachmentInDb.getId());
				}
				attachment.setPackages(packages);
			}
		}
	}

	private void verifyFreeSpace(File file) throws IOException {
		// Fails when free space is between 1 byte and 150 MiB (157,286,400 bytes); a reported 0 is
		// treated as unknown and passes. The cause is wrapped so the monitor can test getCause.
		if (file != null && file.getFreeSpace() > 0L && 150 * 1024 * 1024 > file.getFreeSpace()) {
			throw new IOException(new UserActionRequiredException(new IOException("There is not enough space on the disk"),
					"There is not enough space on the disk"));
		}
	}

	public List<PackageUserInfo> fetchUser(String userId) {
		return archivePackageDownloadClient.getUserInfo(entityManager, userId);
	}

	public MailGroup fetchMailGroupDetails(String groupId) {
		return archivePackageDownloadClient.getMailGroup(entityManager, groupId);
	}
	
	public List <MailGroup> fetchGroup(String groupId) {
		return archivePackageDownloadClient.getGroup(entityManager, groupId);
	}

	public void saveUser(PackageUserInfo userInfo) {
		archivePackageDownloadClient.saveUser(entityManager, userInfo);

	}

	/**
	 * A failure on close is only logged at debug level.
	 */
	private void closeStream(InputStream fileStream) {
		try {
			fileStream.close();
		} catch (Exception e) {
			LOGGER.debug("closing input stream problem", e);
		}

	}

	/**
	 * Keeps the first 64 characters and adds the text from the last dot; for example, a
	 * 70-character name ending ".docx" becomes 64 + 5 = 69 characters.
	 */
	private String shortenFileName(String localFileName) {
		String fileExtension = "";
		if (localFileName.contains(".")) {
			fileExtension = localFileName.substring(localFileName.lastIndexOf('.'));
		}

		localFileName = localFileName.substring(0, 64) + fileExtension;
		return localFileName;
	}

	private void persistPackage(Packages packages) {

		archivePackageDownloadClient.persistPackage(entityManager, packages);

	}

	@Transactional
	public void persistPackageTypes(PackageType types) {

		archivePackageDownloadClient.persistPackageTypes(entityManager, types);

	}

	/**
	 * Returns the first package type with this name, or null when there is none; runtime failures
	 * are rethrown as DownloadClientException.
	 */
	@Transactional
	public PackageType fetchPackageType(String name) {
		PackageType result = null;
		try {
			TypedQuery<PackageType> query = entityManager.createQuery("SELECT c FROM PackageType c where c.name=:name", PackageType.class);
			query.setParameter("name", name);

			if (query.getResultList().size() >= 1) {
				result = query.getResultList().get(0);
			}
			return result;
		} catch (RuntimeException e) {
			throw new DownloadClientException(e);
		}

	}

	private Packages findPackageByIds(String id) {

		return archivePackageDownloadClient.getPackage(entityManager, id);
	}

	public void setArchiveFilesPath(String archiveFilesPath) {
		this.archiveFilesPath = archiveFilesPath;
	}

	private FieldType getFieldTypeIdentifier(String identifier) {

		return archivePackageDownloadClient.getFieldTypeIdentifier(entityManager, identifier);

	}

	/**
	 * Makes saveFile throw after its current write and stops the space monitor loop.
	 */
	public void stopProcessing() {
		stopProcessing = true;
	}

	/**
	 * Clears the flag, whether stopProcessing or the space monitor set it.
	 */
	public void enableProcessing() {
		stopProcessing = false;
	}

	/**
	 * Looks up the single info-unit retry entry for this id with type 'package' and removes it;
	 * returns false for a null id or when no entry exists.
	 */
	@Transactional(readOnly = false)
	public boolean deleteRetryDataForPackageId(String packageId) {

		if (packageId == null) {
			return false;
		}

		Object retryEntity = null;
		try {
			retryEntity = entityManagerInfo
					.createQuery("SELECT p FROM RetryData p where p.objectId = :packageId and p.objectType = 'package'")
					.setParameter("packageId", packageId).getSingleResult();

		} catch (NoResultException e) {
		}
		if (retryEntity != null) {
			entityManagerInfo.remove(retryEntity);
			LOGGER.info("removed retry data for package: " + packageId);

			return true;
		}
		return false;
	}

}
