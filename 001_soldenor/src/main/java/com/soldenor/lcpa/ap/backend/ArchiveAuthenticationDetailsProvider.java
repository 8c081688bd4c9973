/*
 * Supplies the archive downloader with credentials and decides whether a failed login may be
 * retried automatically. Each getAuthenticationDetails call combines the certificate service's
 * username, the constructor password (or a fallback password from the OAuth service) and the last
 * stored token. reportAuthenticationProblem is synchronized and uses lastUpdateTime so that a
 * token refresh ending with a valid token suppresses further refresh attempts for five seconds.
 */
package com.soldenor.lcpa.ap.backend;

import com.soldenor.lcpa.ap.backend.dto.OAuthUserDto;
import com.soldenor.lcpa.ap.backend.service.sa.CertificateService;
import com.soldenor.lcpa.ap.backend.service.sa.OAuthService;
import com.soldenor.lcpa.archive.downloader.AuthenticationDetails;
import com.soldenor.lcpa.archive.downloader.AuthenticationDetailsProvider;
import com.soldenor.lcpa.model.entity.lcpa.OAuthDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each requester its own instance, with its own password and refresh
 * timestamp, created only on request.
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Lazy(value = true)
public class ArchiveAuthenticationDetailsProvider implements AuthenticationDetailsProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveAuthenticationDetailsProvider.class);

    @Autowired
    private CertificateService certificateService;
    @Autowired
    private OAuthService oauthService;
    /**
     * Milliseconds of the last refresh that ended with a valid token; zero makes the first report
     * always attempt a refresh.
     */
    private long lastUpdateTime = 0;

    /**
     * Null or empty means no entered password, which is the only case where automatic
     * reauthentication is attempted.
     */
    private char[] password;

    public ArchiveAuthenticationDetailsProvider(char[] password) {
        this.password = password;
    }

    @Override
    public AuthenticationDetails getAuthenticationDetails() {
        OAuthDetails currentDBOauthDetails = oauthService.getCurrentDBOauthDetails();
        // The no-OAuth password is used only when there is neither an entered password nor a
        // stored token. It is fetched for this call only and not kept in the field.
        char[] pass = password;
        if (password==null && currentDBOauthDetails.getLastToken()==null) {
            pass = oauthService.getNoOauthPass().toCharArray();
        }
        // The stored token is passed even when a password is present; a null pass yields a null
        // password.
        return new AuthenticationDetails(certificateService.getUsername(),
                                         pass == null ? null : new String(pass),
                                         currentDBOauthDetails.getLastToken()
        );
    }

    @Override
    public synchronized boolean reportAuthenticationProblem() {
        if ((System.currentTimeMillis() - lastUpdateTime) > 5000) {
            if (password != null && password.length > 0 ) {
                LOGGER.info("no auto reauth possible - password was used, user needs to re-enter it. ");
                return false;
            }
            LOGGER.info("reauth retry start...");
            OAuthUserDto oAuthReadyForDownload = oauthService.isAuthReadyForDownload();
            // Only a valid token starts the five-second window; a result valid only by password
            // leaves lastUpdateTime unchanged, so the next report refreshes again.
            if (oAuthReadyForDownload.isTokenValid()) {
                lastUpdateTime = System.currentTimeMillis();
            }
            LOGGER.info("reauth done. Is token valid: " + oAuthReadyForDownload.isTokenValid());
            return oAuthReadyForDownload.isTokenValid() || oAuthReadyForDownload.isPassValid();
        } else {
            LOGGER.info("skipping reauth (min time since last reauth)");
            return true;
        }
    }
}
