/*
 * Fetches document register data from a remote archive service over HTTP and maps the XML replies
 * to model types. configure must run first: it stores the base URL, the fixed query string, the
 * header provider and the proxy provider, and builds both an Apache HttpClient for streamed file
 * downloads and a Spring RestTemplate, with its own client, for the other calls. Most URLs are
 * built as instanceUrl + "/api/projects/" + projectId + a resource path + queryParams. Before each
 * request the getters rebuild a client when the proxy provider reports new values. Failures pass
 * through checkExclusionAndReAuth and are wrapped in ApiException, while the list and metadata
 * reads retry once with invalid XML characters removed.
 */
package com.soldenor.lcpa.archive.apiclient;

import com.soldenor.lcpa.model.xml.ConfidentialUserType;
import com.soldenor.lcpa.model.xml.DocumentEventLogType;
import com.soldenor.lcpa.model.xml.DocumentFormFieldType;
import com.soldenor.lcpa.model.xml.DocumentFormFieldsType;
import com.soldenor.lcpa.model.xml.DocumentIntegrity;
import com.soldenor.lcpa.model.xml.DocumentIntegrityResult;
import com.soldenor.lcpa.model.xml.DocumentType;
import com.soldenor.lcpa.model.xml.EventLogSearchType;
import com.soldenor.lcpa.model.xml.MultiValueSchemaFieldType;
import com.soldenor.lcpa.model.xml.RegisterSchemaType;
import com.soldenor.lcpa.model.xml.RegisterSearchType;
import com.soldenor.lcpa.model.xml.SchemaValueType;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class DocumentService {

    /**
     * Null until configure runs, then replaced by getRestTemplate whenever the proxy values hash
     * changes.
     */
    private RestTemplate restTemplateDirect;

    private static final String URL_PROJECTS_PART = "/api/projects/";

    private static final String URL_REGISTER_PART = "/register/";

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentService.class);

    /**
     * Timeouts in milliseconds, set only on the RestTemplate's request factory; the client used by
     * getDocumentFile keeps the builder defaults.
     */
    private static final int CONNECTION_TIMEOUT = 60000; // 60 secs
    private static final int READ_TIMEOUT = 80000; // ~80 secs

    private HttpHeadersProvider httpHeadersProvider;
    private String instanceUrl;
    /**
     * Appended verbatim after the '?' on each URL, except in getDocumentFile, which passes it
     * through getURLEncodedParams first.
     */
    private String queryParams;

    private CloseableHttpClient httpClientDirect = null;

    private ProxySettingsProvider proxySettingsProvider;
    /**
     * Separate hash snapshots for the RestTemplate and the HttpClient, so each getter rebuilds its
     * own object the first time it sees a changed lastValuesHash.
     */
    private int lastProxyHash = 0;
    private int lastHttpClientProxyHash = 0;

    /**
     * Used only by getDocumentList; each configure call puts a new instance here.
     */
    private APIResponseBuffer apiResponseBuffer;

    /**
     * Rebuilds the client whenever the proxy provider's values hash differs from the last one
     * seen by this getter. lastHttpClientProxyHash starts at 0 and configure does not set it, so
     * the first call after configure rebuilds unless the hash is 0.
     */
    private CloseableHttpClient getHttpClient() {
        if (proxySettingsProvider != null && this.lastHttpClientProxyHash != proxySettingsProvider.lastValuesHash()) {
            httpClientDirect = createHttpClient(proxySettingsProvider);
            this.lastHttpClientProxyHash = proxySettingsProvider.lastValuesHash();
        }
        return httpClientDirect;
    }

    /**
     * Same check as getHttpClient but with its own lastProxyHash, which configure also leaves
     * untouched, so the first call after configure rebuilds the template unless the hash is 0; a
     * rebuild wraps a new HttpClient and reapplies the timeouts.
     */
    private RestTemplate getRestTemplate() {
        if (proxySettingsProvider != null && this.lastProxyHash != proxySettingsProvider.lastValuesHash()) {
            restTemplateDirect = createRestTemplate(proxySettingsProvider);
            this.lastProxyHash = proxySettingsProvider.lastValuesHash();
        }
        return restTemplateDirect;
    }

    private CloseableHttpClient createHttpClient(final ProxySettingsProvider proxySettingsProvider) {
        // Default client that reads the JVM's proxy and SSL system properties; it is kept only
        // when the provider is null or lacks either the proxy address or the port.
        CloseableHttpClient result = HttpClientBuilder.create().useSystemProperties().build();
        if (proxySettingsProvider != null
                && proxySettingsProvider.getProxyAddress() != null
                && proxySettingsProvider.getProxyPort() != null) {
            LOGGER.debug("Using proxy (HttpClient): "
                    + proxySettingsProvider.getProxyAddress()
                    + ":"
                    + proxySettingsProvider.getProxyPort());
            final HttpClientBuilder httpBuilder = HttpClientBuilder.create()
                    .useSystemProperties()
                    .setProxy(new HttpHost(proxySettingsProvider.getProxyAddress(), proxySettingsProvider.getProxyPort()));
            // Credentials are scoped to the proxy's host and port; a null password is handed to
            // UsernamePasswordCredentials unchanged.
            if (proxySettingsProvider.getUserName()!= null) { // with login
                final CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(
                        new AuthScope(proxySettingsProvider.getProxyAddress(), proxySettingsProvider.getProxyPort()),
                        new UsernamePasswordCredentials(proxySettingsProvider.getUserName(), proxySettingsProvider.getPassword()));
                httpBuilder.setDefaultCredentialsProvider(credsProvider);
            }
            result = httpBuilder.build();
        }
        return result;
    }

    private RestTemplate createRestTemplate(final ProxySettingsProvider proxySettingsProvider) {
        // A new client from createHttpClient, separate from httpClientDirect, so the template and
        // getDocumentFile do not share connections.
        final HttpComponentsClientHttpRequestFactory rf = new HttpComponentsClientHttpRequestFactory(createHttpClient(proxySettingsProvider));
        rf.setConnectTimeout(CONNECTION_TIMEOUT);
        rf.setReadTimeout(READ_TIMEOUT);
        return new RestTemplate(rf);
    }

    /**
     * Must be called before any request method, since URLs and headers are built from fields that
     * are null until then. A null proxySettingsProvider gives clients built from system properties
     * only and turns off the rebuild checks in both getters.
     */
    public void configure(final HttpHeadersProvider httpHeadersProvider,
                          final String instanceUrl,
                          final String queryParams,
                          final ProxySettingsProvider proxySettingsProvider) {
        this.proxySettingsProvider = proxySettingsProvider;
        this.httpClientDirect = createHttpClient(proxySettingsProvider);
        this.queryParams = queryParams;
        this.instanceUrl = instanceUrl;
        this.httpHeadersProvider = httpHeadersProvider;
        this.restTemplateDirect = createRestTemplate(proxySettingsProvider);
        this.apiResponseBuffer = new APIResponseBuffer();
    }

    /**
     * searchQuery is appended right after queryParams with no separator added, e.g. queryParams
     * "a=1" and searchQuery "&page=2" give instanceUrl + "/api/projects/P/register?a=1&page=2". A
     * buffered answer for the same projectId and searchQuery skips the HTTP call.
     */
    public RegisterSearchType getDocumentList(String projectId, String searchQuery) throws ApiException {
        String apiCallURL = this.instanceUrl + URL_PROJECTS_PART + projectId + "/register"
                + "?" + this.queryParams + searchQuery;
        LOGGER.debug("Making DocumentList api call: {}", apiCallURL);

        // Called with null as a lookup; a non-null return is logged as a cached response and
        // returned without a request.
        RegisterSearchType response = apiResponseBuffer.getDocumentList(projectId, searchQuery, null);
        if (response != null) {
            LOGGER.info("Making DocumentList api call - cached response used!: {}", apiCallURL);
            return response;
        }

        try {
            response = getRestTemplate().exchange(
                    apiCallURL,
                    HttpMethod.GET,
                    new HttpEntity(httpHeadersProvider.getHttpHeadersV1()),
                    RegisterSearchType.class)
                    .getBody();
            // The same method, now given the fetched response, passes it to the buffer; its return
            // value is ignored.
            apiResponseBuffer.getDocumentList(projectId, searchQuery,  response);
            return response;
        } catch (final RestClientException e) {

            // Only an UnmarshalException two causes deep triggers the fallback, which sends a
            // second GET and reads the body as text. If the fallback fails with JAXBException, the
            // original exception is still wrapped and thrown below; a RestClientException from the
            // fallback request is not caught here and propagates unchanged.
            if (e.getCause() != null && e.getCause().getCause() instanceof UnmarshalException) {
                try {
                    return getDocumentListIgnoreIncorrectXML(projectId, searchQuery);
                } catch (JAXBException e1) {
                    LOGGER.error("unable to getDocumentList ignoring XML invalid characters", e1);
                }
            }
            // checkExclusionAndReAuth runs before the throw and its boolean result is stored in
            // the ApiException.
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
    }

    /**
     * Its result is not passed to apiResponseBuffer, so a later getDocumentList with the same
     * arguments will not find it there.
     */
    public RegisterSearchType getDocumentListIgnoreIncorrectXML(String projectId, String searchQuery) throws JAXBException {
        String apiCallURL = this.instanceUrl + URL_PROJECTS_PART + projectId + "/register"
                + "?" + this.queryParams + searchQuery;
        LOGGER.debug("Making DocumentList/ignore invalid XML characters api call: {}", apiCallURL);

        // A new JAXBContext is built on every call.
        JAXBContext jaxbContext = JAXBContext.newInstance(RegisterSearchType.class);
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

        ResponseEntity<String> response = getRestTemplate().exchange(
                apiCallURL,
                HttpMethod.GET,
                new HttpEntity(httpHeadersProvider.getHttpHeadersV1()),
                String.class);

        // Unmarshalling against a declared type accepts the document whatever its root element
        // name is.
        JAXBElement<RegisterSearchType> jaxbElement =
                unmarshaller.unmarshal(new StreamSource(new StringReader(stripNonValidXMLCharacters(response.getBody())))
                        , RegisterSearchType.class);
        return jaxbElement.getValue();
    }

    /**
     * Same fallback pattern as getDocumentList, without any buffering; the URL is instanceUrl +
     * "/api/projects/" + projectId + "/register/" + documentId + "/metadata?" + queryParams.
     */
    public DocumentType getDocumentMetadata(final String projectId, final String documentId) throws ApiException {
        String apiCallURL = this.instanceUrl + URL_PROJECTS_PART + projectId + URL_REGISTER_PART + documentId +
                "/metadata?" + this.queryParams;
        LOGGER.debug("Making DocumentMetadata api call: {}", apiCallURL);
        ResponseEntity<DocumentType> response = null;
        try {
            response = getRestTemplate().exchange(apiCallURL, HttpMethod.GET,
                    new HttpEntity(httpHeadersProvider.getHttpHeadersV1()), DocumentType.class);
        } catch (final RestClientException e) {
            if (e.getCause() != null && e.getCause().getCause() instanceof UnmarshalException) {
                try {
                    return getDocumentMetadataIgnoreIncorrectXML(projectId, documentId);
                } catch (JAXBException e1) {
                    LOGGER.error("unable to getDocumentMetadata ignoring XML invalid characters", e1);
                }
            }
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        // Reached only when the exchange succeeded, so response is non-null here; the body may
        // still be null if the reply had none.
        return response.getBody();
    }

    public DocumentType getDocumentMetadataIgnoreIncorrectXML(String projectId, String documentId) throws JAXBException {
        String apiCallURL = this.instanceUrl + URL_PROJECTS_PART + projectId + URL_REGISTER_PART + documentId +
                "/metadata?" + this.queryParams;

        LOGGER.debug("Making DocumentMetadata/ignore incorrect XML characters api call: {}", apiCallURL);

        JAXBContext jaxbContext = JAXBContext.newInstance(DocumentType.class);
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

        ResponseEntity<String> response = getRestTemplate().exchange(
                apiCallURL,
                HttpMethod.GET,
                new HttpEntity(httpHeadersProvider.getHttpHeadersV1()),
                String.class);

        JAXBElement<DocumentType> jaxbElement =
                unmarshaller.unmarshal(new StreamSource(new StringReader(stripNonValidXMLCharacters(response.getBody())))
                        , DocumentType.class);
        return jaxbElement.getValue();
    }

    public String stripNonValidXMLCharacters(String in) {
        StringBuffer out = new StringBuffer(); // Used to hold the output.
        if (in == null || ("".equals(in))) {
            return "";
        }

        for (int i = 0; i < in.length(); i++) {
            char current = in.charAt(i); // NOTE: No IndexOutOfBoundsException caught here; it should not happen.
            if ((current == 0x9) ||
                    (current == 0xA) ||
                    (current == 0xD) ||
                    ((current >= 0x20) && (current <= 0xD7FF)) ||
                    ((current >= 0xE000) && (current <= 0xFFFD)) ||
                    ((current >= 0x10000) && (current <= 0x10FFFF))) {
                out.append(current);
            }
        }
        return out.toString();

    }

    /**
     * The URL ends with "integrity?" + queryParams + "&show_document_history=" + the flag +
     * getQuery, e.g. "...register/integrity?a=1&show_document_history=true" followed by getQuery
     * appended as given.
     */
    public List<DocumentIntegrity> getDocumentsLastUpdated(
            final String projectId,
            final boolean showDocumentHistory,
            final String getQuery) throws ApiException {
        String apiCallURL = this.instanceUrl + URL_PROJECTS_PART + projectId + URL_REGISTER_PART + "integrity?" +
                this.queryParams +
                "&show_document_history=" + showDocumentHistory
                + getQuery;
        LOGGER.debug("Making DocumentsLastUpdated api call: {}", apiCallURL);
        ResponseEntity<DocumentIntegrityResult> response = null;
        try {
            response = getRestTemplate().exchange(apiCallURL, HttpMethod.GET,
                    new HttpEntity(httpHeadersProvider.getHttpHeadersV1()), DocumentIntegrityResult.class);
        } catch (final RestClientException e) {
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));

        }
        // A totalResults of 0 yields an immutable empty list whatever getDocuments holds;
        // otherwise the body's list is returned directly.
        return response.getBody().getTotalResults() == 0
                ? Collections.emptyList()
                : response.getBody().getDocuments();
    }

    /**
     * Walks the schema's creation fields, and for every multi-value field whose identifier equals
     * "DocumentTypeId" ignoring case, fetches each linked schema value's form fields and merges
     * them into one result. Values without a link are skipped.
     */
    public DocumentFormFieldsType getDocTypePorjectField(RegisterSchemaType registerSchemaType) throws UserActionRequiredException, ApiException {
        String apiCallURL = "";
        LOGGER.debug("Making DocumentSchema api call: {}", apiCallURL);
        ResponseEntity<DocumentFormFieldsType> response = null;
        registerSchemaType.getEntityCreationSchemaFields().getMultiValueSchemaFieldAndSingleValueSchemaField();

        DocumentFormFieldsType d = new DocumentFormFieldsType();
        try {
            List<DocumentFormFieldType> documentFormFieldTypeList = new ArrayList<>();

            for (Object obj : registerSchemaType.getEntityCreationSchemaFields().getMultiValueSchemaFieldAndSingleValueSchemaField()) {
                if (obj instanceof MultiValueSchemaFieldType) {
                    MultiValueSchemaFieldType svsft = ((MultiValueSchemaFieldType) obj);
                    if (svsft.getIdentifier().equalsIgnoreCase("DocumentTypeId")) {
                        for (SchemaValueType schemaValuesType : svsft.getSchemaValues().getSchemaValue()) {
                            if (schemaValuesType.getLink() == null) {
                                continue;
                            }

                            // The link's href is joined directly onto instanceUrl; apiCallURL
                            // keeps the last URL tried, which is the one reported if a request
                            // fails.
                            apiCallURL = this.instanceUrl
                                    + schemaValuesType.getLink().getHref();

                            // Sent with the V3 headers, unlike the other requests in this class,
                            // which use V1.
                            response = getRestTemplate().exchange(apiCallURL, HttpMethod.GET,
                                    new HttpEntity(httpHeadersProvider.getHttpHeadersV3()), DocumentFormFieldsType.class);
                            for (DocumentFormFieldType documentFormFieldsType : response.getBody().getDocumentProjectFormField()) {
                                documentFormFieldTypeList.add(documentFormFieldsType);
                            }
                            System.out.println();

                        }
                        // Every matching field sets the same list, so results from several
                        // matching fields accumulate in it. With no match, the returned object is
                        // new and has no form fields set.
                        d.setDocumentProjectFormField(documentFormFieldTypeList);
                    }
                }
            }

            return d;


        } catch (final RestClientException e) {
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
    }


    /**
     * URL is instanceUrl + "/api/projects/" + projectId + "/register/schema?" + queryParams; a
     * RestClientException is wrapped after checkExclusionAndReAuth, with no fallback.
     */
    public RegisterSchemaType getDocumentSchema(String projectId) throws ApiException {
        String apiCallURL = this.instanceUrl + URL_PROJECTS_PART + projectId + URL_REGISTER_PART + "schema?" +
                this.queryParams;
        LOGGER.debug("Making DocumentSchema api call: {}", apiCallURL);
        ResponseEntity<RegisterSchemaType> response = null;
        try {
            response = getRestTemplate().exchange(apiCallURL, HttpMethod.GET,
                    new HttpEntity(httpHeadersProvider.getHttpHeadersV1()), RegisterSchemaType.class);
        } catch (final RestClientException e) {
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response.getBody();
    }


    /**
     * Streams the file through the Apache client instead of the RestTemplate, appending
     * "/markedup" when markedup is true. V1 headers are copied with one value per name, since
     * toSingleValueMap keeps the first value. Any exception, including a non-2xx status that
     * checkResponseCode turns into HttpClientErrorException or a failure inside saveFile, becomes
     * an ApiException. The initial -1 is never returned, because every failure path throws.
     */
    public long getDocumentFile(String projectId, String documentId, ApiFileWriter apiFileWriter, boolean markedup) throws ApiException {
        AtomicReference<Long> result = new AtomicReference<>(-1L);
        String apiCallURL = this.instanceUrl + URL_PROJECTS_PART + projectId + URL_REGISTER_PART + documentId +
                (markedup ? "/markedup" : "") + "?" + getURLEncodedParams(this.queryParams);
        final HttpGet request = new HttpGet(apiCallURL);
        Set<Map.Entry<String, String>> headersSet = this.httpHeadersProvider.getHttpHeadersV1().toSingleValueMap().entrySet();
        for (Map.Entry<String, String> entry : headersSet) {
            request.addHeader(entry.getKey(), entry.getValue());
        }
        LOGGER.debug("Making DownloadDocumentFile api call: {}", apiCallURL);
        // The response is closed when the try block ends, so saveFile has to finish reading the
        // entity before it returns.
        try (final CloseableHttpResponse httpResp = getHttpClient().execute(request)) {
            checkResponseCode(httpResp);
            result.set(apiFileWriter.saveFile(documentId,
                    httpResp.getEntity(),
                    markedup ? ApiFileType.DOCUMENT_MARKUP : ApiFileType.DOCUMENT, null));
        } catch (final Exception e) {
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return result.get();
    }

    /**
     * Leaves params unchanged unless they contain "impersonate". Otherwise only the part after
     * "impersonate=" is URL-encoded and returned with that prefix, e.g. "impersonate=j doe"
     * becomes "impersonate=j+doe"; any text before the first "impersonate=" is not in the result.
     */
    private String getURLEncodedParams(String params) {
        try {
            if (!params.contains("impersonate")) {
                return params;
            }
            String[] split = params.split("impersonate=");
            return "impersonate=" + URLEncoder.encode(split[1], StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e1) {
            LOGGER.error("unable url-encode username", e1);
            return params;
        }
    }

    /**
     * Fetches instanceUrl + "/api/projects/" + projectId + "/register/" + documentId +
     * "/eventlog?" + queryParams and returns only the events list from the search results.
     */
    public List<DocumentEventLogType> getDocumentEventLog(final String projectId, final String documentId) throws ApiException {
        String apiCallURL = this.instanceUrl + URL_PROJECTS_PART + projectId + URL_REGISTER_PART + documentId +
                "/eventlog?" + this.queryParams;
        LOGGER.debug("Making DocumentEventLog api call: {}", apiCallURL);
        ResponseEntity<EventLogSearchType> response = null;
        try {
            response = getRestTemplate().exchange(apiCallURL, HttpMethod.GET,
                    new HttpEntity(httpHeadersProvider.getHttpHeadersV1()), EventLogSearchType.class);
        } catch (final RestClientException e) {
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        List<DocumentEventLogType> events = response.getBody().getSearchResults().getEvents();
        // Clears the references inside the response body after taking the list; the returned list
        // object itself is not changed.
        response.getBody().getSearchResults().setEvents(null);
        response.getBody().setSearchResults(null);
        return events;
    }

    /**
     * URL is instanceUrl + "/api/projects/" + projectId + "/users/" + userId + "?" + queryParams,
     * with V1 headers and the same error wrapping as the other calls.
     */
    public ConfidentialUserType getUserInfoForProject(String projectId, String userId) throws ApiException {
        String apiCallURL = this.instanceUrl + URL_PROJECTS_PART + projectId + "/users/" + userId + "?" + this.queryParams;
        LOGGER.debug("Making get user info api call: {}", apiCallURL);
        ResponseEntity<ConfidentialUserType> response = null;
        try {
            response = getRestTemplate().exchange(apiCallURL, HttpMethod.GET,
                    new HttpEntity(httpHeadersProvider.getHttpHeadersV1()), ConfidentialUserType.class);
        } catch (final RestClientException e) {
            throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
        }
        return response.getBody();
    }

    /**
     * A status from 200 to 299 returns silently. Any other status throws HttpClientErrorException
     * carrying the status, reason phrase, all headers and the body read as UTF-8, which stays
     * empty if reading fails. HttpStatus.valueOf throws IllegalArgumentException for a code
     * missing from Spring's enum.
     */
    private void checkResponseCode(CloseableHttpResponse httpResp) {
        if (httpResp.getStatusLine().getStatusCode() >= 200 && httpResp.getStatusLine().getStatusCode() <= 299) {
            return;
        }
        HttpHeaders headers = new HttpHeaders();
        Header[] allHeaders = httpResp.getAllHeaders();
        for (Header header : allHeaders) {
            headers.add(header.getName(), header.getValue());
        }
        String bodyString = "";
        try {
            bodyString = EntityUtils.toString(httpResp.getEntity(), StandardCharsets.UTF_8);
        } catch (ParseException | IOException e) {
            LOGGER.warn("unable to read http exception body", e);
        }
        throw new HttpClientErrorException(HttpStatus.valueOf(httpResp.getStatusLine().getStatusCode()),
                httpResp.getStatusLine().getReasonPhrase(),
                headers,
                bodyString.getBytes(StandardCharsets.UTF_8),
                StandardCharsets.UTF_8);
    }

}
