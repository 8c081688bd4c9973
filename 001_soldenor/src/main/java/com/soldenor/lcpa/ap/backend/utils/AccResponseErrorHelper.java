/*
 * Handles HTTP client errors without throwing: any 4xx or 5xx status counts as an error, and
 * handling only appends the message mapped to that status to the log builder supplied by the
 * caller.
 */
package com.soldenor.lcpa.ap.backend.utils;

import java.io.IOException;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;

public class AccResponseErrorHelper implements ResponseErrorHandler{

    StringBuilder log;
    Map<HttpStatus,String> messageMap;

    public AccResponseErrorHelper(Map<HttpStatus,String> messageMap, StringBuilder log) {
        this.log = log;
        this.messageMap = messageMap;
    }

    @Override
    public boolean hasError(ClientHttpResponse httpResponse) throws IOException {
        return (httpResponse.getStatusCode().series() == HttpStatus.Series.CLIENT_ERROR
                || httpResponse.getStatusCode().series() == HttpStatus.Series.SERVER_ERROR);
    }

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        // The contains check keeps each message at most once: two 404 responses add the 404
        // message a single time.
        if(!log.toString().contains(messageMap.get(response.getStatusCode()))){
            log.append(messageMap.get(response.getStatusCode()));
        }

    }
}
