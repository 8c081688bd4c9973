/*
 * Talks to a central archiving service and to a user's instance to set up and maintain OAuth
 * credentials, which are kept as a single OAuthDetails record read and written through
 * oAuthServiceT. updateOAuthCode passes an instance code to the central service, stores the client
 * key it gets back, then calls getOAuthToken to swap that key for a token. isAuthReadyForDownload
 * and getUserInfoWithAccessToken check the stored token against the instance and renew it once if
 * it is rejected. The certificate methods fetch certificate data with the same stored key and
 * token. Most remote calls retry a fixed number of times with a five-second pause after each
 * failed attempt.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.dto.MessageDto;
import com.soldenor.lcpa.ap.backend.dto.OAuthStatusDto;
import com.soldenor.lcpa.ap.backend.dto.OAuthUserDto;
import com.soldenor.lcpa.ap.backend.service.LocalKeyStore;
import com.soldenor.lcpa.ap.backend.utils.AccResponseErrorHelper;
import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.model.entity.lcpa.OAuthDetails;
import com.soldenor.lcpa.sa.backend.dto.xml.UserType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;
import org.w3c.dom.events.EventException;

@Service
public class OAuthService extends GenericCRUDService<OAuthDetails> {

    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthService.class);

    /**
     * Base URL of the central service; each central endpoint path in this class is appended to it
     * directly, so it must not end with a slash.
     */
    @Value("${acc_url:https://archiving.soldenor.com}")
    private String accUrl;

    @Value(value = "${disable_ssl_host_verification:false}")
    public String disableSslHostVerification;

    /**
     * Prefix test against accUrl: when accUrl starts with this value, calls go through
     * getRestTemplateWithoutProxy instead of restTemplateHelper's simple client.
     */
    @Value(value = "${disableProxy_host:https://100.}")
    public String disableProxyHost;

    @Autowired
    CertificateService certificateService;

    @Autowired
    OAuthServiceT oAuthServiceT;
    
    /**
     * Shared and replaced by every createRestTemplate* call; callers do the replacement and copy
     * it to a local inside synchronized(this), so their retry loop keeps using the instance chosen
     * under the lock.
     */
    private RestTemplate restTemplate;
    
    @Autowired
	private RestTemplateHelper restTemplateHelper;

    @Autowired
    LocalKeyStore keyStore;

    /**
     * 2 * 60 * 1000 = 120000 ms (two minutes) to connect; the read timeout below is 2 * 80 * 1000
     * = 160000 ms.
     */
    private static final int CONNECTION_TIMEOUT = 2 * 60 * 1000;
    private static final int READ_TIMEOUT = 2 * 80 * 1000;

    // use this to tell acc client we got a code from our instance,
    // we expect a clientkey in reply if all is well

    public UpdateOauthCodeResponse updateOAuthCode(String code, String instanceUrl, String instanceOauthUrl, String redirectUri) {

        // Read first so a null instanceOauthUrl can fall back to the stored URLs and so the
        // user-name check further down can tell a first setup (null) from a re-authentication.
        OAuthDetails oauthDetails = getCurrentDBOauthDetails();

        UpdateOauthCodeResponse updateOauthCodeResponse = new UpdateOauthCodeResponse();

        // Both URLs are taken from the stored record only when instanceOauthUrl is null; a caller
        // passing instanceOauthUrl but a null instanceUrl keeps the null.
        if (instanceOauthUrl == null) {
            instanceOauthUrl = oauthDetails.getoAuthInstance();
            instanceUrl = oauthDetails.getInstance();
        }

        LOGGER.info("updateOAuthCode: " + instanceOauthUrl + " / redir: " + redirectUri);

        ResponseEntity<MessageDto> result = null;
        HttpEntity<String> requestEntity = null;
        RestTemplate restTemplate;

        // Chooses the template under the lock because createRestTemplate* overwrite the shared
        // field; reading it back outside the lock could pick up another thread's template.
        synchronized (this) {
            if (accUrl.startsWith(disableProxyHost)) {
                LOGGER.info("disableProxyHost " + disableProxyHost );
                requestEntity = createRestTemplateWithoutProxy();

            } else {
                requestEntity = createRestTemplate();
            }
            restTemplate = this.restTemplate;
        }

        LOGGER.info("API CAll : " + accUrl + "/acc/rest/authentication/updateoauthcode?code=***&oauthUrl="
            + instanceOauthUrl + "&redirectUri=" + redirectUri);

        MessageDto updateMessage = null;
        int i = 0;
        // Runs at most five attempts (i goes 0..4 before the increment); it stops early only on
        // 200 or 202, and sleeps 5 s after every failed attempt, the fifth included, so a dead
        // service costs about 25 s of sleeping plus timeouts.
        while (i++ < 5) {
            try {
                // String.valueOf turns a null argument into the text "null" before encoding; each
                // value is UTF-8 percent-encoded, e.g. a redirect of a/b?x=1 becomes
                // a%2Fb%3Fx%3D1.
                String url = accUrl + "/acc/rest/authentication/updateoauthcode?code="
                    + URLEncoder.encode(String.valueOf(code), StandardCharsets.UTF_8.toString())
                    + "&oauthUrl=" + URLEncoder.encode(String.valueOf(instanceOauthUrl), StandardCharsets.UTF_8.toString())
                    + "&redirectUri=" + URLEncoder.encode(String.valueOf(redirectUri), StandardCharsets.UTF_8.toString());
                // build(true) marks the URL as already encoded, so the percent signs added above
                // are not encoded a second time.
                result = restTemplate.exchange(UriComponentsBuilder.fromHttpUrl(url).build(true).toUri(), HttpMethod.POST, requestEntity,
                    MessageDto.class);
                // Keeps the body of the most recent response, so an exception on a later attempt
                // leaves the earlier body in place.
                updateMessage = result == null ? null : result.getBody();
                if(result != null && (result.getStatusCode() == HttpStatus.OK || result.getStatusCode() == HttpStatus.ACCEPTED)){
                    break;
                }
            } catch (RestClientException | UnsupportedEncodingException e) {
                LOGGER.info("unable to make restTemplate call", e);
            }

            try {
                Thread.currentThread();
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                LOGGER.error("Error while sleeping");
                // Restores the interrupt flag; any later Thread.sleep in this loop then throws at
                // once, so the remaining attempts run back to back.
                Thread.currentThread().interrupt();
            }
        }

        // Only reached when no attempt produced a body; the returned value is ignored.
        if (updateMessage == null) {

            updateAccessToken(instanceOauthUrl, code);
        }

        // A body whose type is clientkey triggers the store-and-exchange path; any other type, or
        // a clientkey with no user found, still falls through to a true response with nothing
        // stored.
        if (updateMessage != null) {
            if ("clientkey".equalsIgnoreCase(updateMessage.getType())) {
                LOGGER.info("got new acc client key!");
                
                // The returned client key is tried as a bearer token against the instance to learn
                // which user it belongs to; this can throw EventException out of this method on
                // I/O failure.
                UserType user = getUserInfoWithAccessToken(instanceUrl, updateMessage.getMessage());
                if (user != null && user.getUserName() != null) {
                    // When a record already exists and the instance reports a different user than
                    // certificateService (case ignored), returns false with userNameChange set and
                    // stores nothing.
                    if (oauthDetails != null && !certificateService.getUsername().equalsIgnoreCase(user.getUserName())) {
                        updateOauthCodeResponse.setResponse(false);
                        updateOauthCodeResponse.setUserNameChange(true);
                        return updateOauthCodeResponse;
                    }
                    
                    if (oauthDetails == null) {
                        oauthDetails = new OAuthDetails();
                    }
                
                    // the client key also serves as the initial token
                    oauthDetails.setClientKey(updateMessage.getMessage());
                    oauthDetails.setInstance(instanceUrl);
                    oauthDetails.setoAuthInstance(instanceOauthUrl);
                    oauthDetails.setLastToken(updateMessage.getMessage());
                    // Must be persisted before getOAuthToken, which rereads the record from the
                    // database and builds its Basic header from the client key and last token
                    // saved here.
                    updateOAuthDetails(oauthDetails);
                    getOAuthToken(user.getUserName());
                }
                
            } else {
                LOGGER.error("no new acc key, regular code update");
            }
        }  else {
            LOGGER.error("no response for oauth code update!");
            updateOauthCodeResponse.setResponse(false);
            updateOauthCodeResponse.setUserNameChange(false);
            return updateOauthCodeResponse;
        }

        // Reached for every path that got a body and did not detect a user-name change.
        updateOauthCodeResponse.setResponse(true);
        updateOauthCodeResponse.setUserNameChange(false);

        return updateOauthCodeResponse;
    }

    public MessageDto updateAccessToken(String oauthUrl, String code) {

        return null;
    }

    /**
     * Report a certificate use event.
     *
     * @param certId optional
     */
    public void sendCertificateUseEvent(String projectId, String certId) {
        LOGGER.info("sendCertificateUseEvent certId: " + certId);

        OAuthDetails oauthDetails = getCurrentDBOauthDetails();

        if (oauthDetails == null) {
            LOGGER.warn("unable to get oauth token, no db oauth info!");
            return;
        }

        // first construct the basic auth header:

        HttpHeaders headers = new HttpHeaders();
        // Basic credentials are clientKey:lastToken in US-ASCII then Base64, e.g. key ab and token
        // cd give ab:cd and the header value Basic YWI6Y2Q=; characters outside ASCII are sent as
        // '?'.
        headers.add("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((oauthDetails.getClientKey() + ":" + oauthDetails.getLastToken()).getBytes(Charset.forName("US-ASCII"))));

        ResponseEntity<MessageDto> result = null;
        HttpEntity<String> requestEntity = null;
        RestTemplate restTemplate;

        // Same template selection under the lock as updateOAuthCode, here carrying the Basic
        // header.
        synchronized (this) {
            if (accUrl.startsWith(disableProxyHost)) {
                requestEntity = createRestTemplateWithoutProxy(headers);

            } else {
                requestEntity = createRestTemplate(headers);
            }
            restTemplate = this.restTemplate;
        }
        int i = 0;
        // Up to five attempts 5 s apart; the outcome is only logged, nothing is returned or
        // stored.
        while (i++ < 5) {
            try {
                // certid is appended only when certId is not null; projectId is concatenated as
                // is, so a null becomes the text null, e.g. certId null and projectId p1 give
                // ...?&clientkey=K&projectid=p1.
                result = restTemplate.exchange(accUrl + "/acc/rest/api/usecertificate?&clientkey=" + 
                                    oauthDetails.getClientKey() + (certId != null ? "&certid=" + certId : "") + "&projectid=" + projectId,
                    HttpMethod.POST, requestEntity, MessageDto.class);
            } catch (RestClientException e) {
                LOGGER.warn("unable to make usecertificate api call", e);
            }

            if (result != null && (result.getStatusCode() == HttpStatus.OK || result.getStatusCode() == HttpStatus.ACCEPTED)) {
                break;
            }
            try {
                Thread.currentThread();
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                LOGGER.error("Error while sleeping");
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Every read of the stored record goes through here; callers in this class treat null as no
     * OAuth set up yet.
     */
    public OAuthDetails getCurrentDBOauthDetails() {
        return oAuthServiceT.getCurrentDBOauthDetails(getEntityManager(), LOGGER);
    }

    public OAuthUserDto isAuthReadyForDownload() {
        return isAuthReadyForDownload(null);
    }

    /**
     * A null password falls back to the value saved by storeNoOauth, but only when there is no
     * stored token yet.
     */
    public OAuthUserDto isAuthReadyForDownload(char[] password) {

        OAuthUserDto result = new OAuthUserDto();

        // first check we have the right info in the db to try to get the oauth token and
        // if we don't currently have a token that this still matches the token we are using on central system

        OAuthDetails authDetails = getCurrentDBOauthDetails();

        // All three flags start false so any early return reports nothing as valid unless a step
        // below proved it.
        result.setTokenExists(false);
        result.setIsTokenValid(false);
        result.setPassValid(false);

        if (authDetails != null) {

            // The instance URL is HTML-escaped before it is handed back in the DTO.
            result.setInstance(StringEscapeUtils.escapeHtml4(authDetails.getInstance()));
            String lastToken = authDetails.getLastToken();

            if (lastToken == null) {
                // now there is no token yet, just checking certificate details is current is all we can do:
                result.setUsername(certificateService.getUsername());

                try {
                    // Without a token, the only check is a Basic-auth login as the certificate
                    // user; EventException means the instance could not be reached, ApiException
                    // means the credentials were refused or the call failed.
                    result.setPassValid(getUserInfoWithCode(password == null ? getNoOauthPass() : new String(password)));
                } catch (EventException e) {

                    result.setUnableToCheck(e.getMessage());

                } catch (ApiException e) {
                    result.setPassValid(false);
                }

                return result;

            } else {

                result.setTokenExists(true);
            }
            // we have a last token... test it
            // check if we get userinfo back

            UserType user = null;

            try {
                // The last stored token is tried as a bearer token first; an unreachable instance
                // returns at once with unableToCheck set and isTokenValid still false.
                user = getUserInfoWithAccessToken(authDetails.getInstance(), lastToken);

            } catch (EventException e) {

                result.setUnableToCheck(e.getMessage());
                return result;
            }

            if (user != null) {
                result.setIsTokenValid(true);
                result.setUsername(user.getUserName());
            } else {

                // not ok, but renew the token first & try again before we give up

                getOAuthToken();

                // Rereads the record because getOAuthToken stores a renewed token in the database
                // and returns null.
                authDetails = getCurrentDBOauthDetails();

                // If the stored token is unchanged the renewal did not happen, so retrying with
                // the same rejected token is skipped and user stays null.
                if (!lastToken.equals(authDetails.getLastToken())) {
                    // the token has been renewed - at least we don't need to retry with same token
					try {
						user = getUserInfoWithAccessToken(authDetails.getInstance(),
								authDetails.getLastToken());
					} catch (EventException e) {
						result.setUnableToCheck(e.getMessage());
						return result;
					}

				} else {
					LOGGER.info("auto re-auth failed. need manual authentication.");
				}

                // Only a user from the retry with the renewed token marks the token valid here.
                if (user != null) {
                    result.setIsTokenValid(true);
                    result.setUsername(user.getUserName());
                } 

                // if user == null then we can't fix this right now...
            }
        }

        return result;
    }

    /**
     * @return always null; the renewed token is stored in the db.
     */
    public OAuthDetails getOAuthToken() {
        return getOAuthToken(null);
    }

    /**
     * @return always null; the renewed token is stored in the db.
     */
    public OAuthDetails getOAuthToken(String username) {
        // Reads the record afresh, so a client key and token stored just before the call are the
        // ones used.
        OAuthDetails oauthDetails = getCurrentDBOauthDetails();

        if (oauthDetails == null) {
            LOGGER.warn("unable to get oauth token, no db oauth info!");
            return null;
        }
        // Logs at most the last two characters, e.g. alice is logged as ce; names of two
        // characters or fewer, or null, are not logged.
        LOGGER.info("getOAuthToken username! " + (username != null && username.length() > 2 ? 
        			username.substring(username.length()-2, username.length()) : "(null or too short)"));

        // first construct the basic auth header:

        HttpHeaders headers = new HttpHeaders();
        // Same clientKey:lastToken Basic header as sendCertificateUseEvent.
        headers.add("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((oauthDetails.getClientKey() + ":" + oauthDetails.getLastToken()).getBytes(Charset.forName("US-ASCII"))));

        ResponseEntity<MessageDto> bindResult = null;
        HttpEntity<String> requestEntity = null;
        RestTemplate restTemplate;

        synchronized (this) {
            if (accUrl.startsWith(disableProxyHost)) {
                requestEntity = createRestTemplateWithoutProxy(headers);

            } else {
                requestEntity = createRestTemplate(headers);
            }
            restTemplate = this.restTemplate;
        }

        // Only three attempts here, 5 s apart, ending early on 200 or 202.
        int i = 0;
        while (i++ < 3) {
            try {
                String url = accUrl + "/acc/rest/api/getoauthtoken?lasttoken=" + oauthDetails.getLastToken() +
                    "&oauthUrl=" + URLEncoder.encode(String.valueOf(oauthDetails.getoAuthInstance()), StandardCharsets.UTF_8.toString()) + "&clientkey=" + oauthDetails.getClientKey() 
                    + "&instanceUrl=" + oauthDetails.getInstance()
                    + (username == null ? "" : ("&username="+ URLEncoder.encode(username, StandardCharsets.UTF_8.toString())));

                // build(true) treats the assembled URL as already encoded; only oauthUrl and
                // username are percent-encoded above, the other values are inserted as they are.
                UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
                UriComponents components = builder.build(true);
                URI uri = components.toUri();
                bindResult = restTemplate.exchange(uri, HttpMethod.POST, requestEntity, MessageDto.class);
            } catch (RestClientException | UnsupportedEncodingException e) {
                LOGGER.warn("unable to get new oauth token, message:" + e.getMessage());
            }

            if (bindResult != null && (bindResult.getStatusCode() == HttpStatus.OK
                    || bindResult.getStatusCode() == HttpStatus.ACCEPTED)) {
                break;
            }
            try {
                Thread.currentThread();
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                LOGGER.error("Error while sleeping");
                Thread.currentThread().interrupt();
            }
        }

        // Uses the body of the last attempt, which may be a non-OK response that the loop did not
        // accept.
        MessageDto message = bindResult == null ? null : bindResult.getBody();

        if (message != null) {

            // Only a message of type token replaces lastToken; any other type leaves the stored
            // record unchanged.
            if ("token".equalsIgnoreCase(message.getType())) {
                LOGGER.info("got token!");

                oauthDetails.setLastToken(message.getMessage());
                updateOAuthDetails(oauthDetails);
            }
        } else {
            LOGGER.error("unable to get access token!");
        }

        return null;
    }

    /**
     * All writes of the record in this class go through here, never through create, which is
     * refused below.
     */
    private void updateOAuthDetails(OAuthDetails oAuthDetails) {
        oAuthServiceT.updateOAuthDetails(oAuthDetails, getEntityManager());
    }

    /**
     * Overrides GenericCRUDService to prevent creation.
     */
    @Override
    public boolean create(OAuthDetails entity) {
        // just complain
        throw new UnsupportedOperationException("no auto OAuthDetails creation allowed");
    }

    /**
     * Queries the given instance directly rather than the central service, always through the
     * proxied simple client, up to three times 5 s apart, and returns the last body or null.
     */
    public OAuthStatusDto getOAuthStatus(String instance) {

        ResponseEntity<OAuthStatusDto> result = null;

        HttpEntity<String> requestEntity;
        RestTemplate restTemplate;
        synchronized (this) {
            // Called without headers, so the request carries an empty header set and no
            // authorization.
            requestEntity = createRestTemplate();
            restTemplate = this.restTemplate;
        }

        int i = 0;
        while (i++ < 3) {
            try {
                result = restTemplate.exchange(instance + "/OAuthStatus", HttpMethod.GET, requestEntity, OAuthStatusDto.class);
                if (result != null && (result.getStatusCode() == HttpStatus.OK
                        || result.getStatusCode() == HttpStatus.ACCEPTED)) {
                    break;
                }
            } catch (RestClientException e) {
                LOGGER.info("unable to make restTemplate call", e);
            }

            try {
                Thread.currentThread();
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                LOGGER.error("Error while sleeping");
                Thread.currentThread().interrupt();
            }
        }

        return result == null ? null : result.getBody();
    }

    private HttpEntity<String> createRestTemplate() {
    	return createRestTemplate(null);
    }
    /**
     * Replaces the shared restTemplate field, so callers must hold the lock on this and then read
     * the field back.
     */
    private HttpEntity<String> createRestTemplate(HttpHeaders headers) {

    	 restTemplate = restTemplateHelper.getSimpleClientRestTemplate();

        // Wraps an empty string body with the given headers, or a fresh empty set when headers is
        // null, so callers can pass null safely.
        HttpEntity<String> requestEntity = new HttpEntity<String>("", headers == null ? new HttpHeaders() : headers);

        // just to make sure we only accept json...
        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
        messageConverters.add(new MappingJackson2HttpMessageConverter());
        // Replaces the whole converter list, so a body that Jackson cannot read fails as a
        // RestClientException, which the retry loops catch and log.
        restTemplate.setMessageConverters(messageConverters);

        return requestEntity;
    }

    private HttpEntity<String> createRestTemplateWithoutProxy() {
    	return createRestTemplateWithoutProxy(null);
    }

    private HttpEntity<String> createRestTemplateWithoutProxy(HttpHeaders headers) {

        // Same as createRestTemplate but with a template from getRestTemplateWithoutProxy, built
        // anew on each call.
        restTemplate = getRestTemplateWithoutProxy();

        HttpEntity<String> requestEntity = new HttpEntity<String>("", headers == null ? new HttpHeaders() : headers);

        // just to make sure we only accept json...
        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
        messageConverters.add(new MappingJackson2HttpMessageConverter());
        restTemplate.setMessageConverters(messageConverters);

        return requestEntity;
    }

    /**
     * Builds a new RestTemplate on each call around the single shared HttpClient, with the two
     * timeouts above.
     */
    public RestTemplate getRestTemplateWithoutProxy(){

        HttpComponentsClientHttpRequestFactory rf = new HttpComponentsClientHttpRequestFactory(getHttpClientWithoutProxy());
        rf.setConnectTimeout(CONNECTION_TIMEOUT);
        rf.setReadTimeout(READ_TIMEOUT);

        return new RestTemplate(rf);
    }

    /**
     * Created lazily on first use and reused by every template built in
     * getRestTemplateWithoutProxy.
     */
    private CloseableHttpClient httpClientWithoutProxy;

    /**
     * Synchronized so two threads arriving first at once cannot each build a client.
     */
    private synchronized CloseableHttpClient getHttpClientWithoutProxy() {
        if (httpClientWithoutProxy == null) {
            httpClientWithoutProxy = createHttpClient();
        }
        return httpClientWithoutProxy;
    }

    private CloseableHttpClient createHttpClient() {
        HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
        if (Boolean.parseBoolean(disableSslHostVerification)) {
            builder.setSSLHostnameVerifier(new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    return true;
                }
            });
        }
        CloseableHttpClient result = builder.build();
        return result;
    }

    /**
     * Returns the user the instance reports for this bearer token, or null when no attempt got a
     * 200 or 202; I/O failures are raised as EventException so callers can tell unreachable from
     * rejected.
     */
    private UserType getUserInfoWithAccessToken(String instance, String accessToken){

    	HttpHeaders headers = new HttpHeaders();
    	RestTemplate restTemplate = restTemplateHelper.getRestTemplate();
        headers.set("Authorization", "Bearer "+ accessToken);
        ResponseEntity<UserType> result = null;
        int i = 0;

        // Up to three attempts 5 s apart; result is not reset between attempts.
        while (i++ < 3) {
            try {
                result = restTemplate.exchange(instance + "/api/user", HttpMethod.GET, new HttpEntity<>(headers), UserType.class);
            } catch (HttpClientErrorException e) {
                LOGGER.error("Error making /api/user call in getUserInfoWithAccessToken - " + e.getStatusCode() + " - " + e.getResponseBodyAsString());
                // A 4xx caused by an I/O error aborts all retries; other 4xx responses are logged
                // and retried.
                if(e.getCause() instanceof IOException){
                    throw new EventException((short)0, e.getMessage());
                }
            } catch (RestClientException e) {
                // Timeouts are only warned about and retried; other client errors abort when
                // caused by I/O and are otherwise retried.
                if(e.getMessage() != null && e.getMessage().toLowerCase().contains("connection timed out")){
                    LOGGER.warn("getUserInfoWithAccessToken: unable to make restTemplate call:" + e.getMessage());
                } else {
                    LOGGER.error("unable to make restTemplate call", e);
                    if(e.getCause() instanceof IOException){
                        throw new EventException((short)0, e.getMessage());
                    }
                }
            }
            if (result != null && (result.getStatusCode() == HttpStatus.OK
                    || result.getStatusCode() == HttpStatus.ACCEPTED)) {
                break;
            }

            try {
                Thread.currentThread();
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                LOGGER.error("Error while sleeping");
                Thread.currentThread().interrupt();
            }
        }

        return result == null? null: result.getBody();
    }

    /**
     * Returns true as soon as the instance accepts a Basic login as the certificate user with
     * pass; returns false without any call when no OAuth record exists.
     */
    public boolean getUserInfoWithCode(String pass) throws ApiException {

		HttpHeaders headers = new HttpHeaders();
		
        RestTemplate restTemplate = restTemplateHelper.getRestTemplate();

		// The user name comes from certificateService, not from the stored record, so the login
		// checks the certificate user.
		headers.add("Authorization",
				"Basic " + Base64.getEncoder()
						.encodeToString((certificateService.getUsername() + ":" + pass)
								.getBytes(java.nio.charset.Charset.forName("US-ASCII"))));

        OAuthDetails oauthDetails = getCurrentDBOauthDetails();

        if (oauthDetails != null) {

            ResponseEntity<String> result = null;
            int i = 0;

            // Up to five attempts; only 4xx other than 401 without an I/O cause, or a response
            // that is not 200 or 202, lead to another attempt.
            while (i++ < 5) {
                try {
                    result = restTemplate.exchange(oauthDetails.getInstance() + "/api/user", HttpMethod.GET,
                            new HttpEntity<>(headers), String.class);
                } catch (HttpClientErrorException e) {
                    LOGGER.error("Error making /api/user call in getUserInfoWithCode - " + e.getStatusCode() + " - " + e.getResponseBodyAsString());
                    // 401 is raised at once as ApiException, which isAuthReadyForDownload maps to
                    // an invalid password.
                    if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                        throw new com.soldenor.lcpa.archive.apiclient.ApiException(e, "Unauthorized");
                    } else if (e.getCause() instanceof IOException) {
                        throw new EventException((short) 0, e.getMessage());
                    }
                } catch (RestClientException e) {
                    // Any other client error ends the loop: EventException when caused by I/O,
                    // ApiException otherwise.
                    LOGGER.error("Error making /api/user call in getUserInfoWithCode - " + e.getRootCause(), e);
                    if (e.getCause() instanceof IOException) {
                        throw new EventException((short) 0, e.getMessage());
                    } else {
                        throw new com.soldenor.lcpa.archive.apiclient.ApiException(e, "");
                    }

                }

                if (result != null && (result.getStatusCode() == HttpStatus.OK
                        || result.getStatusCode() == HttpStatus.ACCEPTED)) {
                    return true;
                }

                try {
                    Thread.currentThread();
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    LOGGER.error("Error while sleeping");
                    Thread.currentThread().interrupt();
                }
            }

        }
        return false;
    }

    /**
     * Returns null on success or when no record exists; otherwise returns text collected in
     * errorMessage during the request.
     */
    public String getCertificate() {
        OAuthDetails oauthDetails = getCurrentDBOauthDetails();
        StringBuilder errorMessage = new StringBuilder();

        if (oauthDetails != null) {
            HttpHeaders headers = new HttpHeaders();
            headers.add("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((oauthDetails.getClientKey() + ":" + oauthDetails.getLastToken())
                            .getBytes(java.nio.charset.Charset.forName("US-ASCII"))));

            // The stored client key is both the query parameter and, with the last token, the
            // Basic credentials.
            ResponseEntity<String> result = sendCertificateRequest(oauthDetails.getClientKey(), errorMessage, headers);

            // store the returned data in our db

            if (result != null && (result.getStatusCode() == HttpStatus.OK
                    || result.getStatusCode() == HttpStatus.ACCEPTED)) {

                oauthDetails.setCertificateDetails(result.getBody());
                updateOAuthDetails(oauthDetails);

            } else {
                LOGGER.error("Unable to connect to central system - " + (result == null ? "result=null" : result.getStatusCode()));
            }

        }
        // A failed request yields a message only if the error handler wrote into errorMessage; a
        // non-OK result by itself is only logged here.
        if (errorMessage.length() == 0) {
            return null;
        }
        return errorMessage.toString();
    }


    /**
     * Fetches certificate data with a one-time code in place of a client key and stores it with
     * the instance URL in a new OAuthDetails record.
     */
    public String getCertificateFromCode(String code, String username, String instance) {
        OAuthDetails oauthDetails = new OAuthDetails();
        StringBuilder errorMessage = new StringBuilder();
        HttpHeaders headers = new HttpHeaders();
        // Basic credentials here are username:code, and the code is also sent as the clientkey
        // parameter.
        headers.add("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + code).getBytes(java.nio.charset.Charset.forName("US-ASCII"))));

        ResponseEntity<String> result = sendCertificateRequest(code, errorMessage, headers);

        if (result != null && (result.getStatusCode() == HttpStatus.OK || result.getStatusCode() == HttpStatus.ACCEPTED)) {

            oauthDetails.setCertificateDetails(result.getBody());
            oauthDetails.setInstance(instance);
            // Persisted through oAuthServiceT because create is refused by this class.
            updateOAuthDetails(oauthDetails);

        } else {
            LOGGER.error("Unable to connect to central system using code - " + (result == null ? "result=null" : result.getStatusCode()));
            // Appends a fixed text on failure, so a failed call always returns a non-null message,
            // possibly after text the error handler added.
            errorMessage.append("Unable to connect to central system");
        }

        if (errorMessage.length() == 0) {
            return null;
        }
        return errorMessage.toString();
    }

	/**
	 * Uses a local template, so it needs no lock; errors from the error handler are gathered in
	 * the caller's errorMessage.
	 */
	private ResponseEntity<String> sendCertificateRequest(String clientKey, StringBuilder errorMessage, HttpHeaders headers) {
		ResponseEntity<String> result = null;

        RestTemplate restTemplate;
        // Same accUrl prefix test as the other central calls.
        if (accUrl.startsWith(disableProxyHost)) {
            restTemplate = getRestTemplateWithoutProxy();
        } else 
        	restTemplate = restTemplateHelper.getSimpleClientRestTemplate();

        // Maps 401 to a readable message for AccResponseErrorHelper; other statuses get no entry
        // in this map.
        Map<HttpStatus, String> messageMap = new HashMap<>();
        messageMap.put(HttpStatus.UNAUTHORIZED, "UNAUTHORIZED. No certificate data found for this user and code.");
        // Installed on this template before any attempt, so every retry reports through the same
        // errorMessage builder.
        restTemplate.setErrorHandler(new AccResponseErrorHelper(messageMap, errorMessage));
        
        HttpEntity<String> requestEntity = new HttpEntity<String>(headers);     
        
        int i = 0;
        // Up to five attempts 5 s apart; returns the last result, which may be null or a non-OK
        // response.
        while (i++ < 5) {
            try {
                result = restTemplate.exchange(accUrl + "/acc/rest/api/getcertificate?&clientkey=" 
                        + clientKey ,HttpMethod.GET, requestEntity, String.class);
            } catch (RestClientException e) {
                LOGGER.error("Error - " + e.getRootCause(), e);
            }
            if (result != null && (result.getStatusCode() == HttpStatus.OK || result.getStatusCode() == HttpStatus.ACCEPTED)) {
                break;
            }
            try {
                Thread.currentThread();
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                LOGGER.error("Error while sleeping");
                Thread.currentThread().interrupt();
            }
        }
		return result;
	}

    /**
     * Does nothing unless the running product is SA; null removes the saved password instead of
     * storing it.
     */
    public void storeNoOauth(String pass) {

        if (!SupportedProducts.SA.equals(RuntimeProduct.getProduct())) {
            return;
        }

        if (pass == null) {
            keyStore.clear("nooauthpass");
        } else {
            keyStore.setValue("nooauthpass", pass);
        }
    }

    /**
     * Read by isAuthReadyForDownload when it is given no password; returns whatever the key store
     * holds under nooauthpass.
     */
    public String getNoOauthPass() {
        return keyStore.getValue("nooauthpass");
    }
}
