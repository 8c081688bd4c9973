/*
 * Holds one AuthenticationDetails object given at construction and returns it unchanged.
 */
package com.soldenor.lcpa.archive.downloader;

public class AuthenticationManager {

    private AuthenticationDetails authenticationDetails;

    public AuthenticationManager(AuthenticationDetails authenticationDetails) {
        this.authenticationDetails = authenticationDetails;
    }

    public AuthenticationDetails getAuthenticationDetails() {
        return authenticationDetails;
    }
}
