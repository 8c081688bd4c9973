/*
 * Polls for an update trigger file and, when it appears, runs an archive download and may then
 * shut the archive down. checkUpdateFile deletes the trigger and checks the certificate with
 * checkCertificateExpiry, which can also email an expiry notice. It then loads the archive status.
 * If the archive is online and the certificate valid, it starts the download with the status's
 * project details and writes a finish_update marker. In scheduler mode it then shuts the archive
 * down unless shutdown is disabled, removing the marker first if the refresh time did not change
 * during the run.
 */
package com.soldenor.lcpa.ap.backend.service;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.ap.backend.dto.CheckCertificateExpiryResponse;
import com.soldenor.lcpa.ap.backend.service.sa.ArchiveConfigService;
import com.soldenor.lcpa.ap.backend.service.sa.CertificateService;
import com.soldenor.lcpa.ap.backend.service.sa.OAuthService;
import com.soldenor.lcpa.ap.backend.service.viewer.EmailService;
import com.soldenor.lcpa.model.entity.info.ArchiveStatus;
import com.soldenor.nsis.NsisMessageService;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ScheduledUpdateService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledUpdateService.class);
	/**
	 * Folder that holds both the start_update trigger and the finish_update marker.
	 */
	@Value("${app.destfolder}")
	private String destFolder;

	/**
	 * Defaults to empty, which never matches "true", so by default no shutdown happens.
	 */
	@Value("${app.runbyscheduler:}")
	private String runByScheduler;

	/**
	 * Compared as text: only "false", in any case, allows a shutdown; any other value, such as
	 * "no", prevents it.
	 */
	@Value("${disableArchiveShutdown:false}")
	private String disableArchiveShutdown;
	
	@Autowired
	private ArchiveConfigService archiveconfigService;

	@Autowired
	private ArchiveStateService archiveStateService;
	
	@Autowired
    private NsisMessageService nsisMessageService;
	
	@Autowired
    private OAuthService oauthService;

	@Autowired
	CertificateService certificateService;
	
	@Autowired
	EmailService emailService;

	// every 30 seconds , check if the file exists in the directory and start update if present
	@Scheduled(initialDelay = 60000, fixedRate = 30000)
	public void checkUpdateFile() throws InterruptedException, IOException {
		// The first check runs 60 seconds after startup, then every 30 seconds.
		File updateFile = new File(destFolder + File.separator + "start_update");
		if (updateFile.exists()) {
			    // The trigger is deleted before any work, so the next tick does not start again
			    // even if this run returns early.
			    updateFile.delete();
				LOGGER.info("File update triggered, updating archive.");
				boolean isCertValid = checkCertificateExpiry(); 
				LOGGER.info("certificate validity : "+isCertValid) ;
				ArchiveStatus status = archiveStateService.getArchiveStatus();
				  
				if (status == null) {
					LOGGER.error("unable to start archive update, no archive status found!");
					return;
				}
				// The refresh time is recorded before the download so it can be compared
				// afterwards to see whether it changed.
				long lastBroswerAccess = nsisMessageService.getLastRefreshTime();
				File finishFile = new File(destFolder + File.separator + "finish_update");
				// When the archive is offline or the certificate is invalid, there is no download
				// and no finish marker, but the shutdown logic below still runs.
				if((!archiveconfigService.isOffline()) && isCertValid){
				   	archiveconfigService.isArchiveStartedBySchedular = true;
					// The flag is set before the download starts. The project id, product and name
					// come from the stored status; the password is passed as chars, or null when
					// none is set.
					archiveconfigService.checkCertAndStartDownload(null, status.getProjectId(), status.getProjectProduct(), status.getProjectName(), oauthService.getNoOauthPass()==null ? null : oauthService.getNoOauthPass().toCharArray(), null, null);
					// createNewFile returns false if the marker already exists, in which case
					// nothing is logged.
					if (finishFile.createNewFile()) {
					     LOGGER.info("File update finished.");
					}
				}
				// Both branches shut down under the same settings; the only difference is that the
				// marker is deleted when the refresh time did not change.
				if(runByScheduler.equalsIgnoreCase("true") && lastBroswerAccess==nsisMessageService.getLastRefreshTime()) {
					if (finishFile.exists()) {
						finishFile.delete();
					}
					if(disableArchiveShutdown.equalsIgnoreCase("false")) {
						nsisMessageService.shutdownArchive();
					}
				} else if(runByScheduler.equalsIgnoreCase("true") && disableArchiveShutdown.equalsIgnoreCase("false")) {
					nsisMessageService.shutdownArchive();
				}
		}
	}
	
	/**
	 * Fetches expiry details for the current project and returns whether the certificate is valid.
	 * On the SA product with SMTP enabled, it emails a notice when exactly 31, 7 or 1 days remain.
	 */
	public boolean checkCertificateExpiry() {
		String certExpiryDate = "";
		long daysTillExpiry = 0;
		LOGGER.info("Checking CertificateExpiryEmailNotice");
		CheckCertificateExpiryResponse checkCertificateExpiryResponse = certificateService
				.getCertificateExpiryDetails(archiveStateService.getProjectId());
		if (RuntimeProduct.getProduct().equals(SupportedProducts.SA) && emailService.isSMTPEnabled()) {

			// With no response, daysTillExpiry stays 0 and no notice is sent.
			if (checkCertificateExpiryResponse != null) {
				daysTillExpiry = checkCertificateExpiryResponse.getDaysTillExpiry();
				certExpiryDate = checkCertificateExpiryResponse.getCertificateExpiryDate();
			}

			// Only these exact values trigger the notice; for example, 30 or 8 remaining days send
			// nothing.
			if (daysTillExpiry == 31 || daysTillExpiry == 7 || daysTillExpiry == 1) {
				emailService.sendCertficateExpiryNotice(archiveStateService.getProjectName(), certExpiryDate);
			}

		}
		return checkCertificateExpiryResponse.isValidCertificate();

	}

}
