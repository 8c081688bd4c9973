/*
 * Talks to a remote secret store over HTTP to save and read instance credentials and per-bucket
 * zip passwords, and to list and delete the zip entries. Before contacting the store, each public
 * method runs configure, which rereads the access token, trust domain and base URL from files and
 * puts the bearer headers and base url into volatile fields that the request then uses. Each call
 * builds a new RestTemplate and sends JSON. A 4xx response (HttpClientErrorException) becomes
 * false or null, and each method decides for itself how to treat other statuses.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.dto.SecureStoreCredentialsDto;
import com.soldenor.lcpa.ap.backend.dto.SecureStorePathDto;
import com.soldenor.lcpa.ap.backend.dto.ZipPasswordDto;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service
public class SecureStoreService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecureStoreService.class);

    @Value("${lap_ssUrl:/etc/laplus-config/SS_BASE_URL}")
    private String ssBaseUrlPath;

    @Value("${lap_trustDomain:/etc/laplus-config/SS_TRUST_DOMAIN}")
    private String trustDomainPath;

    @Value("${lap_satFile:/etc/reserved-service-access-token/sat}")
    private String satFilePath;

    /**
     * Path segment under the credentials url that holds the zip passwords, one entry per bucket
     * name.
     */
    private final String ZIP_PASSKEY_VAULT = "zip-passkey-vault";
    /**
     * volatile so that a request thread sees the last values configure assigned; headers and url
     * are assigned one after the other, not as one unit.
     */
    private volatile HttpHeaders headers;
    private volatile String url;

    @Value("${useLocalStore:false}")
    private boolean useLocalStore;

    /**
     * Runs before every request, so a change to the token, domain or URL on disk applies to the
     * next call. On a read failure it logs and returns, leaving headers and url as an earlier
     * successful call set them, or null if none has.
     */
    private void configure() {
        String sat = "";
        String trustDomain = "";
        String baseUrl = "";
        try {
            // Each file is read whole and decoded with the platform default charset, with no
            // trimming, so a trailing newline stays part of the value.
            sat = new String(Files.readAllBytes(Paths.get(satFilePath)));
            trustDomain = new String(Files.readAllBytes(Paths.get(trustDomainPath)));
            baseUrl = new String(Files.readAllBytes(Paths.get(ssBaseUrlPath)));
        } catch (IOException e) {
            LOGGER.error("Failed to read file", e);
            return;
        }
        HttpHeaders newHeaders = new HttpHeaders();
        newHeaders.setContentType(MediaType.APPLICATION_JSON);
        newHeaders.setBearerAuth(sat);
        headers = newHeaders;

        // Example: base B and trust domain T give
        // B/secret/T/clients/credentials/cegbu-soldenor-cn-lap/, to which callers append their own
        // suffix.
        url = baseUrl + "/secret/" + trustDomain + "/clients/credentials/" + "cegbu-soldenor-cn-lap/";
    }

    public boolean store(String instance, SecureStoreCredentialsDto credentialsDto) {
        // sha256Hex yields 64 hex characters and substring(32) keeps the last 32, so a password
        // change shows up in the logs without the password itself being logged.
        LOGGER.info("PWDCHD for instance: '" + instance + "' new pwd: '"
                + DigestUtils.sha256Hex(credentialsDto.getPassword()).substring(32) + "'");
        configure();

        RestTemplate restTemplate = new RestTemplate();
        // The timestamp is written into the caller's DTO before serialisation, so the caller's
        // object is changed too.
        credentialsDto.setLastUpdated(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        String credentials = null;
        try {
            credentials = new ObjectMapper().writeValueAsString(credentialsDto);
        } catch (JsonProcessingException e) {
            LOGGER.error("Error processing JSON", e);
            return false;
        }
        String apiUrl = url + instance;
        LOGGER.info("Making store api call: {}", apiUrl);
        ResponseEntity<String> response = null;
        // Only 4xx responses raise HttpClientErrorException; a 5xx raises HttpServerErrorException
        // and a connection failure raises ResourceAccessException, and neither is caught here.
        try {
            response = restTemplate.exchange(apiUrl, HttpMethod.PUT, new HttpEntity<String>(credentials, headers),
                    String.class);
        } catch (HttpClientErrorException e) {
            LOGGER.error(String.valueOf(e.getStatusCode()));
            LOGGER.error(e.getResponseBodyAsString());
            return false;
        }
        LOGGER.info("PUT response - " + response.getStatusCode());
        // Only 200 and 201 count as success; any other non-error status, such as 204, returns
        // false.
        if (response.getStatusCode().equals(HttpStatus.OK) || response.getStatusCode().equals(HttpStatus.CREATED)) {
            LOGGER.info("Secret stored");
            return true;
        }
        LOGGER.error("Error storing secret - " + response.toString());
        return false;
    }

    /**
     * Returns null on a 4xx response. It returns an empty DTO when the status is not 200, when
     * there is no body, when the body cannot be parsed or when it is JSON null, and the parsed DTO
     * otherwise.
     */
    public SecureStoreCredentialsDto get(String instance) {
        LOGGER.info("PWDCHD get for instance: '" + instance);
        SecureStoreCredentialsDto credentialsDto = new SecureStoreCredentialsDto();
        configure();

        RestTemplate restTemplate = new RestTemplate();

        String apiUrl = url + instance;
        LOGGER.info("Making get api call: {}", apiUrl);
        ResponseEntity<String> response = null;
        try {
            response = restTemplate.exchange(apiUrl, HttpMethod.GET, new HttpEntity<>(headers), String.class);
        } catch (HttpClientErrorException e) {
            LOGGER.error(String.valueOf(e.getStatusCode()));
            LOGGER.error(e.getResponseBodyAsString());
            return null;
        }
        LOGGER.info("GET response - " + response.getStatusCode());
        if (response.getStatusCode().equals(HttpStatus.OK) && response.getBody() != null) {
            try {
                credentialsDto = new ObjectMapper().readValue(response.getBody(), SecureStoreCredentialsDto.class);
            } catch (JsonProcessingException e) {
                LOGGER.error("PWDCHD Error processing JSON for instance: '" + instance + "'", e);
                return credentialsDto;
            }
            // readValue returns null for a body that is the JSON literal null, and this is mapped
            // to an empty DTO.
            if (credentialsDto == null) {
                return new SecureStoreCredentialsDto();
            }
            if (credentialsDto.getPassword() != null) {
                LOGGER.info("PWDCHD Secret retrieved for instance: '" + instance + "' current pwd: '"
                        + DigestUtils.sha256Hex(credentialsDto.getPassword()).substring(32) + "'");
            }
        } else {
            LOGGER.error("PWDCHD Error retrieving secret for instance: '" + instance + "' - " + response.toString());
        }
        return credentialsDto;
    }

    /**
     * With useLocalStore set, nothing is sent and true is returned at once.
     */
    public boolean storeZipPassword(String bucketName, String zipPassword) {
        if (useLocalStore) {
            return true;
        }

        configure();

        RestTemplate restTemplate = new RestTemplate();
        ZipPasswordDto zipPasswordDto = new ZipPasswordDto();
        zipPasswordDto.setLastUpdated(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        zipPasswordDto.setZipPassword(zipPassword);
        // Example: bucket b gives url + "/" + "zip-passkey-vault" + "/" + "b", and since url
        // already ends with "/" the result is ...cegbu-soldenor-cn-lap//zip-passkey-vault/b.
        String apiUrl = url + "/" + ZIP_PASSKEY_VAULT + "/" + bucketName;
        LOGGER.info("Making store api call: {}", apiUrl);
        ResponseEntity<String> response = null;
        try {
            // The DTO itself is the body, and RestTemplate's message converters serialise it to
            // match the JSON content type in headers.
            response = restTemplate.exchange(apiUrl, HttpMethod.PUT, new HttpEntity<>(zipPasswordDto, headers), String.class);
        } catch (HttpClientErrorException e) {
            LOGGER.error(String.valueOf(e.getStatusCode()));
            LOGGER.error(e.getResponseBodyAsString());
            return false;
        }
        LOGGER.info("PUT response - " + response.getStatusCode());
        if (response.getStatusCode().equals(HttpStatus.OK) || response.getStatusCode().equals(HttpStatus.CREATED)) {
            LOGGER.info("Secret stored");
            return true;
        }
        LOGGER.error("Error storing secret - " + response.toString());
        return false;
    }

    public ZipPasswordDto getZipPassword(String bucketName) {

        ZipPasswordDto zipPasswordDto = new ZipPasswordDto();
        configure();

        RestTemplate restTemplate = new RestTemplate();

        String apiUrl = url + "/" + ZIP_PASSKEY_VAULT + "/" + bucketName;
        LOGGER.info("Making get api call: {}", apiUrl);
        ResponseEntity<String> response = null;
        try {
            response = restTemplate.exchange(apiUrl, HttpMethod.GET, new HttpEntity<>(headers), String.class);
        } catch (HttpClientErrorException e) {
            LOGGER.error(String.valueOf(e.getStatusCode()));
            LOGGER.error(e.getResponseBodyAsString());
            return null;
        }
        LOGGER.info("GET response - " + response.getStatusCode());
        // If the JSON cannot be parsed, the empty DTO created above is still returned and "Secret
        // retrieved" is logged; a 4xx, a status other than 200 or a missing body gives null.
        if (response.getStatusCode().equals(HttpStatus.OK) && response.getBody() != null) {
            try {
                zipPasswordDto = new ObjectMapper().readValue(response.getBody(), ZipPasswordDto.class);
            } catch (JsonProcessingException e) {
                LOGGER.error("Error processing JSON", e);
            }
            LOGGER.info("Secret retrieved");
            return zipPasswordDto;
        }
        LOGGER.error("Error retrieving secret - " + response.toString());
        return null;
    }

    /**
     * Lists the vault entries with list=true&type=all. Unlike getZipPassword it returns an empty
     * SecureStorePathDto rather than null when the status is not 200 or the body cannot be read,
     * and it returns null only on a 4xx.
     */
    public SecureStorePathDto getSecureStoreItemList() {
        SecureStorePathDto bucketInfoDto = new SecureStorePathDto();
        configure();

        RestTemplate restTemplate = new RestTemplate();

        String apiUrl = url + "/" + ZIP_PASSKEY_VAULT + "?list=true&type=all";
        LOGGER.info("Making get api call: {}", apiUrl);
        ResponseEntity<String> response = null;
        try {
            response = restTemplate.exchange(apiUrl, HttpMethod.GET, new HttpEntity<>(headers), String.class);
        } catch (HttpClientErrorException e) {
            LOGGER.error(String.valueOf(e.getStatusCode()));
            LOGGER.error(e.getResponseBodyAsString());
            return null;
        }
        LOGGER.debug("GET response - " + response.getStatusCode());
        if (response.getStatusCode().equals(HttpStatus.OK) && response.getBody() != null) {
            try {
                bucketInfoDto = new ObjectMapper().readValue(response.getBody(), SecureStorePathDto.class);
            } catch (JsonProcessingException e) {
                LOGGER.error("Error processing JSON", e);
            }
            LOGGER.info("Secret retrieved");
        } else {
            LOGGER.error("Error retrieving secret - " + response.toString());
        }
        if (bucketInfoDto == null) {
            return new SecureStorePathDto();
        }
        return bucketInfoDto;
    }

    public boolean deleteZipPassword(String bucketName) {
        configure();

        RestTemplate restTemplate = new RestTemplate();

        String apiUrl = url + "/" + ZIP_PASSKEY_VAULT + "/" + bucketName;
        LOGGER.info("Making get api call: {}", apiUrl);
        ResponseEntity<String> response = null;
        try {
            response = restTemplate.exchange(apiUrl, HttpMethod.DELETE, new HttpEntity<>(headers), String.class);
        } catch (HttpClientErrorException e) {
            LOGGER.error(String.valueOf(e.getStatusCode()));
            LOGGER.error(e.getResponseBodyAsString());
            return false;
        }
        LOGGER.debug("GET response - " + response.getStatusCode());
        // A delete counts as successful only with status 200 and a body, so a 204 without a body
        // returns false.
        if (response.getStatusCode().equals(HttpStatus.OK) && response.getBody() != null) {
            LOGGER.info("Deleted Zip Secret");
            return true;
        }
        LOGGER.error("Error Delete secret - " + response.toString());
        return false;
    }
}
