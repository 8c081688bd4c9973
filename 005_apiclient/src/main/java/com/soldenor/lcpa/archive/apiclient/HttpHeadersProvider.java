/*
 * Supplies the header sets DocumentService sends and checks failed calls, returning the flag
 * stored in ApiException.
 */
package com.soldenor.lcpa.archive.apiclient;

import org.springframework.http.HttpHeaders;

public interface HttpHeadersProvider {
    HttpHeaders getHttpHeadersV1();

    HttpHeaders getHttpHeadersV2();

    HttpHeaders getHttpHeadersV3();

    boolean checkExclusionAndReAuth(Exception e, String url) throws UserActionRequiredException;

}
