/*
 * Logs any throwable that ends a thread as an error, with the thread's name.
 */
package com.soldenor.lcpa.ap.backend.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs uncaught exceptions in threads.
 */
public class Log4jUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(Log4jUncaughtExceptionHandler.class);

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The throwable, passed after the filled placeholder, is logged with its stack trace.
        LOGGER.error("Uncaught exception in thread: {}", t.getName(), e);
    }
}
