/*
 * Fetches upgrade information as JSON from a configurable address on a schedule, keeps the last
 * good result in memory, and reports which listed versions of the running product are newer than
 * the installed one. refreshUpgradeInfo drives each fetch: it calls getLatestUpgradeInfo, which
 * first rebuilds the shared restTemplate through createRestTemplate and then tries the request
 * twice. getUpgradeInfo only reads the cached currentUpgradeInfo, so it returns null until a
 * refresh has succeeded, and it filters entries with compareVersion.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.dto.UpgradeInfoDto;
import com.soldenor.lcpa.model.entity.lcpa.OAuthDetails;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class UpgradeService extends GenericCRUDService<OAuthDetails> {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeService.class);
    /**
     * Falls back to a built-in address when upgrade_url is not configured.
     */
    @Value("${upgrade_url:https://updates.example/acc/version.json}")
    private String upgradeInfoUrl;
    /**
     * Assigned only by createRestTemplate, which runs at the start of each fetch.
     */
    private RestTemplate restTemplate;
    /**
     * Overwritten only by a non-null fetch result, so a failed refresh keeps the previous data.
     */
    private UpgradeInfoDto currentUpgradeInfo;
    @Autowired
    private RestTemplateHelper restTemplateHelper;

    /**
     * Returns the first body that arrives with status OK or ACCEPTED; otherwise it returns the
     * body of the last attempt, which is null after two exceptions.
     */
    private UpgradeInfoDto getLatestUpgradeInfo() {
        HttpEntity<String> requestEntity = createRestTemplate();
        int i = 0;
        UpgradeInfoDto upgradeMessage = null;
        // Gives exactly two attempts: i goes 0 to 1 and 1 to 2, then the check fails at 2.
        while (i++ < 2) {
            try {
                ResponseEntity<UpgradeInfoDto> result =
                        restTemplate.exchange(upgradeInfoUrl, HttpMethod.GET, requestEntity, UpgradeInfoDto.class);
                upgradeMessage = (result == null ? null : result.getBody());
                // A response with any other status falls through to the pause and the retry.
                if (result != null)
                    if (result.getStatusCode() == HttpStatus.OK || result.getStatusCode() == HttpStatus.ACCEPTED)
                        return upgradeMessage;
            } catch (RestClientException e) {
                LOGGER.debug("unable to make restTemplate upgrade call", e);
            }
            // The pause also follows the second failed attempt, so a complete failure takes about
            // ten seconds.
            try {
                Thread.currentThread();
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                LOGGER.warn("Error while sleeping");
                // Sets the interrupt flag again so code further up can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
        return upgradeMessage;
    }

    private HttpEntity<String> createRestTemplate() {
        return createRestTemplate(null);
    }

    /**
     * Installs only the Jackson converter so the JSON body maps onto UpgradeInfoDto; the request
     * carries an empty body and either the given headers or an empty set.
     */
    private HttpEntity<String> createRestTemplate(HttpHeaders headers) {
        restTemplate = restTemplateHelper.getRestTemplate();
        HttpEntity<String> requestEntity = new HttpEntity<String>("", headers == null ? new HttpHeaders() : headers);
        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
        messageConverters.add(new MappingJackson2HttpMessageConverter());
        restTemplate.setMessageConverters(messageConverters);
        return requestEntity;
    }

    /**
     * First runs five seconds after startup, then at the upgrade_interval rate, twelve hours by
     * default; it returns the cached info, not only this run's result.
     */
    @Scheduled(initialDelay = 5000, fixedRateString = "${upgrade_interval:PT12H}")
    public UpgradeInfoDto refreshUpgradeInfo() {
        // For the LAP product nothing is fetched and the cache stays as it is.
        if (RuntimeProduct.getProduct().equals(SupportedProducts.LAP))
            return null;
        UpgradeInfoDto latestUpgradeInfo = getLatestUpgradeInfo();
        if (latestUpgradeInfo != null) {
            currentUpgradeInfo = latestUpgradeInfo;
        }
        return currentUpgradeInfo;
    }

    public UpgradeInfoDto getUpgradeInfo() {
        if (currentUpgradeInfo == null)
            return null;

        // only versions of the running product that are newer than the installed one
        UpgradeInfoDto result = null;
        for (UpgradeInfoDto.ProductVersionDto version : currentUpgradeInfo.getVersions()) {
            if (RuntimeProduct.getProduct().getDisplayName().equals(version.getProductName())) {
                // Created on the first entry naming the running product, so the result is null
                // when no entry matches but an empty list when entries match and none is newer.
                if (result == null) {
                    result = new UpgradeInfoDto();
                    result.setVersions(new LinkedList<UpgradeInfoDto.ProductVersionDto>());
                }
                String onlineVersion = version.getVersion();
                String currentVersion = RuntimeProduct.getProductVersion();
                if (compareVersion(currentVersion, onlineVersion))
                    result.getVersions().add(version);
            }
        }
        return result;
    }

    /**
     * True only when both versions have exactly four dot-separated numeric parts and the online
     * one is higher; the first unequal part decides.
     */
    private boolean compareVersion(String currentVersion, String onlineVersion) {
        LOGGER.debug("compare versions: " + onlineVersion + " > " + currentVersion);
        if (currentVersion != null && onlineVersion != null) {
            // A value without a dot, such as "12", cannot be compared and counts as not newer.
            if (!currentVersion.contains(".") || !onlineVersion.contains(".")) {
                // unable to compare this
                return false;
            } else {
                String cur[] = currentVersion.split("\\.");
                String online[] = onlineVersion.split("\\.");
                // "1.2.3" has three parts and is rejected, as is "1.2.3.4.5".
                if (cur.length != 4 || online.length != 4)
                    return false;
                for (int i = 0; i < 4; i++) {
                    try {
                        Integer currentValue = new Integer(cur[i]);
                        Integer onlineValue = new Integer(online[i]);
                        if (onlineValue > currentValue) {
                            LOGGER.debug("found version: " + onlineVersion + " > " + currentVersion);
                            return true;
                        } else if (onlineValue < currentValue) {
                            return false;
                        }
                    } catch (NumberFormatException e) {
                        LOGGER.warn("unable to parse version! " + currentVersion + " / " + onlineVersion);
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        // Reached when all four parts are equal, so an identical version is not reported.
        return false;
    }

}
