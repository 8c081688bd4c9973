/*
 * Validates Soldenor instance addresses and API URLs against an allow-list of https origins.
 * validateAndNormalize accepts only a bare origin and returns it in canonical form, while
 * validateSoldenorApiUrl lets a path and query through and checks only the origin part. Both
 * compare against a set rebuilt on each call from the configured or default entries, which pass
 * through the same parsing and normalization as the input.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SoldenorInstanceUrlValidator {

    /**
     * These are bare host names, and createUri turns each one into an https origin with the
     * default port.
     */
    private static final String DEFAULT_ALLOWED_INSTANCES =
        "site1.vendor.example,site2.vendor.example,site3.vendor.example,site4.vendor.example,site5.vendor.example,"
            + "site6.vendor.example,site7.vendor.example,site8.vendor.example,site9.vendor.example,site10.vendor.example,site11.vendor.example,"
            + "site12.vendor.example,site13.vendor.example,site14.vendor.example,site15.vendor.example,site16.vendor.example,site17.vendor.example,"
            + "site18.vendor.example,site19.vendor.example,site20.vendor.example,"
            + "site21.vendor.example,site22.vendor.example,site23.vendor.example,"
            + "site24.vendor.example,site25.vendor.example,site26.vendor.example";

    /**
     * When blank, the default list above is used in full; a non-blank value replaces it entirely.
     */
    @Value("${soldenor.allowed.instances:}")
    private String configuredAllowedInstances;

    public String validateAndNormalize(String instanceUrl) {
        URI instanceUri = createUri(instanceUrl, "Soldenor instance URL is required");
        rejectUserInfo(instanceUri, "Soldenor instance URL");
        rejectOriginPath(instanceUri);
        rejectQueryOrFragment(instanceUri, "Soldenor instance URL");

        String normalizedOrigin = normalizeOrigin(instanceUri);
        assertAllowedOrigin(normalizedOrigin, instanceUri);
        return normalizedOrigin;
    }

    public void validateSoldenorApiUrl(String apiUrl) {
        URI apiUri = createUri(apiUrl, "Soldenor API URL is required");
        rejectUserInfo(apiUri, "Soldenor API URL");
        if (apiUri.getRawFragment() != null) {
            throw new IllegalArgumentException("Soldenor API URL must not contain a fragment");
        }
        assertAllowedOrigin(normalizeOrigin(apiUri), apiUri);
    }

    public List<String> getAllowedInstanceOrigins() {
        return Collections.unmodifiableList(new ArrayList<>(getAllowedOriginSet()));
    }

    private URI createUri(String urlOrHost, String requiredMessage) {
        if (urlOrHost == null || urlOrHost.trim().isEmpty()) {
            throw new IllegalArgumentException(requiredMessage);
        }

        String candidate = urlOrHost.trim();

        // Text without "://" is treated as a bare host, so https is assumed; any other explicit
        // scheme survives here and is refused by normalizeOrigin.
        if (!candidate.contains("://")) {
            candidate = "https://" + candidate;
        }

        try {
            return URI.create(candidate);
        } catch (IllegalArgumentException e) {
            // Errors from createUri and normalizeOrigin always name the instance URL, even when
            // validateSoldenorApiUrl is the caller.
            throw new IllegalArgumentException("Invalid Soldenor instance URL", e);
        }
    }

    private String normalizeOrigin(URI uri) {
        String host = uri.getHost();

        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || host.trim().isEmpty()) {
            throw new IllegalArgumentException("Soldenor instance URL must use https");
        }

        StringBuilder origin = new StringBuilder("https://").append(host.toLowerCase(Locale.ROOT));
        // Ports -1 and 443 both yield no suffix, so an explicit :443 matches an entry written
        // without a port.
        if (uri.getPort() != -1 && uri.getPort() != 443) {
            origin.append(':').append(uri.getPort());
        }

        return origin.toString();
    }

    private void rejectUserInfo(URI uri, String urlType) {
        if (uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException(urlType + " must not contain user information");
        }
    }

    private void rejectOriginPath(URI uri) {
        String path = uri.getRawPath();
        // The message names the instance URL even for configured entries, since this method takes
        // no label.
        if (path != null && !path.isEmpty() && !"/".equals(path)) {
            throw new IllegalArgumentException("Soldenor instance URL must not contain a path");
        }
    }

    private void rejectQueryOrFragment(URI uri, String urlType) {
        if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException(urlType + " must not contain query parameters or fragments");
        }
    }

    private void assertAllowedOrigin(String normalizedOrigin, URI originalUri) {
        if (!getAllowedOriginSet().contains(normalizedOrigin)) {
            // The lookup is an exact string match on the normalized origin, so subdomains and
            // other ports are refused.
            String host = originalUri.getHost();
            throw new IllegalArgumentException("Unsupported Soldenor instance: " + (host == null ? "unknown" : host));
        }
    }

    private Set<String> getAllowedOriginSet() {
        String allowedInstances = configuredAllowedInstances == null || configuredAllowedInstances.trim().isEmpty()
            ? DEFAULT_ALLOWED_INSTANCES
            : configuredAllowedInstances;

        Set<String> allowedOrigins = new LinkedHashSet<>();
        // One malformed configured entry throws here and so fails every validation and every
        // getAllowedInstanceOrigins call. Blank items are skipped, and normalized duplicates are
        // kept once, in first-seen order.
        for (String allowedInstance : allowedInstances.split(",")) {
            String value = allowedInstance.trim();
            if (!value.isEmpty()) {
                allowedOrigins.add(validateAllowedOrigin(value));
            }
        }

        return allowedOrigins;
    }

    private String validateAllowedOrigin(String allowedInstance) {
        URI allowedUri = createUri(allowedInstance, "Configured Soldenor instance URL is required");
        rejectUserInfo(allowedUri, "Configured Soldenor instance URL");
        rejectOriginPath(allowedUri);
        rejectQueryOrFragment(allowedUri, "Configured Soldenor instance URL");
        return normalizeOrigin(allowedUri);
    }
}
