/*
 * Collects the options for a certificate request: alternative names, IP SANs, URL and other SANs,
 * certificate and private key formats, a TTL, and whether to leave the common name out of the
 * SANs. The public constructor seeds the alternative names with the local host name and the IP
 * SANs with the local address, but only when each one resolves. The list and CSV setters for those
 * two lists add entries to the seeded lists, while the URL and other SAN setters replace their
 * lists outright.
 */
package com.soldenor.secretsmanagement.model;

import com.google.common.base.Splitter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateRequestOptions {
    /**
     * These two lists are final and seeded at construction; their setters only append, and the
     * getters return the live lists.
     */
    private final List<String> altNames = new ArrayList<>();
    private final List<String> ipSans = new ArrayList<>();
    /**
     * Unlike altNames and ipSans, these two lists are replaced as a whole by their setters.
     */
    private List<String> urlSans = new ArrayList<>();
    private List<String> otherSans = new ArrayList<>();
    private String format;
    private String privateKeyFormat;
    private boolean excludeCnFromSans;
    /**
     * Stays 0 until setTtl is called.
     */
    private int ttl;
    private String altNamesCSV;
    private String ipSansCSV;

    private static final Logger LOG = LoggerFactory.getLogger(CertificateRequestOptions.class);

    /**
     * Returns null instead of throwing when the local host cannot be resolved and logs a warning;
     * each call resolves the host again.
     */
    private static final Supplier<String> HOST_NAME_SUPPLIER = () -> {
        String hostName = null;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (final UnknownHostException e) {
            LOG.warn("Could not derive the current hostname", e);
        }
        return hostName;
    };

    private static final Supplier<String> HOST_IP_SUPPLIER = () -> {
        String hostIPAddress = null;
        try {
            hostIPAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (final UnknownHostException e) {
            LOG.warn("Could not derive the current host ip address", e);
        }
        return hostIPAddress;
    };

    public CertificateRequestOptions() {
        // Each supplier runs twice here, once for the null check and once to get the value that is
        // added.
        if (HOST_NAME_SUPPLIER.get() != null) {
            altNames.add(HOST_NAME_SUPPLIER.get());
        } else {
            LOG.warn("Hostname not available, not requesting certificate with hostname");
        }

        if (HOST_IP_SUPPLIER.get() != null) {
            ipSans.add(HOST_IP_SUPPLIER.get());
        } else {
            LOG.warn(
                    "Host ip address not available, not requesting certificate with host ip address"
            );
        }
    }

    /**
     * Package-private; adds the supplied values without a null check, so a null host name or
     * address is stored as a null list entry.
     */
    CertificateRequestOptions(final Supplier<String> hostName, final Supplier<String> hostAddress) {
        altNames.add(hostName.get());
        ipSans.add(hostAddress.get());
    }

    public List<String> getAltNames() {
        return altNames;
    }

    /**
     * Appends instead of replacing: with host name h seeded, setAltNames([a, b]) leaves [h, a, b],
     * and a second identical call adds a and b again.
     */
    public void setAltNames(List<String> altNames) {
        this.altNames.addAll(altNames);
    }

    public List<String> getIpSans() {
        return ipSans;
    }

    public void setIpSans(List<String> ipSans) {
        this.ipSans.addAll(ipSans);
    }

    public List<String> getUrlSans() {
        return urlSans;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list are visible
     * through the getter.
     */
    public void setUrlSans(List<String> urlSans) {
        this.urlSans = urlSans;
    }

    public List<String> getOtherSans() {
        return otherSans;
    }

    public void setOtherSans(List<String> otherSans) {
        this.otherSans = otherSans;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getPrivateKeyFormat() {
        return privateKeyFormat;
    }

    public void setPrivateKeyFormat(String privateKeyFormat) {
        this.privateKeyFormat = privateKeyFormat;
    }

    public boolean isExcludeCnFromSans() {
        return excludeCnFromSans;
    }

    public void setExcludeCnFromSans(boolean excludeCnFromSans) {
        this.excludeCnFromSans = excludeCnFromSans;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public String getAltNamesCSV() {
        return altNamesCSV;
    }

    /**
     * Keeps the raw string for the getter and also appends the parsed entries to altNames. A null
     * argument reaches Guava's splitter, which rejects it with a NullPointerException.
     */
    public void setAltNamesCSV(String altNamesCSV) {
        this.altNamesCSV = altNamesCSV;
        altNames.addAll(getListFromCSV(altNamesCSV));
    }

    public String getIpSansCSV() {
        return ipSansCSV;
    }

    public void setIpSansCSV(String ipSansCSV) {
        this.ipSansCSV = ipSansCSV;
        ipSans.addAll(getListFromCSV(ipSansCSV));
    }

    /**
     * Splits on commas, trims each piece and drops empty ones, so " a, ,b ,," gives [a, b] and an
     * empty string gives an empty list. The result is wrapped in a new ArrayList because Guava's
     * splitToList returns an unmodifiable list.
     */
    List<String> getListFromCSV(final String csvString) {
        return new ArrayList<>(
                Splitter.on(",")
                        .trimResults()
                        .omitEmptyStrings()
                        .splitToList(csvString)
        );
    }
}
