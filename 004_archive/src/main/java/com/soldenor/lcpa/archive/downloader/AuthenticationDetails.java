package com.soldenor.lcpa.archive.downloader;

/**
 * Credentials for one set of API calls: a bearer token, or user name and password for basic auth.
 * The password is taken as a String and handed out as a char array.
 */
public class AuthenticationDetails {

    private final String username;
    private final char[] p;
    private final String token;

    public AuthenticationDetails(String username, String password) {
        this(username, password, null);
    }

    public AuthenticationDetails(String username, String password, String token) {
        this.username = username;
        this.p = password == null ? null : password.toCharArray();
        this.token = token;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The password, or null when none was given.
     */
    public char[] getP() {
        return p;
    }

    public String getToken() {
        return token;
    }
}
