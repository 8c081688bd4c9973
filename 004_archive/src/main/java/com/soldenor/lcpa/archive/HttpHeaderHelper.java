package com.soldenor.lcpa.archive;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;

public class HttpHeaderHelper {
    private HttpHeaderHelper() {
    }

    /**
     * @param user - login
     * @param pass - password
     * @return HttpHeaders for request
     */
    public static HttpHeaders getHeaderWithBasicAuth(String user, String pass) {
        final char[] password = StringUtils.isBlank(pass) ? new char[0] : pass.toCharArray();
        try {
            return buildHeaderWithBasicAuth(user, password);
        } finally {
            Arrays.fill(password, '\u0000');
        }
    }

    /**
     * @param user - login
     * @param pass - password
     * @return HttpHeaders for request
     */
    public static HttpHeaders getHeaderWithBasicAuth(String user, char[] pass) {
        final char[] password = pass == null ? new char[0] : Arrays.copyOf(pass, pass.length);
        try {
            return buildHeaderWithBasicAuth(user, password);
        } finally {
            Arrays.fill(password, '\u0000');
        }
    }

    public static String buildBasicAuthorizationValue(String user, char[] password) {
        final String credentials = user + ":" + new String(password);
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    private static HttpHeaders buildHeaderWithBasicAuth(String user, char[] password) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, buildBasicAuthorizationValue(user, password));
        return headers;
    }

}
