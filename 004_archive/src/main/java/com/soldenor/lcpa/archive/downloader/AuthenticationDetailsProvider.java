/*
 * Supplies credentials and handles re-authentication requests after auth failures.
 */
package com.soldenor.lcpa.archive.downloader;

public interface AuthenticationDetailsProvider {

    AuthenticationDetails getAuthenticationDetails();

    boolean reportAuthenticationProblem();
}
