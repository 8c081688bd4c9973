/*
 * Builds the Authorization and X-Application-Key headers held in the inherited httpHeadersv1,
 * httpHeadersv2 and httpHeadersv3 sets, and rebuilds them when a failed call points to an auth
 * problem. The constructor fills the headers once from the AuthenticationDetailsProvider.
 * checkExclusionAndReAuth inspects a failed call's exception and returns true for a fixed set of
 * response bodies it leaves alone. Otherwise it asks the provider to re-authenticate and, on
 * success, rebuilds the headers through setupHeaders, so later calls through the getters see the
 * new credentials.
 */
package com.soldenor.lcpa.archive.downloader;

import com.soldenor.lcpa.archive.apiclient.DefaultHttpHeadersProvider;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestClientResponseException;

/*
 * builds the auth headers for the api calls, using a bearer token or basic auth, and re-auths on auth failures
 */
public class AuthHttpHeadersProvider extends DefaultHttpHeadersProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthHttpHeadersProvider.class);

    private AuthenticationDetailsProvider authenticationDetailsProvider;
    private String apiKey;

    public AuthHttpHeadersProvider(AuthenticationDetailsProvider authenticationDetailsProvider, String apiKey) {
        super(new HttpHeaders());
        this.authenticationDetailsProvider = authenticationDetailsProvider;
        this.apiKey = apiKey;
        // setupHeaders must run after both fields are assigned, since it reads them.
        setupHeaders();
    }

    private void setupHeaders() {
        // Only v1 and v2 are cleared. v3 keeps any other entries, and its Authorization value is
        // replaced because set overwrites. Clearing v2 first stops add from stacking a second
        // Accept value on each rebuild.
        httpHeadersv1.clear();
        httpHeadersv2.clear();
        String authHeader = "";
        // A token that is non-null and non-empty wins and gives a Bearer header. Otherwise a Basic
        // header is built from the username, a colon and the characters from getP, which become an
        // empty string when getP returns null. For example, username "u" with a null getP encodes
        // "u:".
        if (authenticationDetailsProvider.getAuthenticationDetails().getToken() != null
                && !authenticationDetailsProvider.getAuthenticationDetails().getToken().isEmpty()) {
            authHeader = "Bearer " + authenticationDetailsProvider.getAuthenticationDetails().getToken();
        } else {
            // Credentials are encoded as UTF-8 before Base64 encoding.
            authHeader = "Basic " + Base64.getEncoder().encodeToString((authenticationDetailsProvider
                    .getAuthenticationDetails().getUsername()
                    + ":" + new String(authenticationDetailsProvider.getAuthenticationDetails().getP() == null ? "".toCharArray()
                    : authenticationDetailsProvider.getAuthenticationDetails().getP())).getBytes(Charset.forName("UTF-8")));
        }
        // Only the v2 set carries this Accept value.
        httpHeadersv2.add("Accept", "application/vnd.soldenor.mail.v2+xml");

        httpHeadersv1.set("Authorization", authHeader);
        // The application key goes on v1 and v2, while v3 receives only Authorization.
        httpHeadersv1.set("X-Application-Key", apiKey);
        httpHeadersv2.set("Authorization", authHeader);
        httpHeadersv2.set("X-Application-Key", apiKey);
        httpHeadersv3.set("Authorization", authHeader);
    }

    @Override
    public HttpHeaders getHttpHeadersV1() {
        return super.getHttpHeadersV1();
    }

    @Override
    public HttpHeaders getHttpHeadersV2() {
        return super.getHttpHeadersV2();
    }

    /**
     * Walks the whole cause chain and joins the response body of every RestClientResponseException
     * found, outermost first. It returns an empty string when the chain has none.
     */
    private String getExceptionHttpBodyAsString(Throwable ex) {
        StringBuilder body = new StringBuilder();
        if (ex instanceof RestClientResponseException) {
            body.append(((RestClientResponseException) ex).getResponseBodyAsString());
        }
        while (ex.getCause() != null) {
            ex = ex.getCause();
            if (ex instanceof RestClientResponseException) {
                body.append(((RestClientResponseException) ex).getResponseBodyAsString());
            }
        }
        return body.toString();
    }

    /*
     * tries to re-auth
     */
    public synchronized boolean checkExclusionAndReAuth(Exception ex, String apiCallURL)
            throws UserActionRequiredException {
        // Synchronized, so threads failing at the same time re-authenticate and rebuild headers
        // one at a time. Matching lowercases with Locale.ENGLISH so the result does not depend on
        // the default locale. A null message, or one without "unauthorized" or "bad request", goes
        // straight to returning false.
        if (ex.getMessage() != null && (ex.getMessage().toLowerCase(Locale.ENGLISH).contains("unauthorized")
                        || ex.getMessage().toLowerCase(Locale.ENGLISH).contains("bad request"))) {

            String messageBody = getExceptionHttpBodyAsString(ex).toLowerCase(Locale.ENGLISH);
            if (!messageBody.isEmpty()) {
                // A body matching any of these markers returns true without re-authenticating. An
                // empty body skips this check and always leads to re-authentication.
                if (messageBody.contains("does not have an associated logo")
                        || messageBody.contains("entity_not_")
                        || messageBody.contains("global_directory_")
                        || messageBody.contains("user_not_on_")
                        || messageBody.contains("access_denied")) {
                    return true; //specific errors that we don't handle
                }
            }
            LOGGER.info("auth exception found, re-auth request to auth details provider started. Message: "
                    + ex.getMessage() + " for url: " + apiCallURL + " http body: [" + messageBody + "]");
            // If the provider reports failure, UserActionRequiredException wraps the original
            // exception. On success the headers are rebuilt from the refreshed details.
            boolean reauthSuccessful = this.authenticationDetailsProvider.reportAuthenticationProblem();
            if (!reauthSuccessful) {
                throw new UserActionRequiredException(ex, "re-auth failed. User action required.");
            }
            setupHeaders();
        }
        // false is returned both when the message did not match and after a successful
        // re-authentication.
        return false;
    }

}
