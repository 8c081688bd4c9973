/*
 * Reads the certificate JSON stored with the current OAuth details and turns it into
 * project-to-product mappings, per-project certificate details, validity checks and expiry
 * reports. Each public method fetches the details through oAuthService, parses them again with
 * getJsonNode, and walks the "certificate" array. getCertificateProjectList joins the
 * certificate's project ids with one of two sources: the single archived project from
 * ArchiveStateService, or the live /api/projects listing fetched by getProjects. It then fills in
 * dates and content type for each entry through getCertificateDetails. A projectID of "*" marks an
 * enterprise certificate that applies to any project.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.ap.backend.dto.CertificateDetailsDto;
import com.soldenor.lcpa.ap.backend.dto.CheckCertificateExpiryResponse;
import com.soldenor.lcpa.ap.backend.service.ArchiveStateService;
import com.soldenor.lcpa.model.entity.lcpa.OAuthDetails;
import com.soldenor.lcpa.sa.backend.dto.xml.ProjectResultsType;
import com.soldenor.lcpa.sa.backend.dto.xml.ProjectType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.util.Pair;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Certificate Service will feed the certificate details to various other services
 *
 */
@Service
public class CertificateService {

    /**
     * Field under each property entry whose "name" says what that entry holds, such as "api-key"
     * or "date range".
     */
    private static final String DEFINITION = "definition";

    /**
     * Serves as the name of the property array on a certificate and also as the name of each
     * entry's value.
     */
    private static final String PROPERTY_VALUE = "propertyValue";

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateService.class);

    /**
     * The Z pattern expects an offset without a colon, such as +0000. Parsing into LocalDateTime
     * reads the offset but keeps only the local date and time.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Only the exact text "true" triggers the certificate refresh in isProjectIdAllowed, because
     * the check uses equals; "TRUE" or any other text skips it.
     */
    @Value("${enableOauth:true}")
    public String enableOauth;

    @Autowired
    OAuthService oAuthService;

    @Autowired
    ArchiveStateService archiveStateService;

    @Autowired
    RestTemplateHelper restTemplateHelper;

    /**
     * Maps each certificate id, written as a decimal string, to a pair of projectID and product
     * display name. Expired certificates map to ("EXPIRED", "EXPIRED"), so they match no real
     * project id. If a certificate lists several supported products, every put uses the same key,
     * so only the last supported product is kept. The result is an empty map when there are no
     * details, the JSON fails to parse, or no certificate is present.
     */
    public Map<String, Pair<String, String>> getProjectIdsFromCertificate() {
        final OAuthDetails oauthDetails = oAuthService.getCurrentDBOauthDetails();

        JsonNode obj = null;

        Map<String, Pair<String, String>> projectIds = new HashMap<>();

        obj = getJsonNode(oauthDetails);
        if (obj != null) {
            JsonNode certificates = obj.findValue("certificate");
            if (certificates != null) {
                for (JsonNode certificate : certificates) {

                    // Expiry is compared with the local current time. An expiryDate that does not
                    // fit FORMATTER throws DateTimeParseException out of this method.
                    if (LocalDateTime.parse(certificate.get("expiryDate").textValue(), FORMATTER).isBefore(LocalDateTime.now())) {
                        projectIds.put(Long.toString(certificate.get("id").longValue()), Pair.of("EXPIRED", "EXPIRED"));
                        LOGGER.warn("Certificate with ID :  " + Long.toString(certificate.get("id").longValue()) + " EXPIRED");
                    } else {
                        JsonNode certificateProduct = certificate.findValue("certificateProduct");
                        if (certificateProduct != null) {
                            for (JsonNode certProd : certificateProduct) {
                                // findValue returns the first "identifier" anywhere under the
                                // product node. Identifiers not known to SupportedProducts are
                                // logged and skipped, and they add nothing to the map.
                                SupportedProducts supportedProduct = SupportedProducts.findByIdentifier(certProd.findValue("identifier").textValue());
                                if (supportedProduct != null) {
                                    projectIds.put(Long.toString(certificate.get("id").longValue()),
                                            Pair.of(certificate.findValue("projectID").textValue(), supportedProduct.getDisplayName()));
                                } else {
                                    LOGGER.warn("Unable to find product: " + certProd.findValue("identifier").textValue() + " in supported products!");
                                }
                            }
                        }

                    }
                }
            }
        }
        if (projectIds.isEmpty()) {
            LOGGER.debug("no projectIds from certificate");
        } else {
            for (Map.Entry<String, Pair<String, String>> result : projectIds.entrySet()) { LOGGER.debug("getProjectIdsFromCertificate: " + result.getKey() + " = " + result.getValue().getFirst() + " / " + result.getValue().getSecond()); }
        }
        return projectIds;
    }

    /**
     * Retrieve all the Certificate details
     *
     * @return CertificateDetailsDto
     */
    public CertificateDetailsDto getCertificateDetails(String projectId, String product) {

        // Always returns a new DTO. It is never null, even when no OAuth details exist. The lookup
        // first tries an exact projectId and product match, then falls back to an enterprise "*"
        // certificate for the same product. If neither matches, orgId, expiry and dates stay
        // unset.
        final OAuthDetails oauthDetails = oAuthService.getCurrentDBOauthDetails();

        JsonNode obj = null;

        CertificateDetailsDto certDetails = new CertificateDetailsDto();
        boolean projectIdExists = false;
        obj = getJsonNode(oauthDetails);
        if (obj != null) {
            certDetails.setInstance("https://" + obj.findValue("instance").textValue());
            certDetails.setUsername(obj.findValue("name").textValue());
            certDetails.setProjectId(projectId);
            certDetails.setProduct(product);
            JsonNode certificates = obj.findValue("certificate");
            // The argument passed in is false. The result becomes true only when a matching
            // certificate also carries property values.
            projectIdExists = findCertificateForProject(projectId, certDetails, projectIdExists, certificates, product);
            if (!projectIdExists) {
                findCertificateForProject("*", certDetails, projectIdExists, certificates, product);
            }
        }
        return certDetails;
    }

    /**
     * Checks every certificate and every productVersion without stopping at the first match. A
     * certificate matches when its projectID equals projectId and any productVersion name equals
     * product. When several certificates match, the last one's properties overwrite the DTO. Its
     * return value also replaces the flag, so an earlier true turns false if the last match has no
     * property values.
     */
    private boolean findCertificateForProject(String projectId, CertificateDetailsDto certDetails, boolean projectIdExists, JsonNode certificates, String product) {
        if (certificates == null) {
            return projectIdExists;
        }
        for (JsonNode certificate : certificates) {
            // findValues gathers every "productVersion" node under this certificate. With none,
            // the inner loop never runs and the certificate cannot match.
            List<JsonNode> productVersions = certificate.findValues("productVersion");
            for (JsonNode productVersion : productVersions) {
                if (certificate.findValue("projectID").textValue().equals(projectId)) {
                    if (productVersion != null && productVersion.findValue("name").textValue().equals(product)) {
                        projectIdExists = setCertificateProperties(certDetails, certificate);
                    }
                }
            }
        }
        return projectIdExists;
    }

    /**
     * Returns null when there are no details or the stored text cannot be parsed. Parse errors are
     * only logged, never rethrown.
     */
    private JsonNode getJsonNode(OAuthDetails oauthDetails) {
        JsonNode obj = null;
        try {
            if (oauthDetails != null) {
                obj = new ObjectMapper().readTree(oauthDetails.getCertificateDetails());
            }
        } catch (IOException e) {
            LOGGER.error("Could not retrieve certificate details from db", e);
        }
        return obj;
    }

    /**
     * Copies orgID and expiry, resets the date range to the sentinels 1900-01-01 and 2099-12-31,
     * then applies each property entry by its definition name. Returns true only when a
     * propertyValue node exists. Without one, orgId and expiry are already set but
     * validationResult is not, and false is returned.
     */
    private boolean setCertificateProperties(CertificateDetailsDto certDetails, JsonNode certificate) {
        certDetails.setOrgId(certificate.findValue("orgID").textValue());
        certDetails.setExpiryDate(LocalDateTime.parse(certificate.findValue("expiryDate").textValue(), FORMATTER));
        // From date to Date vaues set to min and max date values when not supplied
        certDetails.setFromDate(LocalDate.of(1900, 1, 1).atStartOfDay());
        // getCertificateProjectList maps the years 1900 and 2099 back to null, meaning an open
        // range.
        certDetails.setToDate(LocalDate.of(2099, 12, 31).atStartOfDay());

        if (certificate.findValue(PROPERTY_VALUE) != null) {
            for (JsonNode propValue : certificate.findValue(PROPERTY_VALUE)) {
                if (propValue.get(DEFINITION).get("name").textValue().equals("api-key")) {
                    certDetails.setApiKey(propValue.get(PROPERTY_VALUE).textValue());
                }
                // The "both" default applies only once at least one property entry exists. A
                // "docs/mails/both" entry, earlier or later in the loop, replaces it.
                if ((certDetails.getContentType() == null || certDetails.getContentType().trim().isEmpty())) {
                    // Setting default value
                    certDetails.setContentType("both");
                }
                if (propValue.get(DEFINITION).get("name").textValue().equals("docs/mails/both")) {
                    certDetails.setContentType(propValue.get(PROPERTY_VALUE).textValue());
                }
                if (propValue.get(DEFINITION).get("name").textValue().equals("salesforceid")) {
                    certDetails.setSelsforceID(propValue.get(PROPERTY_VALUE).textValue());
                }
                // The value has the form "from<-=->to", and either side may be "undefined" for an
                // open end. For example, "undefined<-=->x" keeps the from date at 1900-01-01 and
                // sets the to date from x at 23:59. An undefined to side becomes 2099-12-31T23:59,
                // still year 2099.
                if (propValue.get(DEFINITION).get("name").textValue().equals("date range") &&
                        propValue.get(PROPERTY_VALUE).textValue() != null &&
                        !propValue.get(PROPERTY_VALUE).textValue().trim().isEmpty()) {

                    String[] dates = propValue.get(PROPERTY_VALUE).textValue().split("<-=->");
                    certDetails.setFromDate(!dates[0].equals("undefined") ? LocalDate.parse(dates[0], FORMATTER).atStartOfDay() : LocalDate.of(1900, 1, 1).atStartOfDay());
                    certDetails.setToDate(!dates[1].equals("undefined") ? LocalDate.parse(dates[1], FORMATTER).atTime(23, 59) : LocalDate.of(2099, 12, 31).atTime(23, 59));
                }
            }
            // Sets 1 when expiry is still ahead, otherwise 0. getCertificateExpiryDetails treats 0
            // as an invalid certificate.
            certDetails.setValidationResult(certDetails.getExpiryDate().isAfter(LocalDateTime.now()) ? 1 : 0);
            return true;
        }
        return false;
    }

    /**
     *
     * @return true or false based on the Certificate expiry date
     */
    public boolean isCertificateValid() {
        // findValue returns the first "expiryDate" in field order, searching nested objects too,
        // so it may be a certificate's date rather than a top-level one. Returns false when there
        // are no details.
        final OAuthDetails oauthDetails = oAuthService.getCurrentDBOauthDetails();

        JsonNode obj = null;

        obj = getJsonNode(oauthDetails);
        if (obj != null) {
            final LocalDateTime expiryDate = LocalDateTime.parse(obj.findValue("expiryDate").textValue(), FORMATTER);
            return expiryDate.isAfter(LocalDateTime.now());
        }
        return false;
    }

    /**
     * Gets project listing using basic or bearer auth
     *
     * @return ResponseEntity built from /api/projects call
     */
    private ResponseEntity<ProjectResultsType> getProjects(char[] pass) {
        // Chooses the authorization header in three cases. An explicit pass gives Basic auth with
        // the certificate user name. No pass and no stored token gives Basic auth with the
        // no-OAuth password. No pass with a stored token gives Bearer auth. Makes up to five
        // attempts and sleeps 5 seconds after every failed one, including the last, so a total
        // failure waits about 25 seconds plus request time. Returns the last response even when
        // its status is not OK. Returns null if every attempt threw or there are no OAuth details.
        final OAuthDetails oauthDetails = oAuthService.getCurrentDBOauthDetails();
        ResponseEntity<ProjectResultsType> result = null;
        HttpHeaders headers = new HttpHeaders();

        RestTemplate restTemplate = restTemplateHelper.getRestTemplate();
        if (oauthDetails != null) {
            if (pass == null && oauthDetails.getLastToken() == null) {
                pass = oAuthService.getNoOauthPass().toCharArray();
            }
            if (pass != null) {
                // The "user:password" text is encoded as US-ASCII before Base64, so characters
                // outside ASCII become '?'.
                headers.add("Authorization", "Basic " + Base64
                        .getEncoder()
                        .encodeToString((getUsername() + ":" + new String(pass)).getBytes(Charset.forName("US-ASCII"))));
            } else {
                headers.add("Authorization", "Bearer " + oauthDetails.getLastToken());
            }
            HttpEntity<String> requestEntity = new HttpEntity<>(headers);
            int i = 0;
            // The post-increment runs the body for i = 0 through 4, giving five attempts.
            while (i++ < 5) {
                try {
                    result = restTemplate.exchange(oauthDetails.getInstance() + "/api/projects",
                            HttpMethod.GET,
                            requestEntity,
                            ProjectResultsType.class);
                    // Only 200 and 202 count as success. Any other status falls through to the
                    // sleep and another attempt.
                    if (result != null && (result.getStatusCode() == HttpStatus.OK || result.getStatusCode() == HttpStatus.ACCEPTED)) {
                        return result;
                    }
                } catch (RestClientException e) {
                    LOGGER.warn("unable to make /api/projects api call", e);
                }

                try {
                    Thread.currentThread().sleep(5 * 1000);
                } catch (InterruptedException e) {
                    LOGGER.error("Error while sleeping");
                    // Restores the interrupt flag. Later sleeps then throw at once, so the
                    // remaining attempts run without any delay.
                    Thread.currentThread().interrupt();
                }
            }
        }

        return result;
    }

    public String getUsername() {
        return getCertUserValue ("name");
    }

    /**
     * Uses get, not findValue, so the key is read only from the top-level "certificateUser"
     * object. Returns null when there are no details.
     */
    public String getCertUserValue (String key) {
        JsonNode jsonNode = getJsonNode (oAuthService.getCurrentDBOauthDetails());
        if (jsonNode != null) {
            return jsonNode.get("certificateUser").get(key).textValue();
        }
        return null;
    }

    /**
     * Returns a one-element list when an archive state exists. Otherwise it builds the list from
     * active projects in the /api/projects listing, with one entry per project and certificate
     * product. Returns null when that listing fails or has no search results.
     */
    public List<ProjectType> getCertificateProjectList(char[] pass) {
        Map<String, Pair<String, String>> idsFromCertificate = getProjectIdsFromCertificate();
        if (archiveStateService.getArchiveStatus() != null) {
            List<ProjectType> one = new LinkedList<>();
            ProjectType project = new ProjectType();

            project.setEnabled(true);
            project.setProjectId(archiveStateService.getProjectId());
            project.setProjectName(archiveStateService.getProjectName());
            // The exact-project pass runs first. The "*" pass that follows overwrites it, so when
            // both match the running product, the enterprise certificate wins.
            idsFromCertificate.forEach((k, v) -> {
                if (v.getFirst().equals(project.getProjectId()) &&
                        RuntimeProduct.getProduct().getDisplayName().equals(v.getSecond())) {
                    project.setCertId(k);
                    project.setProductName(v.getSecond());
                }
            });

            idsFromCertificate.forEach((k, v) -> {
                if (v.getFirst().equals("*") &&
                        RuntimeProduct.getProduct().getDisplayName().equals(v.getSecond())) {
                    project.setCertId(k);
                    project.setProductName(v.getSecond());
                }
            });

            one.add(project);

            // If no certificate matched, the product name is null. getCertificateDetails then
            // finds no match and leaves the dates null, hence the null checks below.
            CertificateDetailsDto details = getCertificateDetails(project.getProjectId(), project.getProductName());
            if (details != null) {
                if (details.getFromDate() != null) {
                    project.setFromDate(details.getFromDate().getYear() == 1900 ? null : details.getFromDate());
                }
                if (details.getToDate() != null) {
                    project.setToDate(details.getToDate().getYear() == 2099 ? null : details.getToDate());
                }
                project.setContentType(details.getContentType());
            }

            return one;
        } else {
            ResponseEntity<ProjectResultsType> projectResponse = getProjects(pass);
            if (projectResponse != null && projectResponse.getBody() != null && projectResponse.getBody().getSearchResults() != null) {
                List<ProjectType> projects = filterHiddenProjects(projectResponse.getBody().getSearchResults().getProject());

                List<ProjectType> duplicateProjects = new ArrayList<>();
                // Every active project starts disabled. The first certificate naming it, in
                // HashMap iteration order, fills the project itself. Later certificates for the
                // same project add copies. For example, a project named by certificates 7 and 9
                // becomes two entries, one per certificate id and product.
                projects.forEach(p -> {
                    p.setEnabled(false); // start of with assuming that all projects do not have certificates
                    idsFromCertificate.forEach((k, v) -> {
                        if (v.getFirst().equals(p.getProjectId())) {
                            if (p.isEnabled()) { // this is a dup project i.e. another certificate references this project with a different product
                                ProjectType newProj = new ProjectType();
                                newProj.setCertId(k);
                                newProj.setEnabled(true); // found certificate
                                newProj.setProductName(v.getSecond());
                                newProj.setProjectId(p.getProjectId());
                                newProj.setProjectName(p.getProjectName());
                                duplicateProjects.add(newProj);
                            } else {
                                p.setCertId(k);
                                p.setProductName(v.getSecond());
                                p.setEnabled(true); // found certificate
                            }
                        }
                    });
                });

                // Copies go after the originals. The list is then cleared so it can collect the
                // enterprise pass's additions.
                projects.addAll(duplicateProjects); // add dupes to project list
                duplicateProjects.clear();
                // enterprise certificate can make this difficult..
                idsFromCertificate.forEach((k, v) -> {
                    // For an enterprise entry, a project that already carries a different product,
                    // or one collected in this pass, gets a copy for the enterprise product. A
                    // project still without a certificate is claimed directly and also recorded.
                    // The contains checks use ProjectType's equals.
                    if (v.getFirst().equals("*")) { // this is enterprise certificate
                        projects.forEach(p -> {
                            if (duplicateProjects.contains(p) || (p.isEnabled() && !v.getSecond().equals(p.getProductName()))) {
                                ProjectType newProj = new ProjectType();
                                newProj.setCertId(k);
                                newProj.setEnabled(true); // found certificate
                                newProj.setProductName(v.getSecond());
                                newProj.setProjectId(p.getProjectId());
                                newProj.setProjectName(p.getProjectName());
                                if (!duplicateProjects.contains(newProj)) {
                                    duplicateProjects.add(newProj);
                                }
                            }
                            if (!p.isEnabled()) { // this is a normal project not present in certificate
                                p.setCertId(k);
                                p.setProductName(v.getSecond());
                                p.setEnabled(true); // found certificate
                                duplicateProjects.add(p);
                            }
                        });
                    }
                });
                // Removes collected entries equal to ones already in projects, including the
                // directly claimed projects themselves, so only new copies get appended.
                duplicateProjects.removeAll(projects);
                projects.addAll(duplicateProjects); // add dupes to project list

                // determine if enterprise certificate
                boolean isEnterpriseCertificate = false;
                // Any "*" entry makes the certificate set enterprise.
                for (Map.Entry<String, Pair<String, String>> entry : idsFromCertificate.entrySet()) {
                    if (entry.getValue().getFirst().equals("*")) { // this is enterprise certificate
                        isEnterpriseCertificate = true;
                    }
                }
                if (!isEnterpriseCertificate) {
                    // Without an enterprise certificate, projects no certificate names are
                    // dropped. With one, every active project has already been claimed.
                    projects.removeIf(p -> p.getCertId() == null); // remove if no certificate found
                }

                // Each entry calls getCertificateDetails, which fetches and parses the stored
                // details again per project.
                for (ProjectType projectType : projects) {
                    CertificateDetailsDto details = getCertificateDetails(projectType.getProjectId(), projectType.getProductName());
                    if (details != null) {
                        projectType.setFromDate(details.getFromDate() == null || details.getFromDate().getYear() == 1900 ? null : details.getFromDate());
                        projectType.setToDate(details.getToDate() == null || details.getToDate().getYear() == 2099 ? null : details.getToDate());
                        projectType.setContentType(details.getContentType());
                    }
                }

                return projects;
            }
        }
        return null;
    }

    /**
     * Removes inactive projects from project list
     * @param projects - project list
     * @return only the projects whose active field is "true"
     */
    private List<ProjectType> filterHiddenProjects(List<ProjectType> projects) {
        // "true".equals tolerates a null active flag. Null or empty input yields an empty list
        // rather than null.
        List<ProjectType> filteredProjects = new ArrayList<>();
        if (projects != null && projects.size() > 0) {
            for (ProjectType projectType : projects) {
                if ("true".equals(projectType.getActive())) {
                    filteredProjects.add(projectType);
                }
            }
        }
        return filteredProjects;
    }

    /**
     * The result of getCertificate is ignored here. A projectId is allowed when any certificate
     * names it exactly (case-sensitive) or is an enterprise certificate. Expired certificates
     * carry "EXPIRED" as their project, so they allow only that literal id.
     */
    public boolean isProjectIdAllowed(final String projectId) {
        if (enableOauth.equals("true")) {
            oAuthService.getCertificate();
        }

        Map<String, Pair<String, String>> projectIdsFromCertificate = getProjectIdsFromCertificate();
        for (Map.Entry<String, Pair<String, String>> entry : projectIdsFromCertificate.entrySet()) {
            if (entry.getValue().getFirst().equals(projectId) || entry.getValue().getFirst().equals("*")) {
                return true;
            }
        }
        return false;
    }

    public String getProjectName(String projectId, char[] pass) {
        // Builds the full project list on every call, which can reach /api/projects with its
        // retries. Matching is case-insensitive, unlike isProjectIdAllowed. Returns "" when the
        // list is null or no project matches.
        List <ProjectType> projectList = getCertificateProjectList(pass);
        if (projectList == null) {
            return "";
        }
        for (ProjectType projectType : projectList) {
            if (projectType.getProjectId().equalsIgnoreCase(projectId)) {
                return projectType.getProjectName();
            }
        }
        return "";
    }

    /**
     * Always looks up the "Scheduled Archive" product. ChronoUnit.DAYS truncates partial days: an
     * expiry 31 days and 5 hours away gives 31, which notifies, while 40 days does not. An expiry
     * already past gives a negative count and also notifies.
     */
    public CheckCertificateExpiryResponse getCertificateExpiryDetails(String projectId) {
        String certificateExpiryDate = "";
        CertificateDetailsDto certDetails = null;
        CheckCertificateExpiryResponse checkCertificateExpiryResponse = new CheckCertificateExpiryResponse();
        try {
            // Any exception, such as a malformed date, is logged and leaves certDetails null. The
            // response then keeps only its defaults.
            certDetails = getCertificateDetails(projectId, "Scheduled Archive");
        } catch (Exception exp) {
            LOGGER.error("Exception while fetching cert details ", exp);
        }
        if (certDetails != null) {
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            if (certDetails.getExpiryDate() != null) {
                certificateExpiryDate = certDetails.getExpiryDate().format(dateFormatter);
                long difference = ChronoUnit.DAYS.between(LocalDateTime.now(), certDetails.getExpiryDate());
                checkCertificateExpiryResponse.setDaysTillExpiry(difference);
                if (difference <= 31) {
                    checkCertificateExpiryResponse.setNotifyCertificateExpiry(true);
                } else {
                    checkCertificateExpiryResponse.setNotifyCertificateExpiry(false);
                }
            }
            if (certDetails.getValidationResult() == 0 ||
                    certDetails.getExpiryDate() == null) {
                checkCertificateExpiryResponse.setValidCertificate(false);
            } else {
                checkCertificateExpiryResponse.setValidCertificate(true);
            }
            checkCertificateExpiryResponse.setCertificateExpiryDate(certificateExpiryDate);
        }
        return checkCertificateExpiryResponse;
    }
}
