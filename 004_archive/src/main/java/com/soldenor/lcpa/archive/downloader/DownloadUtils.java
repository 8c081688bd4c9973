/*
 * Pauses between retry attempts with a delay that grows linearly with the retry number, and
 * reports any interrupt.
 */
package com.soldenor.lcpa.archive.downloader;

import org.slf4j.Logger;

public class DownloadUtils {

    private static final long THREAD_SLEEP_LENGTH = 1000;

    private DownloadUtils() {
    }

    public static void waitBeforeRetry(MessageProvider messageProvider, int currentDownloadRetry, Logger logger) {
        // For example, a delay of 60 gives 60 s at retry 0 and 180 s at retry 2.
        waitBeforeRetry(messageProvider, logger, DownloadParams.getRetryDelay() * (1 + currentDownloadRetry));
    }

    public static void waitBeforeRetry(MessageProvider messageProvider, Logger logger, int retryDelay) {
        try {
            Thread.sleep(retryDelay * THREAD_SLEEP_LENGTH);
        } catch (InterruptedException e1) {
            if (messageProvider != null) {
                messageProvider.getDownloadMessages().add("unable to wait for next retry, message: " + e1.getMessage());
            } else {
                logger.warn("unable to thread sleep", e1);
            }
            // Restores the interrupt flag, which InterruptedException cleared, so callers can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }

}
