/*
 * Checks an endpoint string and returns it normalized, or throws IllegalArgumentException. The
 * public method trims and parses the URL. It rejects any URL that is not HTTPS, has no host, or
 * carries user info, a query or a fragment. It then requires the host, lower-cased, to equal one
 * of a fixed set of domains or be a subdomain of one.
 */
package com.soldenor.lcpa.archive.apiclient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class TrustedEndpointValidator {

    private TrustedEndpointValidator() {
    }

    public static String requireTrustedEndpoint(String endpoint) {
        if (endpoint == null || endpoint.isBlank()) {
            throw new IllegalArgumentException("A trusted HTTPS endpoint is required");
        }

        try {
            // Trimming first means surrounding whitespace does not cause a syntax error.
            URI uri = new URI(endpoint.trim());
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || host == null
                    || uri.getUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || !isTrustedHost(host)) {
                throw new IllegalArgumentException("Endpoint is not an approved Soldenor or Oracle Lobby host");
            }

            return stripTrailingSlash(uri.toString());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Endpoint is not a valid HTTPS URL", e);
        }
    }

    private static boolean isTrustedHost(String host) {
        // Locale.ROOT keeps lower-casing independent of the default locale, so "App.Soldenor.COM"
        // still matches "soldenor.com".
        String normalizedHost = host.toLowerCase(Locale.ROOT);
        return isHostOrSubdomain(normalizedHost, "soldenor.com")
                || isHostOrSubdomain(normalizedHost, "soldenor.co.uk")
                || isHostOrSubdomain(normalizedHost, "aconexasia.com")
                || isHostOrSubdomain(normalizedHost, "oraclecloud.com")
                || isHostOrSubdomain(normalizedHost, "oraclecorp.com");
    }

    private static boolean isHostOrSubdomain(String host, String trustedDomain) {
        // The leading dot keeps "myaconex.com" from matching "soldenor.com".
        return host.equals(trustedDomain) || host.endsWith("." + trustedDomain);
    }

    private static String stripTrailingSlash(String endpoint) {
        return endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
    }
}
