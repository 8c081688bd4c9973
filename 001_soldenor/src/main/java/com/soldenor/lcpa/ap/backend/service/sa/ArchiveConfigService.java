/*
 * Runs archive downloads through ArchiveManager and records what they achieved.
 * checkCertAndStartDownload checks the project id against the one stored by archiveStateService,
 * marks the archive as started, gets an authentication provider from the bean factory and calls
 * startArchiveDownload. That method picks batch limits and a date range for the runtime product,
 * runs the download, stores the result, removes list files from the config folder and sends a
 * completion email for scheduled updates. The class is also the manager's error client, sending
 * error emails according to completion percentage, and offers setup, status polling and
 * marker-file checks under destFolder; shutdown stops any running download.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.ArchiveAuthenticationDetailsProvider;
import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.ArchiveInfoStatus;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.ap.backend.common.service.CipherService;
import com.soldenor.lcpa.ap.backend.dto.CertificateDetailsDto;
import com.soldenor.lcpa.ap.backend.lucene.LuceneIndexReaderService;
import com.soldenor.lcpa.ap.backend.lucene.LuceneIndexingClient;
import com.soldenor.lcpa.ap.backend.service.ArchiveStateService;
import com.soldenor.lcpa.ap.backend.service.DbBackupService;
import com.soldenor.lcpa.ap.backend.service.viewer.EmailService;
import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.archive.downloader.ArchiveDownloadResult;
import com.soldenor.lcpa.archive.downloader.AuthenticationDetailsProvider;
import com.soldenor.lcpa.archive.downloader.DownloadParams;
import com.soldenor.lcpa.archive.manager.ArchiveDownloadConfiguration;
import com.soldenor.lcpa.archive.manager.ArchiveDownloadErrorClient;
import com.soldenor.lcpa.archive.manager.ArchiveDownloadStatusDto;
import com.soldenor.lcpa.archive.manager.ArchiveManager;
import com.soldenor.lcpa.archive.message.LcpaLogMessageContext;
import com.soldenor.lcpa.model.entity.info.ArchiveStatus;
import com.soldenor.nsis.NsisMessageService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ArchiveConfigService implements ArchiveDownloadErrorClient, DisposableBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveConfigService.class);
    /**
     * Batch limit for both documents and mails when an SA run starts while the stored status is
     * already STARTED, so each batch fetches at most 50 items.
     */
    private static final int SA_PRELOAD_DATA_SIZE = 50;

    @Autowired
    ArchiveManager archiveManager;

    @Autowired
    CipherService cipherService;

    @Autowired
    ArchiveStateService archiveStateService;

    @Autowired
    EmailService emailService;

    @Autowired
    OAuthService oAuthService;

    /**
     * Maximum retry count passed to DownloadParams at the start of every download; it defaults to
     * 5 when the property is absent.
     */
    @Value("${retryValue:5}")
    private int retryValue;

    @Value("${app.destfolder}")
    public String destFolder;

    @Value("${app.filesfolder}")
    public String filesFolder;

    @Value("${app.temppath}")
    public String temppath;

    @Value("${enableOauth:true}")
    public String enableOauth;

    /**
     * Per-run batch limits. startArchiveDownload uses them as they are only under SA. It lowers
     * them to 50 when the status is STARTED and replaces them with 0 for any other product.
     */
    @Value("${docBatchDownloadLimit:50000}")
    private int docBatchDownloadLimit;

    @Value("${mailBatchDownloadLimit:50000}")
    private int mailBatchDownloadLimit;

    /**
     * Read by startArchiveDownload: a completed download sends the update email only while this is
     * true. It is public and mutable, and this class never sets it.
     */
    public Boolean isArchiveStartedBySchedular = false;

    @Autowired
    private CertificateService certificateService;

    @Autowired
    private NsisMessageService nsis;

    @Autowired
    public BeanFactory beanFactory;

    @Autowired
    private LuceneIndexReaderService luceneIndexReaderService;

    @Autowired
    private LuceneIndexingClient luceneIndexingClient;

    @Autowired
    NetProxyService netProxyService;

    @Autowired
    DbBackupService dbBackupService;

    /**
     * Runs one download synchronously and always returns null. The steps run in this order: retry
     * count, batch limits, date range, download, status save, DB backup check, list-file cleanup,
     * completion handling, index map clear.
     */
    public String startArchiveDownload(CertificateDetailsDto certDetailsDto, AuthenticationDetailsProvider authenticationDetailsProvider, String projectName) throws InterruptedException {
        DownloadParams.setDownloadMaxRetry(retryValue);
        boolean partialDownload = false;
        ArchiveStatus archiveStatus = archiveStateService.getArchiveStatus();

        int localDocBatchDownloadLimit = docBatchDownloadLimit;
        int localMailBatchDownloadLimit = mailBatchDownloadLimit;
        // With the defaults of 50000 and 50000, an SA run whose stored status is STARTED downloads
        // with limits of 50 and 50. Any other status keeps 50000.
        if (ArchiveInfoStatus.STARTED.name().equals(archiveStatus.getStatus()) && SupportedProducts.SA.equals(RuntimeProduct.getProduct())) {
            // override with a very small value if started
            localDocBatchDownloadLimit = SA_PRELOAD_DATA_SIZE;
            localMailBatchDownloadLimit = SA_PRELOAD_DATA_SIZE;
        }

        // Non-SA products always pass 0 for both limits, whatever the previous branch set. Under
        // SA the dates are reworked from stored state and the download is marked partial.
        if (!SupportedProducts.SA.equals(RuntimeProduct.getProduct())) {
            // disable batch download (any other delta update)
            localDocBatchDownloadLimit = 0;
            localMailBatchDownloadLimit = 0;
        } else {
            // only for SA delta updates
            adjustFromAndToDates(certDetailsDto);
            partialDownload = true;
        }

        // The content type picks what to fetch, ignoring case: "docs" fetches only documents,
        // "mails" only mails and "both" fetches both. Any other value fetches neither, and a null
        // content type throws NullPointerException here.
        ArchiveDownloadResult downloadResult = archiveManager
            .createOrUpdateArchive(new ArchiveDownloadConfiguration()
                .setProxySettingsProvider(netProxyService)
                .setInstance(certDetailsDto.getInstance())
                .setApiKey(certDetailsDto.getApiKey())
                .setProjectId(certDetailsDto.getProjectId())
                .setOrgId(certDetailsDto.getOrgId())
                .setApiCallExtraParams(certDetailsDto.getApiCallExtraParams())
                .setAuthenticationDetailsProvider(authenticationDetailsProvider)
                .setSelsforceID(certDetailsDto.getSelsforceID())
                .setErrorClient(this)
                .setDownloadDocuments(certDetailsDto.getContentType().equalsIgnoreCase("docs")
                    || certDetailsDto.getContentType().equalsIgnoreCase("both"))
                .setDownloadMails(certDetailsDto.getContentType().equalsIgnoreCase("mails")
                    || certDetailsDto.getContentType().equalsIgnoreCase("both"))
                .setFromDate(certDetailsDto.getFromDate())
                .setProjectName(projectName)
                .setArchiveFilesPath(filesFolder + File.separator + "archivefiles")
                .setToDate(certDetailsDto.getToDate())
                .setIndexingClient(luceneIndexingClient)
                .setPartialDownload(partialDownload)
                .setDocBatchDownloadLimit(localDocBatchDownloadLimit)
                .setMailBatchDownloadLimit(localMailBatchDownloadLimit));

        // The result is stored in the archive state before any cleanup, backup check or email
        // runs.
        archiveStateService.setArchiveStatusToDownloaded(downloadResult,certDetailsDto,projectName);

        // check if a full DB backup is needed
        dbBackupService.checkDbBackup(downloadResult.getTotalArchivePercentage());

        // List files are deleted only when the run had neither a fatal nor a user error and did
        // not reach that batch limit. If they remain, adjustFromAndToDates leaves the to-date
        // unchanged on the next SA run.
        if (!downloadResult.isFatalError() && !downloadResult.isUserError() && !downloadResult.isMailBatchDownloadLimitReached()) {
            deleteSerializedFiles("getMailList");
        }
        if (!downloadResult.isFatalError() && !downloadResult.isUserError() && !downloadResult.isDocumentBatchDownloadLimitReached()) {
            deleteSerializedFiles("getDocumentList");
        }

        // The status becomes complete, and the success date is stored, only when the download both
        // started and reports the archive as complete.
        if (downloadResult.isDownloadStarted() && downloadResult.isArchiveComplete()) {
            archiveStateService.setArchiveStatusToComplete();
            archiveStateService.setSuccessfulUpdateDate();
            // we only send email for updates (not for initial downloads)
            LOGGER.info("isArchiveStartedBySchedular: "+ isArchiveStartedBySchedular);
            if (isArchiveStartedBySchedular) {
                sendEmailNotification(projectName, downloadResult, certDetailsDto);
            }
        }
        // The index map is cleared after every run that returns without an exception, whatever the
        // result.
        luceneIndexReaderService.clearIndexMap();
        return null;
    }

    /**
     * Deletes each file in destFolder/config whose name starts with the given prefix. If the
     * folder is missing, listFiles returns null and nothing is deleted; failed deletes are
     * ignored.
     */
    private void  deleteSerializedFiles(String filename) {
        String configFolder = destFolder + File.separator + "config";
        File dir = new File(configFolder);
        File[] files = dir.listFiles((d, name) -> name.startsWith(filename));
        if (files != null) {
            Arrays.stream(files).forEach(File::delete);
        }
    }

    /**
     * The email carries the document and mail metadata counts and today's local date as
     * day-month-year without zero padding, so day 5 of month 3 gives "5-3-" followed by the year.
     */
    public void sendEmailNotification(String projectName, ArchiveDownloadResult downloadResult, CertificateDetailsDto certDetails) throws InterruptedException {
        LocalDateTime ldt = LocalDateTime.now();
        LOGGER.info("Sending email for Update ");
        emailService.sendUpdateCompleted(projectName, String.valueOf(downloadResult.getDocMetaDataCompleted()), String.valueOf(downloadResult.getMailMetaDataCompleted()), certDetails.getInstance(), String.valueOf((ldt.getDayOfMonth() + "-" + ldt.getMonthValue() + "-" + ldt.getYear())));
    }

    /**
     * The from-date is replaced by the stored next-update date only when one exists. The to-date
     * becomes the current UTC time only when the config folder exists and holds no getMailList or
     * getDocumentList files. Otherwise the to-date stays as the caller set it.
     */
    private void adjustFromAndToDates(CertificateDetailsDto certDetailsDto) {
        LocalDateTime nextUpdateDate = archiveStateService.getNextUpdateDate();
        LOGGER.info("setting from date (last update) (from db): " + nextUpdateDate);
        if (nextUpdateDate != null) {
            certDetailsDto.setFromDate(nextUpdateDate);
        }
        String configFolder = destFolder + File.separator + "config";
        File dir = new File(configFolder);
        File[] files = dir.listFiles((d, name) -> name.startsWith("getMailList") || name.startsWith("getDocumentList"));

        // A missing config folder gives null and also leaves the to-date unchanged.
        if (files != null && files.length == 0) {
            certDetailsDto.setToDate(LocalDateTime.now(ZoneOffset.UTC));
            LOGGER.info("setting to date (last update): " + certDetailsDto.getToDate());
        }
    }

    public void stopArchiveDownload() throws InterruptedException {
        archiveManager.stopArchiveProcessing();
    }

    public List<String> checkUser(CertificateDetailsDto certDetailsDto, String password, String token) {
        return archiveManager.checkUserLogin(certDetailsDto.getInstance(), certDetailsDto.getApiKey(), certDetailsDto.getProjectId(), certDetailsDto.getApiCallExtraParams(), certDetailsDto.getUsername(), password, token, this, netProxyService);
    }

    /**
     * Builds six strings for status polling: user error, message, percentage, fatal error,
     * viewable and processing. Flags are "1" or "0", and the viewable flag is always "1" under SA.
     */
    public String[] getDownloadStatus() {
        String[] result = new String[6];

        boolean archiveProcessing = archiveManager.isArchiveProcessing();
        ArchiveDownloadStatusDto status = archiveManager.getDownloadStatus();
        result[0] = status.isUserError() ? "1" : "0";
        result[1] = status.getMessage();
        result[2] = Integer.toString(status.getPercentageComplete());
        result[3] = status.isFatalError() ? "1" : "0";
        result[4] = status.isViewable() || SupportedProducts.SA.equals(RuntimeProduct.getProduct()) ? "1" : "0";
        result[5] = archiveProcessing ? "1" : "0";

        return result;
    }

    public void resetDownloadStatus() {
        archiveManager.resetDownloadStatus();
    }

    @Override
    public void archiveDownloadError(ArchiveDownloadStatusDto status, LcpaLogMessageContext context) {
        emailService.sendApiError(status.getMessage(), context);
    }

    /**
     * Chooses emails by total percentage. Above 1 and below 50 it sends a failure email with the
     * percentage. From 50 up to below ARCHIVE_COMPLETE_THRESHOLD it sends a report of failing API
     * calls, if any were recorded. From 50 to 100 inclusive it also sends a result email. So 30
     * sends one email, and 1.0 or less sends none.
     */
    @Override
    public void archiveDownloadErrorResult(ArchiveDownloadResult archiveDownloadResult, LcpaLogMessageContext context) {

        if(archiveDownloadResult.getTotalArchivePercentage() > 1.0 && archiveDownloadResult.getTotalArchivePercentage() < 50) {
            emailService.sendApiError("Unable to create Local archive. Completed "+ archiveDownloadResult.getTotalArchivePercentage() +"%", context);
        } else if (archiveDownloadResult.getTotalArchivePercentage() >= 50 && archiveDownloadResult.getTotalArchivePercentage() < DownloadParams.ARCHIVE_COMPLETE_THRESHOLD ){
            if (!archiveDownloadResult.getApiErrorsToReport().isEmpty()) {
                // we only display known error
                Set<String> apiCalls  = new HashSet<>();
                for(ApiException apiException : archiveDownloadResult.getApiErrorsToReport()) {
                    apiCalls.add(apiException.getApiCallURL());
                }
                emailService.sendApiErrorReport(apiCalls, context);
            }
        }

        if(archiveDownloadResult.getTotalArchivePercentage() >= 50 && archiveDownloadResult.getTotalArchivePercentage() <= 100) {
            emailService.sendArchiveDownloadResult("Archive completed in "+ archiveDownloadResult.getTotalArchivePercentage()+"%", context);
        }
    }

    public boolean isStarted() {
        return archiveManager.isArchiveProcessing();
    }

    /**
     * Spring calls this when the bean is disposed, so a running download is stopped on shutdown.
     */
    @Override
    public void destroy() throws Exception {
        stopArchiveDownload();
    }

    /**
     * True only when destFolder/migrated.txt exists.
     */
    public Boolean isMigratedProduct() {
        if (Files.exists(Paths.get(destFolder + "/migrated.txt"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when either the migrated.txt or the updated.txt marker exists in destFolder.
     */
    public Boolean showSchedulePopUp() {
        if (Files.exists(Paths.get(destFolder + "/migrated.txt"))) {
            return true;
        } else if (Files.exists(Paths.get(destFolder + "/updated.txt"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the updated.txt marker, after which showSchedulePopUp returns true. Returns false if
     * the file already existed or creation threw.
     */
    public Boolean createUpdatedText() {
        try {
            File f = new File(destFolder + "/updated.txt");
            return f.createNewFile();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the runtime product from its display name first, so the SA check below uses it. A
     * failed library copy is only logged. The remaining steps run only for an allowed, non-null
     * projectId; otherwise the method returns null. Under SA a task is registered with the name
     * "<projectName>-Schedule,<scheduleTime>" and the password is stored.
     */
    public String setupNewDownload(String projectId, char []pass, boolean isDesktop, boolean isStartMenu, String product, String scheduleTime) {
        String result = null;
            RuntimeProduct.setProduct(SupportedProducts.findByDisplayName(product));
            try {
                Path path = Paths.get(destFolder + "/lib/h2-2.1.212.jar");
                Files.createDirectories(path.getParent());
                Files.copy(Paths.get(temppath + "/tomcat9/webapps/ROOT/WEB-INF/lib/h2-2.1.212.jar"), path, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                LOGGER.warn("unable to copy h2 library", e);
            }
            if (projectId != null && certificateService.isProjectIdAllowed(projectId)) {
                result = certificateService.getProjectName(projectId, pass != null ? pass: null);
                nsis.renameExe(result);
                try {
                    // Waits two seconds after renameExe before creating shortcuts. On interruption
                    // the interrupt flag is restored and setup goes on.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    LOGGER.error("Error while sleeping", e);
                    Thread.currentThread().interrupt();
                }
                if (isDesktop) {
                    nsis.createDesktopShortcut();
                }
                if (isStartMenu) {
                    nsis.createStartMenuShortcut();
                }
                if (RuntimeProduct.getProduct().equals(SupportedProducts.SA)) {
                    nsis.createWindowsTask(result + "-Schedule," + scheduleTime);
                    if(pass !=null){oAuthService.storeNoOauth(new String(pass));}
                }
            }
        return result;
    }

    /**
     * The download starts only when the project id is allowed and matches any id already stored.
     * Otherwise a warning is logged and nothing changes. The date range returned by
     * setArchiveStatusToStarted replaces the one from the certificate. The provider bean is built
     * with the password array as its argument.
     */
    public void checkCertAndStartDownload(String certId, String projectId, String product, String projectName, char []pass, LocalDateTime limitDateFrom, LocalDateTime limitDateTo) throws InterruptedException {
        CertificateDetailsDto certDetails = certificateService.getCertificateDetails(projectId, product);
        // if this triggers from SA then there could have been a user change, we start only if the projectId is the same.
        if(certificateService.isProjectIdAllowed(projectId) && projectIdMatchAldreadyStarted(projectId))  {
            // The certificate-use event is sent only when certId is present and enableOauth equals
            // exactly "true", with case mattering.
            if(certId != null && enableOauth.equals("true") ){
                oAuthService.sendCertificateUseEvent(projectId, certId);
            }
            // always reset the error message
            archiveStateService.setArchiveUpdateMessage(null);

            ArchiveStatus archiveStatus = archiveStateService.setArchiveStatusToStarted(certDetails, projectName, limitDateFrom, limitDateTo);
            if(archiveStatus != null) {
                certDetails.setFromDate(archiveStatus.getFromDate());
                certDetails.setToDate(archiveStatus.getToDate());
            }
            archiveStateService.setProjectInfo(certDetails, projectName);
            ArchiveAuthenticationDetailsProvider provider = beanFactory.getBean(ArchiveAuthenticationDetailsProvider.class, pass);
            startArchiveDownload(certDetails, provider, projectName);
            if(pass != null) {
                // Overwrites each password character with '\0' once the download call has returned
                // normally.
                for (int i = 0; i < pass.length; pass[i++] = '\0');
            }
        } else {
            LOGGER.warn("validation of download start failed. ProjectId: " + projectId + " / is this projectId started: " + projectIdMatchAldreadyStarted(projectId));
        }
    }

    // to prevent the user to change projectId while the update is running
    private boolean projectIdMatchAldreadyStarted(String projectId) {
        // A null or blank stored id always passes. Otherwise both ids are compared without case
        // and without surrounding spaces, so " P1 " matches "p1". A null projectId with a stored
        // id throws NullPointerException.
        String dbProjectId = archiveStateService.getProjectId();
        if (dbProjectId == null || dbProjectId.trim().length() ==0) {
            // nothing was started, all fine
            return  true;
        }else if(!projectId.trim().equalsIgnoreCase(dbProjectId.trim())) {
            LOGGER.warn("projectIdMatchAldreadyStarted failed, values: '"+ projectId+"' started: '"+dbProjectId+"'");
        }
        return projectId.trim().equalsIgnoreCase(dbProjectId.trim());
    }

    public void archiveUserActionRequired(Exception e) {
        // when the user needs to provide a new password to log in
        // or open a certificate to continue using Archive Plus
        archiveStateService.setArchiveUpdateMessage("There was a problem updating your archive. Please click update for more details.");
        // The stored update message is set before the user action email is sent.
        emailService.sendUserActionRequired();
    }

    public void disableUpdates() {
        // for when we know upfront that doing a new update will fail
        archiveManager.disableUpdates();
    }

    public void enableUpdates() {
        // to bring the application back to the default behaviour
        archiveManager.enableUpdates();
    }
    /**
     * Reads isOffline from destFolder/config/config.properties. It is true only for "true" or
     * "yes" in any case. A missing file or read error is logged and gives false.
     */
    public Boolean isOffline(){
        Properties props = new Properties();
        boolean isOffline = false;
        try (FileInputStream in = new FileInputStream(new File(destFolder, "config" + File.separator + "config.properties"))) {
            props.load(in);
            String offline = props.getProperty("isOffline");
            if(offline != null && (offline.equalsIgnoreCase("true")||offline.equalsIgnoreCase("Yes"))) {
                isOffline = true;
            }
        } catch (IOException ioException) {
            LOGGER.error("error", ioException);
        }
        return  isOffline;
    }
}
