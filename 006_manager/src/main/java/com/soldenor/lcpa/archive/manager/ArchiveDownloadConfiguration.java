/*
 * Holds the settings for one archive download run: the target path, project and organisation, the
 * date window, which kinds of content to fetch, batch limits, and the collaborators for
 * authentication, proxying, indexing and error reporting. Each setter returns the same instance,
 * so a caller can build a whole configuration in one chained expression. Values are stored as
 * given, with no validation or defaults beyond Java's own, so unset flags are false, limits are 0
 * and references are null. Username, token and password are never stored; they are read through
 * the authentication details provider on each call.
 */
package com.soldenor.lcpa.archive.manager;

import com.soldenor.lcpa.archive.apiclient.ProxySettingsProvider;
import com.soldenor.lcpa.archive.downloader.AuthenticationDetailsProvider;
import com.soldenor.lcpa.model.indexing.IndexingClient;

import java.time.LocalDateTime;

public class ArchiveDownloadConfiguration {

    // base path to use
    private String archiveFilesPath;
    private String projectName;
    // project to download
    private String projectId;
    // organisation participating in?
    private String orgId;
    // archive error client used to report errors
    private ArchiveDownloadErrorClient errorClient;
    /**
     * Source of username, token and password; the three credential getters dereference it
     * directly, so it must be set before any of them is called or they throw NullPointerException.
     */
    private AuthenticationDetailsProvider authenticationDetailsProvider;
    /**
     * Held and returned as given; this class never reads it itself.
     */
    private ProxySettingsProvider proxySettingsProvider;

    // partial download?
    private boolean partialDownload;

    // start date for documents to download from
    private LocalDateTime fromDate;
    // end date for documents download to
    private LocalDateTime toDate;

    /**
     * These four strings are kept verbatim and exposed through plain getters and setters; nothing
     * here combines or checks them.
     */
    private String apiCallExtraParams;
    private String selsforceID;
    private String instance;
    private String apiKey;

    // should download process include files
    private boolean downloadDocuments;
    // should download process include mails
    private boolean downloadMails;

    // limits to apply to backend API calls
    private int docBatchDownloadLimit;
    /**
     * Like the document limit, stays 0 unless set, and any int, including negatives, is accepted
     * without a range check.
     */
    private int mailBatchDownloadLimit;

    /**
     * Returned as set; null until a caller supplies one.
     */
    private IndexingClient indexingClient;

    /**
     * Only the project id has no fluent counterpart elsewhere in the setter order; any setter may
     * be called first, since none depends on another.
     */
    public ArchiveDownloadConfiguration setProjectId(String projectId) {
        this.projectId = projectId;
        return this;
    }

    /**
     * Resolves the user name afresh from the provider on each call instead of caching it, so a
     * provider that changes its details is seen on the next call.
     */
    public String getUsername() {
        return getAuthenticationDetailsProvider().getAuthenticationDetails().getUsername();
    }

    /**
     * Same lookup path as the user name: provider, then current authentication details, then
     * token, each call.
     */
    public String getToken() {
        return getAuthenticationDetailsProvider().getAuthenticationDetails().getToken();
    }

    public String getApiCallExtraParams() {
        return apiCallExtraParams;
    }

    public ArchiveDownloadConfiguration setApiCallExtraParams(String apiCallExtraParams) {
        this.apiCallExtraParams = apiCallExtraParams;
        return this;
    }

    public String getSelsforceID() {
        return selsforceID;
    }

    public ArchiveDownloadConfiguration setSelsforceID(String selsforceID) {
        this.selsforceID = selsforceID;
        return this;
    }

    public String getInstance() {
        return instance;
    }

    public ArchiveDownloadConfiguration setInstance(String instance) {
        this.instance = instance;
        return this;
    }

    public String getApiKey() {
        return apiKey;
    }

    public ArchiveDownloadConfiguration setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    /**
     * Asks the provider for the details twice, once for the null check and once to build the
     * String, so a null secret yields null rather than the text "null" or an exception from the
     * String constructor.
     */
    public String getPassword() {
        return getAuthenticationDetailsProvider().getAuthenticationDetails().getP() == null ? null :
                new String(getAuthenticationDetailsProvider().getAuthenticationDetails().getP());
    }

    /**
     * Receives failures and user-action requests through its interface methods; null unless a
     * caller sets one.
     */
    public ArchiveDownloadErrorClient getErrorClient() {
        return errorClient;
    }

    public ArchiveDownloadConfiguration setErrorClient(ArchiveDownloadErrorClient errorClient) {
        this.errorClient = errorClient;
        return this;
    }

    /**
     * False by default, so document downloads are off until a caller enables them; the mail flag
     * below works the same way.
     */
    public boolean isDownloadDocuments() {
        return downloadDocuments;
    }

    public ArchiveDownloadConfiguration setDownloadDocuments(boolean downloadDocuments) {
        this.downloadDocuments = downloadDocuments;
        return this;
    }

    public boolean isDownloadMails() {
        return downloadMails;
    }

    public ArchiveDownloadConfiguration setDownloadMails(boolean downloadMails) {
        this.downloadMails = downloadMails;
        return this;
    }

    /**
     * Start of the date window; null until set, and nothing here checks that it precedes the end
     * date.
     */
    public LocalDateTime getFromDate() {
        return fromDate;
    }

    public ArchiveDownloadConfiguration setFromDate(LocalDateTime fromDate) {
        this.fromDate = fromDate;
        return this;
    }

    public LocalDateTime getToDate() {
        return toDate;
    }

    public ArchiveDownloadConfiguration setToDate(LocalDateTime toDate) {
        this.toDate = toDate;
        return this;
    }

    public AuthenticationDetailsProvider getAuthenticationDetailsProvider() {
        return authenticationDetailsProvider;
    }

    public ArchiveDownloadConfiguration setAuthenticationDetailsProvider(AuthenticationDetailsProvider authenticationDetailsProvider) {
        this.authenticationDetailsProvider = authenticationDetailsProvider;
        return this;
    }

    public String getOrgId() {
        return orgId;
    }

    public ArchiveDownloadConfiguration setOrgId(String orgId) {
        this.orgId = orgId;
        return this;
    }

    public IndexingClient getIndexingClient() {
        return indexingClient;
    }

    public ArchiveDownloadConfiguration setIndexingClient(IndexingClient indexingClient) {
        this.indexingClient = indexingClient;
        return this;
    }

    public String getProjectId() {
        return projectId;
    }

    /**
     * False unless a caller sets it.
     */
    public boolean isPartialDownload() {
        return partialDownload;
    }

    public ArchiveDownloadConfiguration setPartialDownload(boolean partialDownload) {
        this.partialDownload = partialDownload;
        return this;
    }

    public int getDocBatchDownloadLimit() {
        return docBatchDownloadLimit;
    }

    public ArchiveDownloadConfiguration setDocBatchDownloadLimit(int docBatchDownloadLimit) {
        this.docBatchDownloadLimit = docBatchDownloadLimit;
        return this;
    }

    public int getMailBatchDownloadLimit() {
        return mailBatchDownloadLimit;
    }

    public ArchiveDownloadConfiguration setMailBatchDownloadLimit(int mailBatchDownloadLimit) {
        this.mailBatchDownloadLimit = mailBatchDownloadLimit;
        return this;
    }

    public ProxySettingsProvider getProxySettingsProvider() {
        return proxySettingsProvider;
    }

    public ArchiveDownloadConfiguration setProxySettingsProvider(ProxySettingsProvider proxySettingsProvider) {
        this.proxySettingsProvider = proxySettingsProvider;
        return this;
    }

    /**
     * Base directory for downloaded files; stored as a plain string with no path normalisation.
     */
    public String getArchiveFilesPath() {
        return archiveFilesPath;
    }

    public ArchiveDownloadConfiguration setArchiveFilesPath(String archiveFilesPath) {
        this.archiveFilesPath = archiveFilesPath;
        return this;
    }

    public String getProjectName() {
        return projectName;
    }

    public ArchiveDownloadConfiguration setProjectName(String projectName) {
        this.projectName = projectName;
        return this;
    }
}
