/*
 * Wraps a REST API for package management in typed Java calls, each building a URL under the
 * configured instance URL, sending the headers from HttpHeadersProvider and mapping the JSON reply
 * to a DTO. Most calls go through a Spring RestTemplate. Attachment downloads use a raw Apache
 * HttpClient so the response stream can go straight to an ApiFileWriter. Both clients are rebuilt
 * lazily whenever the ProxySettingsProvider reports a new values hash, and the old one is closed.
 * configure must run before any request method, because it sets up the headers provider, the base
 * URL, the list buffer and both clients that every call reads.
 */
package com.soldenor.lcpa.archive.apiclient;

import com.soldenor.lcpa.model.dto.PackageChangeDto;
import com.soldenor.lcpa.model.dto.PackageCollaborator;
import com.soldenor.lcpa.model.dto.PackageDistributorDto;
import com.soldenor.lcpa.model.dto.PackageLocalFileAttachment;
import com.soldenor.lcpa.model.dto.PackageMailMetadata;
import com.soldenor.lcpa.model.dto.PackageMetadata;
import com.soldenor.lcpa.model.dto.PackageProjectField;
import com.soldenor.lcpa.model.dto.PackageProjectFieldType;
import com.soldenor.lcpa.model.dto.PackageTransmittal;
import com.soldenor.lcpa.model.dto.PackageType;
import com.soldenor.lcpa.model.dto.PackageTypeDto;
import com.soldenor.lcpa.model.dto.PackageVersionContent;
import com.soldenor.lcpa.model.dto.PackageVersionDto;
import com.soldenor.lcpa.model.dto.Packages;
import com.soldenor.lcpa.model.dto.RelatedPackage;
import com.soldenor.lcpa.model.dto.mailgroup.MailGroup;
import com.soldenor.lcpa.model.xml.OrganizationType;
import com.soldenor.lcpa.model.xml.PackageUserType;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ConnectionClosedException;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Holds one pair of HTTP clients per instance; every public request method wraps
 * RestClientException (and, in most of them, HttpMessageConversionException) in ApiException,
 * passing the URL and the result of checkExclusionAndReAuth for the failure.
 */
public class PackageService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PackageService.class);

    /**
     * In milliseconds (60 s); applied only as the connect timeout of the RestTemplate request
     * factory, not to httpClientDirect.
     */
    private static final int CONNECTION_TIMEOUT = 60000;

    /**
     * Client for all JSON calls; replaced by getRestTemplate when the proxy hash changes, so read
     * it only through that getter.
     */
    private RestTemplate restTemplateDirect;

    private HttpHeadersProvider httpHeadersProvider;
    private String instanceUrl;
    private String queryParams;

    /**
     * Separate raw client used only by getFile; kept apart from the RestTemplate so each can be
     * rebuilt and closed on its own.
     */
    private CloseableHttpClient httpClientDirect = null;

    private ProxySettingsProvider proxySettingsProvider;

    /**
     * Proxy hash last seen by getRestTemplate; starts at 0, and configure does not set it, so the
     * first getRestTemplate call rebuilds the template unless the provider's hash is 0.
     */
    private int lastProxyHash = 0;

    /**
     * Proxy hash last seen by getHttpClient, tracked apart from lastProxyHash because the two
     * clients are refreshed by different getters at different times.
     */
    private int lastHttpClientProxyHash = 0;

    /**
     * Created anew by configure, so calling configure again starts with an empty buffer; only
     * getTransmittedPackageList uses it.
     */
    private APIResponseBuffer apiResponseBuffer;

    private static final String URL_PROJECTS_PART = "/api/package-management/projects/";
    private static final String URL_PACKAGE_PART = "/packages/";
    private static final String URL_PACKAGE_EVENT_PART = "/package-events";
    private static final String LIST_PACKAGES = "/packages/list";

    /**
     * Compares the provider's current hash with the one recorded here; on a mismatch it builds a
     * fresh client, records the hash and then closes the previous client, so callers always get a
     * client matching the latest proxy settings. With no provider the client from configure is
     * returned unchanged.
     */
    private CloseableHttpClient getHttpClient() {
        if (proxySettingsProvider != null && lastHttpClientProxyHash != proxySettingsProvider.lastValuesHash()) {
            CloseableHttpClient previous = httpClientDirect;
            httpClientDirect = createHttpClient(proxySettingsProvider);
            lastHttpClientProxyHash = proxySettingsProvider.lastValuesHash();
            // Closing happens after the field is swapped, so a caller entering afterwards never
            // receives the client being closed.
            closeQuietly(previous);
        }
        return httpClientDirect;
    }

    /**
     * Null is ignored and any close failure is only logged, so swapping clients never fails
     * because the old one could not be shut down.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            LOGGER.warn("unable to close http client", e);
        }
    }

    /**
     * Leaves every field unset; configure must be called before use.
     */
    public PackageService() {
    }

    /**
     * Same refresh rule as getHttpClient but for the RestTemplate: a changed proxy hash builds a
     * new template with a new underlying client and records the hash.
     */
    private RestTemplate getRestTemplate() {
        if (proxySettingsProvider != null && lastProxyHash != proxySettingsProvider.lastValuesHash()) {
            RestTemplate previous = restTemplateDirect;
            restTemplateDirect = createRestTemplate(proxySettingsProvider);
            lastProxyHash = proxySettingsProvider.lastValuesHash();
            // Only an HttpComponentsClientHttpRequestFactory can be destroyed here; destroy is
            // passed as a method reference so closeQuietly catches and logs anything it throws.
            if (previous != null && previous.getRequestFactory() instanceof HttpComponentsClientHttpRequestFactory) {
                closeQuietly(((HttpComponentsClientHttpRequestFactory) previous.getRequestFactory())::destroy);
            }
        }
        return restTemplateDirect;
    }

    /**
     * Starts with a client that uses system properties; when both proxy address and port are
     * present it builds a second client with that proxy and returns it instead. A null provider,
     * or a missing address or port, yields the plain client.
     */
    private CloseableHttpClient createHttpClient(ProxySettingsProvider proxySettingsProvider) {

        CloseableHttpClient result = HttpClientBuilder.create().useSystemProperties().build();

        if (proxySettingsProvider != null && proxySettingsProvider.getProxyAddress() != null &&
            proxySettingsProvider.getProxyPort() != null) {
            HttpClientBuilder httpBuilder = HttpClientBuilder.create().useSystemProperties()
                    .setProxy(new HttpHost(proxySettingsProvider.getProxyAddress(),
                                           proxySettingsProvider.getProxyPort()));

            // Credentials are scoped to the proxy host and port only, so they are sent to the
            // proxy and not to the target server.
            if (proxySettingsProvider.getUserName() != null) {
                BasicCredentialsProvider credentialsProviders = new BasicCredentialsProvider();
                credentialsProviders.setCredentials(
                        new AuthScope(proxySettingsProvider.getProxyAddress(), proxySettingsProvider.getProxyPort()),
                        new UsernamePasswordCredentials(proxySettingsProvider.getUserName(),
                                                        proxySettingsProvider.getPassword().toCharArray()));
                httpBuilder.setDefaultCredentialsProvider(credentialsProviders);
            }

            // The pooled connection manager uses the JVM default SSLContext for TLS connections
            // through the proxy.
            try {
                result = httpBuilder.setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                                .setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create()
                                        .setSslContext(SSLContext.getDefault()).build()).build()).build();
            } catch (Exception e) {
                // SSLContext.getDefault throws a checked NoSuchAlgorithmException; it and any
                // builder failure are rethrown unchecked, so configure or the client getters fail
                // outright.
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    /**
     * Wraps a fresh client from createHttpClient, so each template owns its own client and
     * connection pool, released through the factory's destroy.
     */
    private RestTemplate createRestTemplate(ProxySettingsProvider proxySettingsProvider) {
        HttpComponentsClientHttpRequestFactory rf = new HttpComponentsClientHttpRequestFactory(
                createHttpClient(proxySettingsProvider));
        rf.setConnectTimeout(CONNECTION_TIMEOUT);
        RestTemplate result = new RestTemplate(rf);
        // Put at index 0 so String payloads are read and written as UTF-8 ahead of the converters
        // RestTemplate registers by default.
        result.getMessageConverters().add(0, new StringHttpMessageConverter(Charset.forName("UTF-8")));

        return result;
    }

    /**
     * Stores the provider first because createHttpClient and createRestTemplate both read it; the
     * hash fields are left alone, so the first getter call may rebuild what is created here.
     */
    public void configure(HttpHeadersProvider httpHeadersProvider, String instanceUrl, String queryParams,
                          ProxySettingsProvider proxySettingsProvider) {
        this.proxySettingsProvider = proxySettingsProvider;

        this.httpClientDirect = createHttpClient(proxySettingsProvider);
        this.httpHeadersProvider = httpHeadersProvider;
        this.restTemplateDirect = createRestTemplate(proxySettingsProvider);
        this.instanceUrl = instanceUrl;
        this.queryParams = queryParams;
        apiResponseBuffer = new APIResponseBuffer();
    }

    /**
     * Fetches the package list for a project with a POST whose body is the empty JSON object,
     * consulting the response buffer before and filling it after the call. Example: projectId
     * "P1", queryParams "a=1", searchQuery "&q=x" give URL ".../projects/P1/packages/list?a=1&q=x"
     * and buffer key "P1_a=1".
     */
    public Packages getTransmittedPackageList(String projectId, String searchQuery) throws ApiException {
        String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + LIST_PACKAGES + "?" + queryParams + searchQuery;
        LOGGER.debug("Making Transmitted Package List api call: {}", apiCallURL);
        // Called with a null third argument as a lookup; a non-null result is treated as a cached
        // hit and returned without a request. A null queryParams becomes "" in the key, giving
        // "P1_".
        Packages response = (Packages) apiResponseBuffer.getPackageList(
                projectId+"_" + (queryParams == null ? "" : queryParams), searchQuery, null);
        if (response != null) {
            LOGGER.info("Making Transmitted Package List api call - cached response used!: {}", apiCallURL);
        } else {
            try {
                response = getRestTemplate().exchange(
                        apiCallURL,
                        HttpMethod.POST,
                        new HttpEntity<>("{}", httpHeadersProvider.getHttpHeadersV4()),
                        Packages.class).getBody();
                // Same key and searchQuery, now with the fetched response, so a later lookup with
                // the same project, query params and search query can reuse it.
                apiResponseBuffer.getPackageList(projectId + "_" + (queryParams == null ? "" : queryParams), searchQuery, response);
            } catch (RestClientException e) {
                // Only RestClientException is caught here; any other exception from the call or
                // the buffer reaches the caller unwrapped.
                throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
            }
        }
        return response;
    }

    /**
     * Fetches the mailing groups of a project with V4 headers; this URL sits outside the
     * package-management path and takes no query parameters.
     */
    public MailGroup getMailGroups(String projectId) throws ApiException {
        MailGroup response;
        String apiCallURL = instanceUrl + "/api/mailinggroups/" + projectId;
        LOGGER.debug("Making Mail Group api call: {}", apiCallURL);
        try {
            response = getRestTemplate().exchange(
                    apiCallURL,
                    HttpMethod.GET,
                    new HttpEntity<>(httpHeadersProvider.getHttpHeadersV4()),
                    MailGroup.class).getBody();
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Package Event error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }

    /**
     * Builds exactly the same GET as getPackageEvent, package events with queryParams followed by
     * searchQuery, and returns the same DTO type.
     */
    public PackageChangeDto getPackageListByDate(String projectId, String searchQuery) throws ApiException {
        PackageChangeDto response;
        String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_PACKAGE_EVENT_PART + "?" + queryParams + searchQuery;
        LOGGER.debug("Making Package Event api call: {}", apiCallURL);
        try {
            response = getRestTemplate().exchange(
                    apiCallURL,
                    HttpMethod.GET,
                    new HttpEntity<>(httpHeadersProvider.getHttpHeadersV4()),
                    PackageChangeDto.class).getBody();
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Package Event error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }

    /**
     * searchQuery is appended straight after queryParams with no separator added, so it must carry
     * its own leading "&" when both are set.
     */
    public PackageChangeDto getPackageEvent(String projectId, String searchQuery) throws ApiException {
        PackageChangeDto response;
        String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_PACKAGE_EVENT_PART + "?" + queryParams + searchQuery;
        LOGGER.debug("Making Package Event api call: {}", apiCallURL);
        try {
            response = getRestTemplate().exchange(
                    apiCallURL,
                    HttpMethod.GET,
                    new HttpEntity<>(httpHeadersProvider.getHttpHeadersV4()),
                    PackageChangeDto.class).getBody();
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Package Event error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }

    public PackageMetadata getPackageMetadata(String projectId, String packageId) throws ApiException {
        PackageMetadata response;
        // The include list asks for attachments, mails, history, versions, related packages, type,
        // distribution list, collaborators and test plans in the single metadata reply.
        String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_PACKAGE_PART + packageId + "?" + 
        "include=attachments,mails,transmittalHistory,versions,relatedPackages,packageType,distributionList,collaborators,testPlans";
        LOGGER.debug("Making Package Metadata api call: {}", apiCallURL);
        try {
            // Wall-clock timing around the exchange only, logged at debug; it excludes URL
            // building and error handling.
            long start = System.currentTimeMillis();
            response = getRestTemplate().exchange(
                    apiCallURL,
                    HttpMethod.GET,
                    new HttpEntity<>(httpHeadersProvider.getHttpHeadersV4()),
                    PackageMetadata.class).getBody();
            long end = System.currentTimeMillis();
            LOGGER.debug("API Call: " + apiCallURL + " - took " + (end - start) + "ms");
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Package metadata error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }

    /**
     * Fetches a package's collaborators; its duration is logged at info level without a unit, in
     * milliseconds.
     */
    public PackageCollaborator getPackageCollaborator(String projectId, String packageId) throws ApiException {
        PackageCollaborator response;
        String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_PACKAGE_PART + packageId + "/collaborators";
        LOGGER.debug("Making Package Collaborator api call: {}", apiCallURL);
        try {
            long start = System.currentTimeMillis();
            response = getRestTemplate().exchange(
                    apiCallURL,
                    HttpMethod.GET,
                    new HttpEntity<>(httpHeadersProvider.getHttpHeadersV4()),
                    PackageCollaborator.class).getBody();
            long end = System.currentTimeMillis();
            LOGGER.info("API Call: " + apiCallURL + " - took " + (end - start));
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Package Collaborator api error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }


    /**
     * Fetches the package distribution list with V4 headers and logs its duration at info level.
     */
    public PackageDistributorDto getPackageDistributionList(String projectId, String packageId) throws ApiException {
        PackageDistributorDto response;
        String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_PACKAGE_PART + packageId + "/distribution-list";
        LOGGER.debug("Making Package distribution-list api call: {}", apiCallURL);
        try {
            long start = System.currentTimeMillis();
            response = getRestTemplate().exchange(
                    apiCallURL,
                    HttpMethod.GET,
                    new HttpEntity<>(httpHeadersProvider.getHttpHeadersV4()),
                    PackageDistributorDto.class).getBody();
            long end = System.currentTimeMillis();
            LOGGER.info("API Call: " + apiCallURL + " - took " + (end - start));
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Package distribution-list api error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }

    /**
     * href is a path appended to instanceUrl, so it must start with "/" and must not repeat the
     * host; this call and getOrgInformation send V5 headers rather than V4.
     */
    public PackageUserType getPackageUser(String href) throws ApiException {
        PackageUserType response;
        String apiCallURL = instanceUrl + href;
        LOGGER.debug("Making Package User Detail api call: {}", apiCallURL);
        try {
            long start = System.currentTimeMillis();
            response = getRestTemplate().exchange(
                    apiCallURL,
                    HttpMethod.GET,
                    new HttpEntity<>(httpHeadersProvider.getHttpHeadersV5()),
                    PackageUserType.class).getBody();
            long end = System.currentTimeMillis();
            LOGGER.info("API Call: " + apiCallURL + " - took " + (end - start));
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Package User Detail api error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }

    public PackageUserType getUserInformation(String projectId, String userId) throws ApiException{
        // A relative path is built here because getPackageUser adds instanceUrl; e.g. project
        // "P1", user "U7" give "/api/projects/P1/users/U7".
        String apiCallURL = "/api/projects/" + projectId + "/users/" + userId;
        LOGGER.debug("Fetching User Detail api call: {}", apiCallURL);
        return getPackageUser(apiCallURL);
    }

    /**
     * Fetches one organization with V5 headers; the URL is outside the package-management path.
     */
    public OrganizationType getOrgInformation(String orgId) throws ApiException {
        OrganizationType response;
        String apiCallURL = instanceUrl + "/api/organizations/" + orgId;
        LOGGER.debug("Fetching Org Detail api call: {}", apiCallURL);
        try {
            response = getRestTemplate().exchange(
                    apiCallURL,
                    HttpMethod.GET,
                    new HttpEntity<>(httpHeadersProvider.getHttpHeadersV5()),
                    OrganizationType.class).getBody();
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Org Detail api error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }

    /**
     * Fetches the mails attached to one package; duration logged at info level.
     */
    public PackageMailMetadata getPackageMailMetadata(String projectId, String packageId) throws ApiException {
        PackageMailMetadata response;
        String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_PACKAGE_PART + packageId + "/mails";
        LOGGER.debug("Making package mails api call: {}", apiCallURL);
        try {
            long start = System.currentTimeMillis();
            response = getRestTemplate().exchange(
                    apiCallURL,
                    HttpMethod.GET,
                    new HttpEntity<>(httpHeadersProvider.getHttpHeadersV4()),
                    PackageMailMetadata.class).getBody();
            long end = System.currentTimeMillis();
            LOGGER.info("API Call: " + apiCallURL + " - took " + (end - start));
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Package mail error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }

    /**
     * Fetches the transmittal history of one package; duration logged at debug level in
     * milliseconds.
     */
    public PackageTransmittal getPackageTransmittal(String projectId, String packageId) throws ApiException {
        PackageTransmittal response;
        String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_PACKAGE_PART + packageId + "/transmittal-history";
        LOGGER.debug("Making package transmittal-history api call: {}", apiCallURL);
        try {
            long start = System.currentTimeMillis();
            response = getRestTemplate().exchange(
                    apiCallURL,
                    HttpMethod.GET,
                    new HttpEntity<>(httpHeadersProvider.getHttpHeadersV4()),
                    PackageTransmittal.class).getBody();
            long end = System.currentTimeMillis();
            LOGGER.debug("API call: " + apiCallURL + " took: " + (end - start) + "ms");
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Package transmittal-history error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }

    /**
     * Lists a package's versions; each entry's link can then be passed as href to
     * getPackageVersionMetadata.
     */
    public PackageVersionDto getPackageVersions(String projectId, String packageId) throws ApiException {
        PackageVersionDto response;
        String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_PACKAGE_PART + packageId + "/versions";
        LOGGER.debug("Making package versions api call: {}", apiCallURL);
        try {
            long start = System.currentTimeMillis();
            response = getRestTemplate().exchange(
                    apiCallURL,
                    HttpMethod.GET,
                    new HttpEntity<>(httpHeadersProvider.getHttpHeadersV4()),
                    PackageVersionDto.class).getBody();
            long end = System.currentTimeMillis();
            LOGGER.debug("API call: " + apiCallURL + " took: " + (end - start) + "ms");
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Package versions api call error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }

    /**
     * projectId and packageId are not used in the URL; only instanceUrl plus href is requested, so
     * href must be a full path from the server root.
     */
    public PackageVersionContent getPackageVersionMetadata(String projectId, String packageId, String href) throws ApiException {
        PackageVersionContent response;
        String apiCallURL = instanceUrl + href;
        LOGGER.debug("Making package versions api call: {}", apiCallURL);
        try {
            long start = System.currentTimeMillis();
            response = getRestTemplate().exchange(
                apiCallURL,
                HttpMethod.GET,
                new HttpEntity<>(httpHeadersProvider.getHttpHeadersV4()),
                PackageVersionContent.class).getBody();
            long end = System.currentTimeMillis();
            LOGGER.debug("API call: " + apiCallURL + " took: " + (end - start) + "ms");
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Package versions api call error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }

    /**
     * packageTypeUrl is likewise a root-relative path appended to instanceUrl, as returned inside
     * other package replies.
     */
    public PackageType getPackageTypeMetadata(String packageTypeUrl) throws ApiException {
        PackageType response;
        String apiCallURL = instanceUrl + packageTypeUrl;
        LOGGER.debug("Making package type api call: {}", apiCallURL);
        try {
            long start = System.currentTimeMillis();
            response = getRestTemplate().exchange(
                apiCallURL,
                HttpMethod.GET,
                new HttpEntity<>(httpHeadersProvider.getHttpHeadersV4()),
                PackageType.class).getBody();
            long end = System.currentTimeMillis();
            LOGGER.debug("API call: " + apiCallURL + " took: " + (end - start) + "ms");
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Package package type error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }

    /**
     * Lists every package type defined for a project, not tied to one package.
     */
    public PackageTypeDto getPackageTypes(String projectId) throws ApiException {
        PackageTypeDto response;
        String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + "/package-types";
        LOGGER.debug("Fetch all package types api call: {}", apiCallURL);
        try {
            long start = System.currentTimeMillis();
            response = getRestTemplate().exchange(
                apiCallURL,
                HttpMethod.GET,
                new HttpEntity<>(httpHeadersProvider.getHttpHeadersV4()),
                PackageTypeDto.class).getBody();
            long end = System.currentTimeMillis();
            LOGGER.debug("API call: " + apiCallURL + " took: " + (end - start) + "ms");
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Fetch all package types api call error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }

    /**
     * Fetches packages linked to the given package.
     */
    public RelatedPackage getRelatedPackage(String projectId, String packageId) throws ApiException {
        RelatedPackage response;
        String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_PACKAGE_PART + packageId + "/related-packages";
        LOGGER.debug("Making related-packages api call: {}", apiCallURL);
        try {
            long start = System.currentTimeMillis();
            response = getRestTemplate().exchange(
                apiCallURL,
                HttpMethod.GET,
                new HttpEntity<>(httpHeadersProvider.getHttpHeadersV4()),
                RelatedPackage.class).getBody();
            long end = System.currentTimeMillis();
            LOGGER.debug("API call: " + apiCallURL + " took: " + (end - start) + "ms");
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Related-packages api call error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }

    /**
     * Fetches the project-level field definitions; compare getPackageProjectField, which reads one
     * package's field values.
     */
    public PackageProjectFieldType getProjectFields(String projectId) throws ApiException {
        PackageProjectFieldType response;
        String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + "/project-fields";
        LOGGER.debug("Making package-project-fields api call: {}", apiCallURL);
        try {
            long start = System.currentTimeMillis();
            response = getRestTemplate().exchange(
                apiCallURL,
                HttpMethod.GET,
                new HttpEntity<>(httpHeadersProvider.getHttpHeadersV4()),
                PackageProjectFieldType.class).getBody();
            long end = System.currentTimeMillis();
            LOGGER.debug("API call: " + apiCallURL + " took: " + (end - start) + "ms");
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Package-project-fields api call error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }

    /**
     * Lists a package's attachments; their ids are the fileId values getFile downloads.
     */
    public PackageLocalFileAttachment getAttachments(String projectId, String packageId) throws ApiException {
        PackageLocalFileAttachment response;
        String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_PACKAGE_PART + packageId + "/attachments";
        LOGGER.debug("Making packages attachments api call: {}", apiCallURL);
        try {
            long start = System.currentTimeMillis();
            response = getRestTemplate().exchange(
                apiCallURL,
                HttpMethod.GET,
                new HttpEntity<>(httpHeadersProvider.getHttpHeadersV4()),
                PackageLocalFileAttachment.class).getBody();
            long end = System.currentTimeMillis();
            LOGGER.debug("API call: " + apiCallURL + " took: " + (end - start) + "ms");
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Packages attachments api call error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }

    /**
     * Downloads one attachment through the raw client, hands the streamed entity to apiFileWriter
     * and returns the value saveFile reports. A closed or interrupted connection is retried once
     * with the last saveFile flag set to true; every other failure, including a non-2xx status,
     * becomes ApiException.
     */
    public long getFile(String projectId, String packageId, String fileId, ApiFileWriter apiFileWriter) throws ApiException {
        // AtomicReference holds the result across the try and catch branches; it starts at 0.
        AtomicReference<Long> result = new AtomicReference<>(0L);
        String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_PACKAGE_PART + packageId +
                "/attachments/" + fileId + "/file";
        HttpGet request = new HttpGet(apiCallURL);
        // toSingleValueMap keeps only the first value for each header name, so multi-valued
        // headers are sent with one value.
        Set<Map.Entry<String, String>> headersSet = httpHeadersProvider.getHttpHeadersV4().toSingleValueMap().entrySet();
        for (Map.Entry<String, String> entry : headersSet) {
            request.addHeader(entry.getKey(), entry.getValue());
        }
        LOGGER.debug("Making Download Package Local attachment File api call: {}", apiCallURL);
        // try-with-resources closes the response, and with it the entity stream, after saveFile
        // returns, so the writer must finish reading inside saveFile.
        try (CloseableHttpResponse httpResp = getHttpClient().execute(request)) {
            checkResponseCode(httpResp);
            // The status is checked before saving, so an error body is never written as the file;
            // false marks the first attempt.
            result.set(apiFileWriter.saveFile(packageId, httpResp.getEntity(), ApiFileType.PACKAGE, fileId, false));
        } catch (ConnectionClosedException | ClosedByInterruptException e) {
            // retry once when the connection was closed or interrupted
            try (CloseableHttpResponse httpResp = getHttpClient().execute(request)) {
                // The same HttpGet is sent again on a client fetched anew, which picks up proxy
                // changes made since the first attempt.
                checkResponseCode(httpResp);
                // true tells saveFile this is the retry; a second failure is wrapped and not
                // retried again.
                result.set(apiFileWriter.saveFile(packageId, httpResp.getEntity(), ApiFileType.PACKAGE, fileId, true));
            } catch (Exception e2) {
                throw new ApiException(e2, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e2, apiCallURL));
            }
            return result.get();
        } catch (Exception e) {
            // Catches everything else, including the HttpClientErrorException from
            // checkResponseCode and IOExceptions other than the two retried types, which are
            // caught first.
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return result.get();
    }

    /**
     * Turns any status outside 200 to 299 into a Spring HttpClientErrorException carrying the
     * status, reason phrase, all response headers and the body, so getFile reports download
     * failures in the same exception family as RestTemplate. HttpStatus.valueOf throws
     * IllegalArgumentException for a code Spring does not define.
     */
    private void checkResponseCode(CloseableHttpResponse httpResp) {
        if (httpResp.getCode() < 200 || httpResp.getCode() > 299) {
            HttpHeaders headers = new HttpHeaders();
            Header[] allHeaders = httpResp.getHeaders();
            for (Header header : allHeaders) {
                headers.add(header.getName(), header.getValue());
            }
            // Stays empty when the body cannot be read, so the exception is still thrown, just
            // without a body.
            String bodyString = "";
            try {
                bodyString = EntityUtils.toString(httpResp.getEntity(), StandardCharsets.UTF_8);
            } catch (ParseException | IOException e) {
                LOGGER.warn("unable to read http exception body", e);
            }
            // The body read as UTF-8 is encoded back to UTF-8 bytes, e.g. a 404 with body
            // "missing" yields an exception whose body is those 7 bytes.
            throw new HttpClientErrorException(HttpStatus.valueOf(httpResp.getCode()),
                    httpResp.getReasonPhrase(), headers, bodyString.getBytes(StandardCharsets.UTF_8),
                    StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads the project-field values set on one package; its error log reuses the metadata message
     * text but names this call's URL.
     */
    public PackageProjectField getPackageProjectField(String projectId, String packageId) throws ApiException {
        PackageProjectField response;
        String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_PACKAGE_PART + packageId + "/project-fields";
        LOGGER.debug("Making project-fields api call: {}", apiCallURL);
        try {
            long start = System.currentTimeMillis();
            response = getRestTemplate().exchange(
                    apiCallURL,
                    HttpMethod.GET,
                    new HttpEntity<>(httpHeadersProvider.getHttpHeadersV4()),
                    PackageProjectField.class).getBody();
            long end = System.currentTimeMillis();
            LOGGER.debug("API call: " + apiCallURL + " took: " + (end - start) + "ms");
        } catch (RestClientException | HttpMessageConversionException e) {
            LOGGER.error("Package metadata error: {}", apiCallURL, e);
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response;
    }

}
