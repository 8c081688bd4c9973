package com.soldenor.lcpa.archive.apiclient;

import com.soldenor.lcpa.model.xml.ProjectResultsType;
import com.soldenor.lcpa.model.xml.ProjectType;

import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Provides methods for calling the Soldenor API
 * 
 * <br><br>
 * 
 * The UserService class will call the Soldenor API in order to fetch the details of projects a specific user can access 
 * and to check whether an instance can be connected to
 */

@Service
public class UserService {

    private String instanceUrl;
    private String queryParams;
    private HttpHeadersProvider httpHeadersProvider;
    private static final Logger LOGGER = LoggerFactory.getLogger(UserService.class);

    private static final int CONNECTION_TIMEOUT = 120*1000; // in milliseconds
    private static final int READ_TIMEOUT = 160*1000; // in milliseconds
    private static final String API_PART =  "/api";
    
    private RestTemplate restTemplateDirect;
    private ProxySettingsProvider proxySettingsProvider;
    private int lastProxyHash = 0;

    /**
     * @param httpHeadersProvider
     *            the class that will be called to get the HTTP headers
     * @param instanceUrl
     *            the URL of the Soldenor API
     * @param queryParams
     *            the parameters to be added to the Soldenor API call
     * @param proxySettingsProvider
     *            if the requests has to be done against a proxy
     */
    public void configure(final HttpHeadersProvider httpHeadersProvider, final String instanceUrl, final String queryParams, final ProxySettingsProvider proxySettingsProvider) {
        // Must be called before any other method: until then the URL, headers provider and
        // template are all null.
        this.instanceUrl = instanceUrl;
        this.queryParams = queryParams;
        this.httpHeadersProvider = httpHeadersProvider;
        this.proxySettingsProvider = proxySettingsProvider;
        this.restTemplateDirect = createRestTemplate(proxySettingsProvider);
    }
    
    /**
     * Gets a set of projects and their details from the Soldenor API
     * 
     * @return the details of the projects contained in this object representation of an xml
     * @throws ApiException
     */
    private ProjectResultsType getProjectResults() throws ApiException {
        ResponseEntity<ProjectResultsType> response = null;
        String apiURL = instanceUrl+ API_PART + "/projects?" + queryParams;
        
        int i = 0;
        // Up to five attempts. A thrown RestClientException ends the loop at once; only a non-null
        // response other than 200 or 202 is retried.
        while (i++ < 5) {
            try {
                response = getRestTemplate().exchange(
                        apiURL,                        
                        HttpMethod.GET,
                        new HttpEntity(httpHeadersProvider.getHttpHeadersV1()),
                        ProjectResultsType.class);
            } catch (RestClientException e) {
                LOGGER.error("an error occured while fetching the resource '" + apiURL + "'");
                throw new ApiException(e, apiURL); // no retry if something goes wrong
            }
            if (response != null
                    && (response.getStatusCode() == HttpStatus.OK || response.getStatusCode() == HttpStatus.ACCEPTED)) {
                break;
            }
            
            try {
                // Sleeps 5 s after every unaccepted attempt, including the fifth. Worst case is 5
                // requests plus 25 s of sleeping. Once interrupted, the flag stays set, so the
                // remaining sleeps throw at once and the attempts run back to back.
                Thread.currentThread().sleep(5000);
            } catch (InterruptedException e) {
                LOGGER.error("Error while sleeping");
                Thread.currentThread().interrupt();
            }
        }

        // After five unaccepted attempts this returns the body of the last response as it is.
        return response.getBody();
    }

    /**
     * Gets a list of project for the instance from the Soldenor API
     * 
     * @return a list of project details
     * @throws ApiException
     */
    public List<ProjectType> getProjects() throws ApiException {
        // A single request, so only the projects that queryParams selects are returned.
        return getProjectResults().getSearchResults().getProjects();
    }

    /**
     * Calls the Soldenor API to get the project count details
     * 
     * @return the project count for the instance
     * @throws ApiException
     */
    public Integer getProjectCount() throws ApiException {
        return Integer.valueOf(getProjectResults().getTotalResults());
    }

    /**
     * Gets a project details for the given projectId
     * 
     * @param projectId
     *            an Soldenor project ID
     * @return the details for a given project ID, null if the project id was not found
     * @throws ApiException
     */
    public ProjectType getProjectDetails(String projectId) throws ApiException {
        ProjectType prjDetails = null;
        // Linear scan over the fetched projects. A null projectId throws NullPointerException;
        // when no project matches, the result is null.
        for (ProjectType project : getProjects()) {
            if (projectId.equals(project.getProjectId())) {
                return project;               
            }

        }
        return prjDetails;
    }
    
    /**
     * this service will check if the instance can be connected to
     * 
     * @param instanceUrlP
     * --apiURL - the api URL of the instance
     * @return
     *      -- true if the instance exists and is connectable
     */
    public boolean instanceCheck(final String instanceUrlP) {
    	return instanceCheckCall(instanceUrlP);
    }
    
    private boolean instanceCheckCall(final String instanceUrlP) {
        ResponseEntity<ProjectResultsType> response = null;
        // Uses the URL passed in rather than the configured one, and sends no queryParams. The
        // headers still come from the configured provider, so configure must have run first. A
        // URL that is not a trusted endpoint is not connected to, and the check returns false.
        String apiURL;
        try {
            apiURL = TrustedEndpointValidator.requireTrustedEndpoint(instanceUrlP) + API_PART + "/projects";
        } catch (IllegalArgumentException e) {
            return false;
        }
        
        int i = 0;
        while (i++ < 5) {
            try {
                response = getRestTemplate().exchange(
                        apiURL,                        
                        HttpMethod.GET,
                        new HttpEntity(httpHeadersProvider.getHttpHeadersV1()),
                        ProjectResultsType.class);
            } catch (RestClientException e) {
                // A "forbidden" reply is logged at info without the stack trace, since it is
                // treated as an expected outcome of the check. Either way the check returns false.
                if(e.getMessage().toLowerCase().contains("forbidden")){
                	LOGGER.info("forbidden while fetching the resource '" + apiURL + "'");
                }else {
                	LOGGER.error("an error occured while fetching the resource '" + apiURL + "'", e);
                }
                return false; // no retry if something goes wrong
            }
            if (response != null
                    && (response.getStatusCode() == HttpStatus.OK || response.getStatusCode() == HttpStatus.ACCEPTED)) {
                break;
            }
            
            try {
                Thread.currentThread().sleep(5000);
            } catch (InterruptedException e) {
                LOGGER.error("Error while sleeping");
                Thread.currentThread().interrupt();
            }
        }

        // Only 200 counts as reachable: a 202 ends the retries but still yields false.
        if(response != null && response.getStatusCode().value() == 200) {
            return true;
        } 

        return false;
    }
    
    private CloseableHttpClient createHttpClient(final ProxySettingsProvider proxySettingsProvider) {
        // useSystemProperties lets JVM-wide network settings apply. The explicit proxy below is
        // used only when both address and port are non-null.
        CloseableHttpClient result = null;
        if (proxySettingsProvider != null
                && proxySettingsProvider.getProxyAddress() != null
                && proxySettingsProvider.getProxyPort() != null ) {
            LOGGER.debug("Using proxy(HttpClient): "+ proxySettingsProvider.getProxyAddress() + ":"+ proxySettingsProvider.getProxyPort());
            HttpClientBuilder httpBuilder = HttpClientBuilder.create().useSystemProperties().setProxy(
                    new HttpHost(proxySettingsProvider.getProxyAddress(), proxySettingsProvider.getProxyPort()));
            if (proxySettingsProvider.getUserName() != null) {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                // Credentials apply only to the proxy's host and port, not to the API host.
                credsProvider.setCredentials(
                        new AuthScope(proxySettingsProvider.getProxyAddress(), proxySettingsProvider.getProxyPort()),
                        new UsernamePasswordCredentials(proxySettingsProvider.getUserName(), proxySettingsProvider.getPassword()));
                
                httpBuilder.setDefaultCredentialsProvider(credsProvider);
            } 
            result = httpBuilder.build();
        } 
        
        return result != null ? result : HttpClientBuilder.create().useSystemProperties().build();
    }

    private RestTemplate createRestTemplate(final ProxySettingsProvider proxySettingsProvider) {
        HttpComponentsClientHttpRequestFactory rf = new HttpComponentsClientHttpRequestFactory(
                createHttpClient(proxySettingsProvider));
        
        // Connect timeout is 120 000 ms (120 s); read timeout is 160 000 ms (160 s).
        rf.setConnectTimeout(CONNECTION_TIMEOUT);
        rf.setReadTimeout(READ_TIMEOUT);
        return new RestTemplate(rf);
    }
    
    private RestTemplate getRestTemplate() {
        // rebuild the template when the proxy settings have changed
        if (proxySettingsProvider != null && lastProxyHash != proxySettingsProvider.lastValuesHash()) {
            RestTemplate previous = restTemplateDirect;
            restTemplateDirect = createRestTemplate(proxySettingsProvider);
            lastProxyHash = proxySettingsProvider.lastValuesHash();
            closeRestTemplate(previous);
        }
        
        return restTemplateDirect;
    }

    private void closeRestTemplate(final RestTemplate restTemplate) {
        if (restTemplate != null && restTemplate.getRequestFactory() instanceof HttpComponentsClientHttpRequestFactory) {
            try {
                ((HttpComponentsClientHttpRequestFactory) restTemplate.getRequestFactory()).destroy();
            } catch (Exception e) {
                LOGGER.warn("Error while closing the HTTP client", e);
            }
        }
    }
    
}
