/*
 * Unchecked wrapper that carries any exception as its cause.
 */
package com.soldenor.lcpa.archive.exception;

public class DownloadClientException extends RuntimeException {

    private static final long serialVersionUID = -8648826088365502173L;

    public DownloadClientException(Exception e) {
        super(e);
    }

}
