/*
 * Spring REST controller under /sa/config that drives the setup of a local archive. It covers
 * proxy settings, the OAuth login and certificate retrieval, starting and polling an archive
 * download, archive import, SMTP settings and the download date range. Endpoints share state
 * through the injected ArchiveConfigData, which holds the password, project name, instance URLs,
 * shortcut flags and date range between requests. Calls therefore depend on order: oauthstatus
 * must record an instance before oauthredirect accepts it, getoauthtoken stores the result that
 * checkauthdetails reads, and checkuserdetails, shortcuts and setdaterange supply values that
 * startarchivedownload uses later. Most replies are RestResponse objects built by
 * ResponseEntityBuilder, with result code "0" for success, "1" for an error and "2" for a download
 * already running.
 */
package com.soldenor.lcpa.ap.rest.controller.sa;

import com.soldenor.lcpa.ap.backend.common.ArchiveInfoStatus;
import com.soldenor.lcpa.ap.backend.dto.CheckCertificateExpiryResponse;
import com.soldenor.lcpa.ap.backend.dto.OAuthStatusDto;
import com.soldenor.lcpa.ap.backend.dto.OAuthUserDto;
import com.soldenor.lcpa.ap.backend.dto.SmtpConfigDto;
import com.soldenor.lcpa.ap.backend.service.ArchiveStateService;
import com.soldenor.lcpa.ap.backend.service.sa.ArchiveConfigService;
import com.soldenor.lcpa.ap.backend.service.sa.ArchiveImportService;
import com.soldenor.lcpa.ap.backend.service.sa.CertificateService;
import com.soldenor.lcpa.ap.backend.service.sa.MultipleArchiveService;
import com.soldenor.lcpa.ap.backend.service.sa.NetProxyService;
import com.soldenor.lcpa.ap.backend.service.sa.OAuthService;
import com.soldenor.lcpa.ap.backend.service.sa.SmtpService;
import com.soldenor.lcpa.ap.backend.service.sa.UpdateOauthCodeResponse;
import com.soldenor.lcpa.ap.rest.controller.ArchiveConfigData;
import com.soldenor.lcpa.ap.rest.controller.common.RestResponse;
import com.soldenor.lcpa.ap.rest.security.OAuthCallbackAccess;
import com.soldenor.lcpa.ap.rest.utils.ResponseEntityBuilder;
import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.archive.apiclient.ProxySettings;
import com.soldenor.lcpa.model.entity.info.ArchiveStatus;
import com.soldenor.lcpa.model.utils.CustomDateDeserializer;
import com.soldenor.lcpa.sa.backend.dto.xml.ProjectType;
import com.soldenor.nsis.NsisMessageService;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * There is no scope annotation, so Spring creates a single instance, and its cached fields
 * oAuthUserDto and updateOauthCodeResponse are shared by every request.
 */
@RestController
@RequestMapping("/sa/config")
public class ArchiveConfigControllerSa {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveConfigControllerSa.class);

    /**
     * Holds the state that several endpoints write and later read; replacing it would break the
     * call order described above.
     */
    @Autowired
    private ArchiveConfigData archiveConfigData;

    /**
     * Used in oauthredirect and getoauthtoken to build the localhost redirect URI; both URIs must
     * come out identical for the OAuth exchange to match.
     */
    @Value("${app.portnumber}")
    private String portnumber;

    /**
     * Compared as a string with "false" in getOauthStatus; any other value leaves the enabled flag
     * the service reported.
     */
    @Value("${enableOauth:true}")
    private String enableOauth;

    @Value("${oauth_clientid:YOUR_OAUTH_CLIENT_ID}")
    String oauthClientId;

    @Value("${oauth_callback:sa/rest/config/getoauthtoken}")
    String oauthCallback;

    @Autowired
    private ArchiveConfigService archiveConfigService;

    @Autowired
    private ArchiveStateService archiveStateService;
    
    @Autowired
    private OAuthService oAuthService;

    @Autowired
    private ArchiveImportService archiveImportService;

    @Autowired
    private NsisMessageService nsis;

    @Autowired
    private CertificateService certificateService;

    @Autowired
    private SmtpService smtpService;

    @Autowired
    private NetProxyService netProxyService;

    @Autowired
    private MultipleArchiveService multipleArchiveService;

    /**
     * Result of the last auth check, stamped with createdOn so that getUserInfo can reuse it for a
     * short time.
     */
    private OAuthUserDto oAuthUserDto;
    
    /**
     * Outcome of the last OAuth code exchange. It is null until getToken runs and keeps its value
     * afterwards, so a username change reported once keeps affecting getUserInfo.
     */
    private UpdateOauthCodeResponse updateOauthCodeResponse;
    
    @RequestMapping(value = "/getproxy", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<String> getproxy() {
        Map<String, String> result = new HashMap<>();
        ProxySettings proxyConfig = netProxyService.getProxyConfig();
        // A missing config or missing values become "" for the address and "0" for the port, so
        // the client always receives both keys.
        result.put("proxyAddress", proxyConfig != null && proxyConfig.getProxyAddress() != null ? proxyConfig.getProxyAddress() : "");
        result.put("proxyPort", proxyConfig != null && proxyConfig.getProxyPort() != null ? Integer.toString(proxyConfig.getProxyPort()) : "0");
        return new ResponseEntityBuilder(LOGGER).build(result);
    }

    @RequestMapping(value = "/isMigratedProject", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<String> isMigratedProject() {
        // The service result is turned into text with String.valueOf; the next two endpoints
        // follow the same pattern.
        String result = String.valueOf(archiveConfigService.isMigratedProduct());
        return new ResponseEntityBuilder(LOGGER).build(result);
    }
    
    @RequestMapping(value = "/createUpdatedText", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<String> createUpdatedText() {
        String result = String.valueOf(archiveConfigService.createUpdatedText());
        return new ResponseEntityBuilder(LOGGER).build(result);
    }

    @RequestMapping(value = "/showSchedulePopUp", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<String> showSchedulePopUp() {
        String result = String.valueOf(archiveConfigService.showSchedulePopUp());
        return new ResponseEntityBuilder(LOGGER).build(result);
    }

    @RequestMapping(value = "/setproxy", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<String> setProxy(
            @RequestParam(required = false, name = "proxyaddress") String proxyaddress,
            @RequestParam(required = false, name = "proxyport") String proxyport) {
        // The address and port checks are independent: an empty address calls clearProxyConfig,
        // and a port that is null, empty or "0" calls it again after any address has been set.
        if (proxyaddress != null && !proxyaddress.isEmpty()) {
            netProxyService.setProxyAddress(proxyaddress);
        } else {
            netProxyService.clearProxyConfig();
        }
        if (proxyport != null && !proxyport.isEmpty() && !proxyport.equals("0")) {
            netProxyService.setProxyPort(proxyport);
        } else {
            netProxyService.clearProxyConfig();
        }
        return new ResponseEntityBuilder(LOGGER).build(new RestResponse("0", "proxy set"));
    }

    @RequestMapping(value = "/startarchivedownload", method = RequestMethod.POST, consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public @ResponseBody ResponseEntity<String> startArchiveDownload(@RequestParam(value = "certid", required = false) String certId,
            @RequestParam("projectid") String projectId, @RequestParam("product") String product, @RequestParam(value = "scheduleTime", required = false) String scheduleTime) throws InterruptedException {
        // Refuses a second start while a download is running and returns code "2" without touching
        // any state.
        if (archiveConfigService.isStarted()) {
            return new ResponseEntityBuilder(LOGGER).build(new RestResponse("2", "Archive is already in downloading state"));
        }
        // An archive status of null is treated like an empty status, which means no archive exists
        // yet.
        String state = "";
        if (archiveStateService.getArchiveStatus() != null) {
            state = archiveStateService.getArchiveStatus().getStatus();
        }
        // A new download is set up only when there is no status; otherwise the project name stored
        // by an earlier call is reused, for example to resume.
        if (state.equals("")) {
            String projectName = archiveConfigService.setupNewDownload(projectId, archiveConfigData.getPassword(), archiveConfigData.isDesktop(),
                    archiveConfigData.isStartMenu(), product, scheduleTime);
            // setupNewDownload signals failure with null, so nothing is stored and the certificate
            // check is skipped.
            if (projectName == null) {
                return new ResponseEntityBuilder(LOGGER).build(new RestResponse("1", "Something went wrong"));
            }
            archiveConfigData.setProjectName(projectName);
        }
        // Takes the date range from setDaterange and the password from checkUserDetails, so those
        // calls are expected to come first.
        archiveConfigService.checkCertAndStartDownload(certId, projectId, product, archiveConfigData.getProjectName(), archiveConfigData.getPassword(),
                archiveConfigData.getDatefrom(), archiveConfigData.getDateto());
        return new ResponseEntityBuilder(LOGGER).build(new RestResponse("0", "done"));

    }

    @GetMapping("/getprojectname")
    public ResponseEntity<String> getProjectName(HttpServletResponse response) {
        return new ResponseEntityBuilder(LOGGER).build(archiveConfigData.getProjectName());
    }

    /**
     * Stores the shortcut choices that setupNewDownload reads on the next new download; the void
     * return gives an empty response.
     */
    @RequestMapping(value = "/shortcuts", method = RequestMethod.GET)
    public void shortcuts(@RequestParam(value = "desktop", required = true) boolean desktop, @RequestParam(value = "startmenu", required = true) boolean startMenu) {
        archiveConfigData.setDesktop(desktop);
        archiveConfigData.setStartMenu(startMenu);
    }

    @RequestMapping(value = "/downloadprogress", method = RequestMethod.GET)
    public ResponseEntity<String> downloadProgress() {
        // The status array is read by position: entries 0 to 3 feed the RestResponse constructor,
        // 4 becomes "viewable" and 5 becomes "processing", so it must hold at least six entries.
        String[] downloadStatus = archiveConfigService.getDownloadStatus();
        if (downloadStatus[1] == null) {
            // A null message at index 1 is shown to the client as "Starting...".
            downloadStatus[1] = "Starting...";
        }
        RestResponse response = new RestResponse(downloadStatus[0], downloadStatus[1], downloadStatus[2], downloadStatus[3]);
        response.addFieldInfo("viewable", downloadStatus[4]);
        response.addFieldInfo("processing", downloadStatus[5]);
        return new ResponseEntityBuilder(LOGGER).build(response);
    }

    @RequestMapping(value = "/resetdownloadstatus", method = RequestMethod.GET)
    public ResponseEntity<String> resetDownloadStatus() {
        archiveConfigService.resetDownloadStatus();
        // No body or entity is built; the caller only triggers the reset.
        return null;
    }

    @RequestMapping(value = "/closeapp", method = RequestMethod.GET)
    public void closeApp() {
        nsis.closeApp();
    }

    /**
     * Publishes the current archive state as the "app.archivestate" system property.
     */
    @RequestMapping(value = "/archiveStatus", method = RequestMethod.GET)
    public void updateArchiveStatus() {
        ArchiveStatus archiveStatus = archiveStateService.getArchiveStatus();
        // With no status the property is left unchanged, keeping whatever value was published
        // before.
        if (archiveStatus == null) {
            return;
        }
        String status = archiveStatus.getStatus();
        Boolean viewable = archiveStatus.getViewable();

        // DOWNLOADED is split by viewability into "DOWNLOADEDT" and "DOWNLOADEDF"; every other
        // status is published under its own name.
        if (status.equals(ArchiveInfoStatus.DOWNLOADED.name()) && viewable) {
            System.setProperty("app.archivestate", "DOWNLOADEDT");
        } else if (status.equals(ArchiveInfoStatus.DOWNLOADED.name()) && !viewable) {
            System.setProperty("app.archivestate", "DOWNLOADEDF");
        } else {
            System.setProperty("app.archivestate", status);
        }
    }
    
    @RequestMapping(value = "/oauthstatus", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<String> getOauthStatus(@RequestParam(value = "instance", required = true) String instance) {
        // A null result is taken to mean the instance could not be reached and is reported as code
        // "1" without recording the instance.
        OAuthStatusDto oAuthStatus = oAuthService.getOAuthStatus(instance);
        if (oAuthStatus == null) {
            return new ResponseEntityBuilder(LOGGER).build(new RestResponse("1", "Unable to check instance status, connection issues?"));
        }
        // The URI is HTML-escaped before it is stored, so the escaped form is what getToken later
        // passes to updateOAuthCode.
        oAuthStatus.setUri(StringEscapeUtils.escapeHtml4(oAuthStatus.getUri()));
        // Records the instance that redirectToOAuth will accept next.
        archiveConfigData.setInstanceUrl(instance);
        archiveConfigData.setOauthInstanceUrl(oAuthStatus.getUri());
        if (enableOauth.equals("false")) {
            oAuthStatus.setEnabled(false);
        }
        return new ResponseEntityBuilder(LOGGER).build(oAuthStatus);
    }    

    @GetMapping("/oauthredirect")
    public void redirectToOAuth(HttpServletResponse response, @RequestParam(value = "instance", required = true) String instance) throws IOException {
        String instanceUrl = archiveConfigData.getInstanceUrl();
        // Accepts only the exact instance that getOauthStatus recorded; anything else, or no
        // recorded instance, returns 400 and sends no redirect.
        if (instanceUrl == null || !instanceUrl.equals(instance)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        response.sendRedirect(instanceUrl + "/Logon?Action=StartOAuth&client_id=" + oauthClientId + "&redirect_uri=https://localhost:" + portnumber + "/" + oauthCallback);
    }

    /**
     * Returns the OAuth user details, reusing the cached ones if checked within the last minute.
     *
     * @param forceCheck skip the cached details
     *
     * @return OAuth user details
     */
    @RequestMapping(value = "/checkauthdetails", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<OAuthUserDto> getUserInfo(@RequestParam(value = "forceCheck", required = false) boolean forceCheck) {
        // ChronoUnit.MINUTES.between counts whole minutes, so the cache is used while under two
        // minutes have passed: after 1 min 50 s it returns 1 and hits, after 2 min it returns 2
        // and refreshes.
        if (oAuthUserDto != null && oAuthUserDto.getCreatedOn() != null
                && ChronoUnit.MINUTES.between(oAuthUserDto.getCreatedOn(), LocalDateTime.now()) <= 1
                && !forceCheck) {
            return new ResponseEntity<OAuthUserDto>(oAuthUserDto, HttpStatus.OK);
        } else if (updateOauthCodeResponse != null && updateOauthCodeResponse.isUserNameChange()) {
            if (oAuthUserDto == null) {
                oAuthUserDto = new OAuthUserDto();
            }
            oAuthUserDto.setIsTokenValid(false);
            oAuthUserDto.setUserNameChanged(true);
            oAuthUserDto.setUsername(certificateService.getUsername());
            return new ResponseEntity<OAuthUserDto>(oAuthUserDto, HttpStatus.OK);
        }        
        // A fresh check using the stored password; stamping createdOn starts the cache window
        // tested above.
        oAuthUserDto = oAuthService.isAuthReadyForDownload(archiveConfigData.getPassword());
        oAuthUserDto.setCreatedOn(LocalDateTime.now());
        return new ResponseEntity<OAuthUserDto>(oAuthUserDto, HttpStatus.OK);
    }

    @RequestMapping(value = "/checkuserdetails", method = RequestMethod.POST, consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public @ResponseBody ResponseEntity<String> checkUserDetails(@RequestParam(value = "pass", required = true) String pass) {
        RestResponse response = new RestResponse("0");
        try {
            // A successful lookup stores the value given as pass, and an unsuccessful one stores
            // null; in both cases the method continues to store the password.
            if (oAuthService.getUserInfoWithCode(pass)) {
                oAuthService.storeNoOauth(pass);
            } else {
                oAuthService.storeNoOauth(null);
            }
        } catch (ApiException e) {
            // On an API error, code "1" carries the service's description and the password is not
            // stored.
            response.setResultCode("1");
            response.setMessage(e.getApiErrorMessage().getDescription());
            return new ResponseEntityBuilder(LOGGER).build(response);
        }
        // Kept as a char array for later use by downloads, auth checks and the certificate project
        // list.
        archiveConfigData.setPassword(pass.toCharArray());
        return new ResponseEntityBuilder(LOGGER).build(response);
    }  

    @GetMapping("/getoauthtoken")
    public void getToken(HttpServletResponse response, @RequestParam(value = "code", required = true) String code) throws IOException {
        // The redirect URI is rebuilt exactly as in redirectToOAuth. The result is kept in a field
        // so that getUserInfo can detect a username change.
        updateOauthCodeResponse = oAuthService.updateOAuthCode(code, archiveConfigData.getInstanceUrl(),
                archiveConfigData.getOauthInstanceUrl(), "https://localhost:" + portnumber + "/" + oauthCallback);
        // Success fetches the certificate before jumping ahead. A username change jumps ahead
        // without a certificate. Any other result returns to the config page with a message flag.
        if (updateOauthCodeResponse.isResponse()) {
            oAuthService.getCertificate();
            response.sendRedirect("/sa/archive-config?jump=true");
        } else if (updateOauthCodeResponse.isUserNameChange()) {
            response.sendRedirect("/sa/archive-config?jump=true");
        } else {
            response.sendRedirect("/sa/archive-config?message=true");
        }
        
    }
    
    @GetMapping("/getlobbytoken")
    public void getLobbyToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Whether the callback could be stored decides between the jump and the message redirect.
        if (OAuthCallbackAccess.storeCallback(request, OAuthCallbackAccess.Flow.LOBBY)) {
            response.sendRedirect("/sa/archive-config?jump=true");
        } else {
            response.sendRedirect("/sa/archive-config?message=true");
        }
    }

    @GetMapping("/getlobbyerror")
    public void getLobbyError(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Records the error and always returns to the config page with the message flag.
        OAuthCallbackAccess.storeLobbyError(request);
        response.sendRedirect("/sa/archive-config?message=true");
    }

    @RequestMapping(value = "/validatecode", method = RequestMethod.POST, consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public @ResponseBody ResponseEntity<String> validateCode(@RequestParam(value = "code", required = true) String code,
            @RequestParam(value = "username", required = true) String username) {
        RestResponse response = new RestResponse("0");
        // A null result means success; any other string is an error message and is returned with
        // code "1".
        String result = oAuthService.getCertificateFromCode(code, username, archiveConfigData.getInstanceUrl());
        if (result != null) {
            response.setResultCode("1");
            response.setMessage(result);
        }
        return new ResponseEntityBuilder(LOGGER).build(response);
    }

    @PostMapping("/import")
    public ResponseEntity<String> startArchiveImport(@RequestParam(value = "path", required = true) String path) {        
        // Same convention: a null result means the import succeeded, and a string is the error
        // text.
        String result = archiveImportService.importArchive(path);
        if (result != null) {
            return new ResponseEntityBuilder(LOGGER).build(new RestResponse("1", result));
        } else {
            return new ResponseEntityBuilder(LOGGER).build(new RestResponse("0", "imported"));
        }
    }

    @GetMapping("/importcount")
    public ResponseEntity<String> getImportCount() {
        // The pending count is sent as the message text, for example "3".
        return new ResponseEntityBuilder(LOGGER).build(new RestResponse("0", ""+archiveImportService.getToProcessCount()));        
    }

    @GetMapping("/getcertificateprojectlist")
    public ResponseEntity<String> getCertificateProjectList(HttpServletResponse response) {
        List<ProjectType> projectList = certificateService.getCertificateProjectList(archiveConfigData.getPassword() != null ? archiveConfigData.getPassword() : null);
        // A null list is reported as a connection failure; otherwise the list itself is
        // serialized, without a RestResponse wrapper.
        if (projectList == null) {
            return new ResponseEntityBuilder(LOGGER).build(new RestResponse("1", "Unable to connect to online archive centre"));   
        }
        return new ResponseEntityBuilder(LOGGER).build(projectList);
    }

    @GetMapping("/setdaterange")
    public ResponseEntity<String> setDaterange(@RequestParam(value = "datefrom", required = true) String datefrom,
            @RequestParam(value = "dateto", required = true) String dateto) {
        // Both values must match CustomDateDeserializer.FORMATTER. If only dateto fails to parse,
        // datefrom has already been stored.
        archiveConfigData.setDatefrom(LocalDateTime.parse(datefrom, CustomDateDeserializer.FORMATTER));
        archiveConfigData.setDateto(LocalDateTime.parse(dateto, CustomDateDeserializer.FORMATTER));  
        return new ResponseEntityBuilder(LOGGER).build(new RestResponse("0"));
    }

    @RequestMapping(value = "/setsmtpconfig", method = RequestMethod.POST, consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public @ResponseBody ResponseEntity<String> setsmtpconfig(@RequestParam(value = "emailaddress", required = true) String emailaddress, 
            @RequestParam(value = "smtpaddress", required = true) String smtpaddress, 
            @RequestParam(value = "smtpport", required = true) Integer smtpport, 
            @RequestParam(value = "smtpusername", required = true) String smtpusername, 
            @RequestParam(value = "smtppass", required = true) String smtppass,
            @RequestParam(value = "sendUpdateNotifications", required = true) String sendUpdateNotifications) {
        RestResponse response = new RestResponse("0");
        SmtpConfigDto config = new SmtpConfigDto();
        config.setEmailaddress(emailaddress);
        config.setSmtpaddress(smtpaddress);
        config.setSmtppass(smtppass);
        config.setSmtpport(smtpport);
        config.setSmtpusername(smtpusername);
        // Boolean.parseBoolean returns true only for "true" in any case, so "yes" or "1" turn
        // notifications off.
        config.setSendUpdateNotifications(Boolean.parseBoolean(sendUpdateNotifications));
        // The service receives the password exactly as submitted in the form.
        smtpService.setSmtpConfig(config);
        return new ResponseEntityBuilder(LOGGER).build(response);        
    }

    @GetMapping("/getemailaddress")
    public ResponseEntity<String> getEmailAddress() {        
        SmtpConfigDto config = smtpService.getSmtpConfig();
        RestResponse response = new RestResponse("0");
        // With no SMTP config the message is left unset and the result code stays "0".
        if (config != null) {
            response.setMessage(config.getEmailaddress());
        }
        return new ResponseEntityBuilder(LOGGER).build(response);
    }

    @GetMapping("/directinternetaccesscheck")
    public ResponseEntity<String> hasDirectInternetAccess(HttpServletResponse response) {
        return new ResponseEntityBuilder(LOGGER).build(netProxyService.isInternetAcees());   
    }

    @RequestMapping(value = "/checkcertificateexpiry", method = RequestMethod.GET)
    public ResponseEntity<CheckCertificateExpiryResponse> checkCertificateExpiry(@RequestParam("projectId") String projectId) {
        CheckCertificateExpiryResponse checkCertificateExpiryResponse = certificateService.getCertificateExpiryDetails(projectId);
        // The DTO is returned directly with 200 and does not go through ResponseEntityBuilder.
        return new ResponseEntity<CheckCertificateExpiryResponse>(checkCertificateExpiryResponse, HttpStatus.OK);
    }

    @GetMapping("/getallarchives")
    public ResponseEntity<String> getAllArchives(@RequestParam("currentUrl") String currentUrl) {        
        // Passes the caller's current URL to the service unchanged and serializes its result.
        return new ResponseEntityBuilder(LOGGER).build(multipleArchiveService.getAllArchivesInRootFolder(currentUrl));
    }

    /**
     * Exposes the cached auth result that getUserInfo maintains.
     */
    public OAuthUserDto getoAuthUserDto() {
        return oAuthUserDto;
    }

    /**
     * Replaces the cached result; setting null makes the next getUserInfo call run a fresh check
     * unless a username change is pending.
     */
    public void setoAuthUserDto(OAuthUserDto oAuthUserDto) {
        this.oAuthUserDto = oAuthUserDto;
    }
}
