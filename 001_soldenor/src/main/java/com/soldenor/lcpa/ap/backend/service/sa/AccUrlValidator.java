/*
 * Checks a caller-supplied ACC address and reduces it to a bare https origin that must appear in
 * an allow-list. validateAndNormalize runs the input through createUri, the three reject checks
 * and normalizeOrigin. It then looks the result up in a set that getAllowedOriginSet rebuilds on
 * every call, sending each configured or default entry through the same steps so both sides share
 * one canonical form. Every failure surfaces as IllegalArgumentException.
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
public class AccUrlValidator {

    private static final String DEFAULT_ALLOWED_ACC_ORIGINS =
        "https://tools-test1.cloud.example,"
            + "https://tools-test2.cloud.example,"
            + "https://tools-test3.cloud.example,"
            + "https://tools-test4.cloud.example,"
            + "https://tools-test5.cloud.example,"
            + "https://tools.preprod.vendor.example,"
            + "https://tools.vendor.example";

    /**
     * A non-blank value replaces the built-in list entirely rather than adding to it.
     */
    @Value("${acc.allowed.origins:}")
    private String configuredAllowedAccOrigins;

    public String validateAndNormalize(String accUrl) {
        URI accUri = createUri(accUrl, "ACC URL is required");
        rejectUserInfo(accUri, "ACC URL");
        rejectOriginPath(accUri, "ACC URL");
        rejectQueryOrFragment(accUri, "ACC URL");

        String normalizedOrigin = normalizeOrigin(accUri, "ACC URL");
        assertAllowedOrigin(normalizedOrigin, accUri);
        return normalizedOrigin;
    }

    public List<String> getAllowedAccOrigins() {
        return Collections.unmodifiableList(new ArrayList<>(getAllowedOriginSet()));
    }

    private URI createUri(String urlOrHost, String requiredMessage) {
        if (urlOrHost == null || urlOrHost.trim().isEmpty()) {
            throw new IllegalArgumentException(requiredMessage);
        }

        String candidate = urlOrHost.trim();

        if (!candidate.contains("://")) {
            candidate = "https://" + candidate;
        }

        try {
            return URI.create(candidate);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid ACC URL", e);
        }
    }

    private String normalizeOrigin(URI uri, String urlType) {
        String host = uri.getHost();

        // java.net.URI leaves getHost null when the authority is not a valid server name, which
        // also ends in this error.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || host.trim().isEmpty()) {
            throw new IllegalArgumentException(urlType + " must use https");
        }

        StringBuilder origin = new StringBuilder("https://").append(host.toLowerCase(Locale.ROOT));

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

    private void rejectOriginPath(URI uri, String urlType) {
        String path = uri.getRawPath();

        if (path != null && !path.isEmpty() && !"/".equals(path)) {
            throw new IllegalArgumentException(urlType + " must not contain a path");
        }
    }

    private void rejectQueryOrFragment(URI uri, String urlType) {
        if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException(urlType + " must not contain query parameters or fragments");
        }
    }

    private void assertAllowedOrigin(String normalizedOrigin, URI originalUri) {
        // The match is exact on the normalized string, so a subdomain or another port of an
        // allowed host is refused.
        if (!getAllowedOriginSet().contains(normalizedOrigin)) {
            String host = originalUri.getHost();
            throw new IllegalArgumentException("Unsupported ACC host: " + (host == null ? "unknown" : host));
        }
    }

    private Set<String> getAllowedOriginSet() {
        String allowedOrigins = configuredAllowedAccOrigins == null || configuredAllowedAccOrigins.trim().isEmpty()
            ? DEFAULT_ALLOWED_ACC_ORIGINS
            : configuredAllowedAccOrigins;

        Set<String> normalizedOrigins = new LinkedHashSet<>();
        // One malformed entry throws here and fails every validation and getAllowedAccOrigins
        // call. Blank items such as a trailing comma are skipped, and entries that normalize alike
        // are kept once, in first-seen order.
        for (String allowedOrigin : allowedOrigins.split(",")) {
            String value = allowedOrigin.trim();
            if (!value.isEmpty()) {
                normalizedOrigins.add(validateAllowedOrigin(value));
            }
        }

        return normalizedOrigins;
    }

    private String validateAllowedOrigin(String allowedOrigin) {
        URI allowedUri = createUri(allowedOrigin, "Configured ACC URL is required");
        rejectUserInfo(allowedUri, "Configured ACC URL");
        rejectOriginPath(allowedUri, "Configured ACC URL");
        rejectQueryOrFragment(allowedUri, "Configured ACC URL");
        return normalizeOrigin(allowedUri, "Configured ACC URL");
    }
}
