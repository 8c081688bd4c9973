/*
 * Records and reads archive progress in two stores. ArchiveStatus and RetryData rows go through
 * the INFO persistence unit, and a single ProjectInfo row goes through the AR unit; each method
 * declares the transaction manager of the unit it touches. The started and downloaded setters
 * append a new ArchiveStatus row, while the next-date, complete and message setters change the
 * newest row in place. Most readers take the newest ArchiveStatus by date, optionally filtered by
 * status or by a non-null column, and compare its total percentage against DownloadParams
 * thresholds. Retry data is replaced as a whole: every row is deleted, then the new set is
 * persisted.
 */
package com.soldenor.lcpa.ap.backend.service;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.ArchiveInfoStatus;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.ap.backend.common.service.CipherService;
import com.soldenor.lcpa.ap.backend.dto.CertificateDetailsDto;
import com.soldenor.lcpa.ap.backend.service.sa.ArchiveConfigService;
import com.soldenor.lcpa.ap.backend.service.sa.CertificateService;
import com.soldenor.lcpa.archive.downloader.ArchiveDownloadResult;
import com.soldenor.lcpa.archive.downloader.DownloadParams;
import com.soldenor.lcpa.archive.manager.ArchiveManager;
import com.soldenor.lcpa.model.entity.info.ArchiveStatus;
import com.soldenor.lcpa.model.entity.info.RetryData;
import com.soldenor.lcpa.model.entity.lcpa.ProjectInfo;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ArchiveStateService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveStateService.class);
	/**
	 * Total archive percentage a download must exceed before its retry list is stored and the next
	 * update date may move; at 70 or below, both are left as they were.
	 */
	private static final int DOWNLOAD_PROCESS_RETRY_COMPLETION = 70;

	@Autowired
	ArchiveManager archiveManager;
	@Autowired
	CipherService cipherService;
	@Autowired
	ArchiveConfigService archiveConfigService;
	@Autowired FolderHistoryService folderHistoryService;
	@Autowired CertificateService certificateService;

	/**
	 * INFO store holding ArchiveStatus and RetryData, used only by methods running under
	 * transactionManagerH2INFO.
	 */
	@PersistenceContext(unitName = "persistenceUnitINFO") private EntityManager em;
	/**
	 * AR store holding ProjectInfo, used by methods running under transactionManagerH2AR so their
	 * writes join that unit's transaction.
	 */
	@PersistenceContext(unitName = "persistenceUnitAR") private EntityManager emAr;


	/**
	 * Persists a new status row that either continues the newest one or starts fresh. Null
	 * certificate dates become a default start and end (far past and far future) that
	 * getArchiveDates later treats as unset. Returns null and persists nothing when the newest row
	 * carries a different non-empty project id, compared case-insensitively.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public ArchiveStatus setArchiveStatusToStarted(CertificateDetailsDto certDetails, String projectName, LocalDateTime limitDateFrom, LocalDateTime limitDateTo) {
		ArchiveStatus newArchiveStatus = new ArchiveStatus();
		// Newest row by date, or null on an empty table; this decides between the continue branch
		// and the fresh-archive branch.
		ArchiveStatus prevArchiveStatus = getArchiveStatus();

		newArchiveStatus.setFromDate(certDetails.getFromDate() == null ? LocalDateTime.of(LocalDate.of(1900,01,01), LocalTime.MIN) : certDetails.getFromDate());
		newArchiveStatus.setToDate(certDetails.getToDate() == null ? LocalDateTime.of(LocalDate.of(2099,12,31), LocalTime.MAX) : certDetails.getToDate());

		if(prevArchiveStatus != null) {
			// A null or empty previous project id counts as a match, so only a differing non-empty
			// id aborts the call.
			if(prevArchiveStatus.getProjectId() != null && prevArchiveStatus.getProjectId().length() > 0 && !prevArchiveStatus.getProjectId().equalsIgnoreCase(certDetails.getProjectId())) {
				LOGGER.error("request to save archive status for different project id! (old:" + prevArchiveStatus.getProjectId() + ", new:" + certDetails.getProjectId() + ")");
				return null;
			}
			// Copies every property from the previous row, including status, both dates and the
			// id, overwriting the certificate dates set above. The id is cleared below so that
			// persist inserts a new row instead of touching the old one.
			BeanUtils.copyProperties(prevArchiveStatus, newArchiveStatus);
			//reset the attempted/completed counts copied from the previous status
			newArchiveStatus.setMailMetaDataAttempted(0l);
			newArchiveStatus.setMailMetaDataCompleted(0l);
			newArchiveStatus.setDocMetaDataAttempted(0l);
			newArchiveStatus.setDocMetaDataCompleted(0l);
			newArchiveStatus.setMailFileAttempted(0l);
			newArchiveStatus.setMailFileCompleted(0l);
			newArchiveStatus.setDocFileAttempted(0l);
			newArchiveStatus.setDocFileCompleted(0l);
			newArchiveStatus.setId(null);
		} else {
			//no previous status: brand new archive
			newArchiveStatus.setStatus(ArchiveInfoStatus.STARTED.name());
			// Narrows the window. A limit that is later than the certificate start replaces it,
			// and so does any limit when that start is null. Example: a certificate starting in
			// January with a limit in June starts the archive in June.
			if (limitDateFrom != null && (certDetails.getFromDate() == null || limitDateFrom.isAfter(certDetails.getFromDate()))) {
				newArchiveStatus.setFromDate(limitDateFrom);

			}
			// Mirror of the start rule: an earlier limit, or any limit when the certificate end is
			// null, replaces the end.
			if (limitDateTo != null && (certDetails.getToDate() == null || limitDateTo.isBefore(certDetails.getToDate()))) {
				newArchiveStatus.setToDate(limitDateTo);
			}
		}
		// Project id and product always come from the certificate, even when continuing; name and
		// type are filled only where the copied row left them null or empty.
		newArchiveStatus.setProjectId(certDetails.getProjectId());
		if(newArchiveStatus.getProjectName() == null || newArchiveStatus.getProjectName().isEmpty()) {
			newArchiveStatus.setProjectName(projectName);
		}
		if(newArchiveStatus.getArchiveType() == null || newArchiveStatus.getArchiveType().isEmpty()) {
			newArchiveStatus.setArchiveType(certDetails.getContentType());
		}
		// Every reader sorts on this field, so stamping it now makes this row the newest status.
		newArchiveStatus.setDate(LocalDateTime.now());
		newArchiveStatus.setProjectProduct(certDetails.getProduct());
		em.persist(newArchiveStatus);
		folderHistoryService.checkFolderHistory();
		return newArchiveStatus;
	}
	/**
	 * Creates the single ProjectInfo at revision 1 with the certificate's project id and the given
	 * name. If the row already exists, it raises the revision by one and leaves id and name as
	 * they are. Both paths record the attempt time, and merge inserts or updates accordingly.
	 */
	@Transactional(transactionManager = "transactionManagerH2AR")
	public void setProjectInfo(CertificateDetailsDto certDetails, String projectName) {
		ProjectInfo pi = getProjectInfo();
		if(pi == null) {
			pi = new ProjectInfo();
			pi.setDataRevision(1);
			pi.setProjectSoldenorId(certDetails.getProjectId());
			pi.setProjectName(projectName);
		} else {
			pi.setDataRevision(pi.getDataRevision() + 1);
		}
		pi.setLastUpdateTry(LocalDateTime.now());
		emAr.merge(pi);
	}
	/**
	 * Appends a DOWNLOADED row whose counts and percentages come from the download result. Its
	 * dates are taken from the certificate as they are, without the defaults applied when an
	 * archive starts.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public void setArchiveStatusToDownloaded(ArchiveDownloadResult downloadResult, CertificateDetailsDto certDto, String projectName) {
		if(downloadResult == null) {
			LOGGER.warn("ArchiveDownloadResult is null! unable to set archive status to downloaded.");
			return;
		}
		// Read from the current newest row before the insert, so the message carries over onto the
		// new row.
		String archiveUpdateMessage = getArchiveUpdateMessage();
		ArchiveStatus as = new ArchiveStatus();
		as.setProjectProduct(certDto.getProduct());
		as.setFromDate(certDto.getFromDate());
		as.setToDate(certDto.getToDate());

		LOGGER.info("setArchiveStatusToDownloaded setting retry data...? " + downloadResult.getTotalArchivePercentage());
		// Example: at 85 percent, all stored retry rows are replaced by this result's doc ids
		// (typed "doc") and its retry mails. At 60 percent, the previous retry rows stay and no
		// next date is set.
		if(downloadResult.getTotalArchivePercentage() > DOWNLOAD_PROCESS_RETRY_COMPLETION) {
			// Delete first so the stored retry list reflects only this run.
			removeRetryData();
			Set<RetryData> retrySet = new HashSet<>();
			for(String docId : downloadResult.getRetryDocIds()) {
				RetryData rd = new RetryData();
				rd.setObjectId(docId);
				rd.setObjectType("doc");
				retrySet.add(rd);
			}
			retrySet.addAll(downloadResult.getRetryMails());
			setNewRetryData(retrySet);
			// If either limit was hit, getNextUpdateDate keeps returning an older row's value, so
			// the next run starts from an earlier date.
			if(!downloadResult.isDocumentBatchDownloadLimitReached() && !downloadResult.isMailBatchDownloadLimitReached()) {
				//only set the next from date when no batch limit was reached
				as.setNextUpdateFromDate(certDto.getToDate());
				LOGGER.info("setting next from update date: " + certDto.getToDate() + " retry doc count: " + downloadResult.getRetryDocIds().size() +" retry mail count: " + downloadResult.getRetryMails().size());
			} else {
				LOGGER.info("Batch limit reached, not updating next from update date.");
			}

		}

		as.setDocFileCount(downloadResult.getDocAttachmentCount());
		as.setDocFileSuccessCount(downloadResult.getDocAttachmentSuccess());
		as.setDocFileAttempted(downloadResult.getDocFileAttempted());
		as.setDocFileCompleted(downloadResult.getDocFileCompleted());
		as.setDocumentFilePercentage(downloadResult.getDocumentFilePercentage());
		as.setDocMetaDataCount(downloadResult.getDocCount());
		as.setDocMetaDataSuccessCount(downloadResult.getDocMetadataSuccess());
		as.setDocMetaDataAttempted(downloadResult.getDocMetaDataAttempted());
		as.setDocMetaDataCompleted(downloadResult.getDocMetaDataCompleted());
		as.setDocumentMetadataPercentage(downloadResult.getDocumentMetadataPercentage());
		as.setMailFileCount(downloadResult.getMailAttachmentCount());
		as.setMailFileSuccessCount(downloadResult.getMailAttachmentSuccess());
		as.setMailFileAttempted(downloadResult.getMailFileAttempted());
		as.setMailFileCompleted(downloadResult.getMailFileCompleted());
		as.setMailFilePercentage(downloadResult.getMailFilePercentage());
		as.setMailMetaDataCount(downloadResult.getMailCount());
		as.setMailMetaDataSuccessCount(downloadResult.getMailMetadataSuccess());
		as.setMailMetaDataAttempted(downloadResult.getMailMetaDataAttempted());
		as.setMailMetaDataCompleted(downloadResult.getMailMetaDataCompleted());
		as.setMailMetadataPercentage(downloadResult.getMailMetadataPercentage());
		// Under the SA product the row is always viewable; otherwise the download result decides.
		as.setViewable(RuntimeProduct.getProduct().equals(SupportedProducts.SA) ? true : downloadResult.isViewable());
		as.setTotalArchivePercentage(downloadResult.getTotalArchivePercentage());
		as.setStatus(ArchiveInfoStatus.DOWNLOADED.name());
		as.setProjectId(certDto.getProjectId());
		as.setProjectName(projectName);
		as.setArchiveUpdateMessage(archiveUpdateMessage);
		as.setArchiveType(certDto.getContentType());
		as.setDate(LocalDateTime.now());
		em.persist(as);
	}



	/**
	 * Orders by id rather than date, taking the most recently inserted row that has a next date;
	 * returns null when no row has one.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public LocalDateTime getNextUpdateDate() {
		TypedQuery<ArchiveStatus> query = em.createQuery(
				"SELECT c FROM ArchiveStatus c where c.nextUpdateFromDate IS NOT NULL ORDER BY c.id desc", ArchiveStatus.class);
		List<ArchiveStatus> resultList = query.setMaxResults(1).getResultList();

		if (resultList != null && !resultList.isEmpty()) {
			return resultList.get(0).getNextUpdateFromDate();
		}
		return null;

	}
	/**
	 * Successful document-metadata count of the newest row minus that of the previous row, by
	 * date. Returns -1 when fewer than two rows exist. Example: 120 after 100 gives 20, while a
	 * drop gives a negative result.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public long getLastUpdateArchiveDocCountChange() {
		TypedQuery<ArchiveStatus> query = em.createQuery(
				"SELECT c FROM ArchiveStatus c ORDER BY c.date desc", ArchiveStatus.class);
		List<ArchiveStatus> resultList = query.setMaxResults(2).getResultList();

		if (resultList != null && !resultList.isEmpty() && resultList.size() == 2) {
			return (resultList.get(0).getDocMetaDataSuccessCount() - resultList.get(1).getDocMetaDataSuccessCount());
		}
		return -1;

	}
	/**
	 * Same computation as the document variant, using successful mail-metadata counts.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public long getLastUpdateArchiveMailCountChange() {
		TypedQuery<ArchiveStatus> query = em.createQuery(
				"SELECT c FROM ArchiveStatus c ORDER BY c.date desc", ArchiveStatus.class);
		List<ArchiveStatus> resultList = query.setMaxResults(2).getResultList();

		if (resultList != null && !resultList.isEmpty() && resultList.size() == 2) {
			return (resultList.get(0).getMailMetaDataSuccessCount() - resultList.get(1).getMailMetaDataSuccessCount());
		}
		return -1;

	}
	/**
	 * Sets the next date on the newest row in place rather than appending. With an empty table, it
	 * inserts a row holding only that date.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public ArchiveStatus setNextUpdateDate(LocalDateTime updateDate) {
		ArchiveStatus as = getArchiveStatus();
		if(as == null) {
			as = new ArchiveStatus();
		}
		as.setNextUpdateFromDate(updateDate);
		return em.merge(as);
	}
	/**
	 * Marks the newest row COMPLETE and restamps its date. Viewable is cleared to null, except
	 * under SA, where it becomes true.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public void setArchiveStatusToComplete() {
		ArchiveStatus as = getArchiveStatus();
		if(as == null) {
			as = new ArchiveStatus();
		}
		as.setStatus(ArchiveInfoStatus.COMPLETE.name());
		as.setViewable(null);
		if(SupportedProducts.SA.equals(RuntimeProduct.getProduct())) as.setViewable(true);
		as.setDate(LocalDateTime.now());
		em.merge(as);
	}
	/**
	 * Only stamps the success time. Unlike setProjectInfo, a row created here gets no revision,
	 * project id or name.
	 */
	@Transactional(transactionManager = "transactionManagerH2AR")
	public void setSuccessfulUpdateDate() {
		ProjectInfo pi = getProjectInfo();
		if(pi == null) {
			pi = new ProjectInfo();
		}
		pi.setLastSuccessfulUpdate(LocalDateTime.now());
		emAr.merge(pi);
	}


	/**
	 * Uses the newest COMPLETE row. The archive counts as incomplete when that row's total
	 * percentage is below ARCHIVE_COMPLETE_THRESHOLD, and also when no COMPLETE row exists at all.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public boolean isArchiveIncomplete() {
		TypedQuery<ArchiveStatus> query = em.createQuery(
				"SELECT c FROM ArchiveStatus c where c.status='COMPLETE' ORDER BY c.date desc", ArchiveStatus.class);
		List<ArchiveStatus> resultList = query.setMaxResults(1).getResultList();

		if(resultList != null && !resultList.isEmpty()) {
			return (resultList.get(0).getTotalArchivePercentage() < DownloadParams.ARCHIVE_COMPLETE_THRESHOLD);
		}
		return true; //if no entries at all then true
	}


	/**
	 * Viewable flag of the newest DOWNLOADED row; returns false when no such row exists.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public boolean isArchiveViewable() {
		TypedQuery<ArchiveStatus> query = em.createQuery(
				"SELECT c FROM ArchiveStatus c where c.status='DOWNLOADED' ORDER BY c.date desc", ArchiveStatus.class);
		List<ArchiveStatus> resultList = query.setMaxResults(1).getResultList();

		if(resultList != null && !resultList.isEmpty()) {
			return resultList.get(0).getViewable();
		}

		return false;
	}


	public boolean checkCertificate() {
		return certificateService.isCertificateValid();
	}

	/**
	 * True only when the newest DOWNLOADED percentage lies strictly between the viewable and
	 * complete thresholds; a value exactly equal to either threshold gives false.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public boolean isArchiveViewableToUser() {
		TypedQuery<ArchiveStatus> query = em.createQuery(
				"SELECT c FROM ArchiveStatus c where c.status='DOWNLOADED' ORDER BY c.date desc", ArchiveStatus.class);
		List<ArchiveStatus> resultList = query.setMaxResults(1).getResultList();

		if(resultList != null && !resultList.isEmpty()) {
			return resultList.get(0).getTotalArchivePercentage() < DownloadParams.ARCHIVE_COMPLETE_THRESHOLD && resultList.get(0).getTotalArchivePercentage() > DownloadParams.ARCHIVE_VIEWABLE_THRESHOLD;
		}

		return false;
	}
	/**
	 * Strictly above the threshold. A percentage exactly equal to it counts as neither completed
	 * here nor incomplete in isArchiveIncomplete.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public boolean isArchiveCompleted() {
		TypedQuery<ArchiveStatus> query = em.createQuery(
				"SELECT c FROM ArchiveStatus c where c.status='COMPLETE' ORDER BY c.date desc", ArchiveStatus.class);
		List<ArchiveStatus> resultList = query.setMaxResults(1).getResultList();

		if(resultList != null && !resultList.isEmpty()) {
			return resultList.get(0).getTotalArchivePercentage() > DownloadParams.ARCHIVE_COMPLETE_THRESHOLD;
		}

		return false;
	}

	/**
	 * Strictly below the viewable threshold on the newest DOWNLOADED row; returns false when no
	 * DOWNLOADED row exists, so an absent download does not count as below.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public boolean isArchiveBellowViewableThreshold() {
		TypedQuery<ArchiveStatus> query = em.createQuery(
				"SELECT c FROM ArchiveStatus c where c.status='DOWNLOADED' ORDER BY c.date desc", ArchiveStatus.class);
		List<ArchiveStatus> resultList = query.setMaxResults(1).getResultList();

		if(resultList != null && !resultList.isEmpty()) {
			return resultList.get(0).getTotalArchivePercentage() < DownloadParams.ARCHIVE_VIEWABLE_THRESHOLD;
		}

		return false;
	}


	/**
	 * Rows without a name are skipped, so an older name is returned when the newest row lacks one;
	 * getProjectId and getArchiveType follow the same pattern.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public String getProjectName() {
		TypedQuery<ArchiveStatus> query = em.createQuery(
				"SELECT c FROM ArchiveStatus c where c.projectName IS NOT NULL ORDER BY c.date desc", ArchiveStatus.class);
		List<ArchiveStatus> resultList = query.setMaxResults(1).getResultList();

		if(resultList != null && !resultList.isEmpty()) {
			return resultList.get(0).getProjectName();
		}

		return null;
	}
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public String getProjectId() {
		TypedQuery<ArchiveStatus> query = em.createQuery(
				"SELECT c FROM ArchiveStatus c where c.projectId IS NOT NULL ORDER BY c.date desc", ArchiveStatus.class);
		List<ArchiveStatus> resultList = query.setMaxResults(1).getResultList();

		if (resultList != null && !resultList.isEmpty()) {
			return resultList.get(0).getProjectId();
		}

		return null;
	}
	/**
	 * Newest row by date, the base that the started, next-date and complete setters build on;
	 * returns null on an empty table.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public ArchiveStatus getArchiveStatus() {
		TypedQuery<ArchiveStatus> query = em.createQuery(
				"SELECT c FROM ArchiveStatus c ORDER BY c.date desc", ArchiveStatus.class);
		List<ArchiveStatus> resultList = query.setMaxResults(1).getResultList();

		if (resultList != null && !resultList.isEmpty()) {
			return resultList.get(0);
		}

		return null;
	}
	/**
	 * No filter or order: the first row returned is treated as the single ProjectInfo; returns
	 * null when the AR store is empty.
	 */
	@Transactional(transactionManager = "transactionManagerH2AR")
	public ProjectInfo getProjectInfo() {
		TypedQuery<ProjectInfo> query = emAr.createQuery(
				"SELECT c FROM ProjectInfo c", ProjectInfo.class);
		List<ProjectInfo> resultList = query.setMaxResults(1).getResultList();

		if (resultList != null && !resultList.isEmpty()) {
			return resultList.get(0);
		}

		return null;
	}

	@Transactional(transactionManager = "transactionManagerH2INFO")
	public String getArchiveType() {
		TypedQuery<ArchiveStatus> query = em.createQuery(
				"SELECT c FROM ArchiveStatus c where c.archiveType IS NOT NULL ORDER BY c.date desc", ArchiveStatus.class);
		List<ArchiveStatus> resultList = query.setMaxResults(1).getResultList();

		if (resultList != null && !resultList.isEmpty()) {
			return resultList.get(0).getArchiveType();
		}

		return null;
	}

	/**
	 * Taken from the newest row whatever its status, which lets setArchiveStatusToDownloaded carry
	 * the message forward.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public String getArchiveUpdateMessage() {
		TypedQuery<ArchiveStatus> query = em.createQuery(
				"SELECT c FROM ArchiveStatus c ORDER BY c.date desc", ArchiveStatus.class);
		List<ArchiveStatus> resultList = query.setMaxResults(1).getResultList();

		if (resultList != null && !resultList.isEmpty()) {
			return resultList.get(0).getArchiveUpdateMessage();
		}

		return null;
	}

	/**
	 * Changes the newest row in place. The flush sends the update to the database before the
	 * method returns instead of waiting for commit. With no rows, it only logs a warning.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public void setArchiveUpdateMessage(String message) {
		TypedQuery<ArchiveStatus> query = em.createQuery(
				"SELECT c FROM ArchiveStatus c ORDER BY c.date desc", ArchiveStatus.class);
		List<ArchiveStatus> resultList = query.setMaxResults(1).getResultList();

		if (resultList != null && !resultList.isEmpty()) {
			resultList.get(0).setArchiveUpdateMessage(message);
			em.merge(resultList.get(0));
			em.flush();
			LOGGER.debug("archive update message was set! " + message);
		} else {
			LOGGER.warn("no ArchiveStatus in db! unable to set archive update message.");
		}
	}

	/**
	 * Returns start and end as ISO date strings, or an empty array when no row qualifies or the
	 * dates are still the defaults. The start check compares exactly with the default start, while
	 * the end check rejects any end later than the day before the default end.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public String[] getArchiveDates() {
		TypedQuery<ArchiveStatus> query = em.createQuery(
				"SELECT c FROM ArchiveStatus c where c.archiveFromDate IS NOT NULL AND c.archiveToDate IS NOT NULL ORDER BY c.date desc", ArchiveStatus.class);
		List<ArchiveStatus> resultList = query.setMaxResults(1).getResultList();

		if (resultList != null && !resultList.isEmpty()) {
			if(!resultList.get(0).getFromDate().toLocalDate().toString().equals("1900-01-01") &&
					!resultList.get(0).getToDate().toLocalDate().isAfter(LocalDate.of(2099,12,30))) {
				return new String[]{resultList.get(0).getFromDate().toLocalDate().toString(),
						resultList.get(0).getToDate().toLocalDate().toString()};
			}

		}

		return new String[0];
	}

	/**
	 * FilenameUtils.normalize resolves "." and ".." segments, and returns null when the path
	 * climbs above its root.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public String getProjectLogoLocalPath() {
		TypedQuery<ArchiveStatus> query = em.createQuery(
				"SELECT c FROM ArchiveStatus c where c.projectLogoLocalPath IS NOT NULL ORDER BY c.date desc", ArchiveStatus.class);
		List<ArchiveStatus> resultList = query.setMaxResults(1).getResultList();

		if (resultList != null && !resultList.isEmpty()) {
			return FilenameUtils.normalize(resultList.get(0).getProjectLogoLocalPath());
		}

		return null;
	}
	/**
	 * Persists each entry as given, and a null set does nothing. setArchiveStatusToDownloaded
	 * calls removeRetryData first, so older rows do not remain alongside the new ones.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public void setNewRetryData(Set<RetryData> retryIds) {
		if(retryIds != null) {
			for (RetryData rd : retryIds) {
				em.persist(rd);
			}
		}
	}
	/**
	 * Bulk JPQL delete of every RetryData row. It bypasses the persistence context, so RetryData
	 * entities already loaded in it are not updated.
	 */
	@Transactional(transactionManager = "transactionManagerH2INFO")
	public void removeRetryData() {
		em.createQuery("DELETE FROM RetryData").executeUpdate();
	}



}
