package com.soldenor.lcpa.ap.backend.service.sa;

import java.net.IDN;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Allow-list check for SMTP hosts. Names are compared in ASCII, lower-case form without trailing
 * dots; for example, "Mail.Example." becomes "mail.example".
 */
@Component
public class SmtpDestinationPolicy {

    private final Set<String> allowedHosts;

    public SmtpDestinationPolicy(@Value("${smtp.allowed-hosts:}") String configuredHosts) {
        // Entries that fail IDN conversion normalise to "" and stay in the list, where no host
        // matches them, so a list made only of such entries permits no host.
        allowedHosts = Arrays.stream(configuredHosts.split(","))
            .map(String::trim)
            .filter(host -> !host.isEmpty())
            .map(SmtpDestinationPolicy::normalise)
            .collect(Collectors.toUnmodifiableSet());
    }

    public String requireAllowed(String host, Integer port) {
        String normalisedHost = normalise(host);

        // Hosts that cannot be converted, and ports outside 1 to 65535, are rejected even when no
        // allow-list is configured.
        if (normalisedHost.isEmpty() || port == null || port < 1 || port > 65535) {
            throw new IllegalArgumentException("SMTP destination is not permitted");
        }

        // an empty host list leaves every destination permitted
        if (!allowedHosts.isEmpty() && !allowedHosts.contains(normalisedHost)) {
            throw new IllegalArgumentException("SMTP destination is not permitted");
        }

        return normalisedHost;
    }

    private static String normalise(String host) {
        String value = host == null ? "" : host.trim();

        while (value.endsWith(".")) {
            value = value.substring(0, value.length() - 1);
        }

        try {
            return IDN.toASCII(value, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException ex) {
            // Mapping a conversion failure to "" makes requireAllowed reject the host.
            return "";
        }
    }

}
