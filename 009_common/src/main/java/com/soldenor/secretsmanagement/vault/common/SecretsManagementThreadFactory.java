/*
 * Builds thread factories that wrap the JDK default factory, marking each thread as a daemon so it
 * does not keep the JVM alive, and optionally renaming it.
 */
package com.soldenor.secretsmanagement.vault.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Supplier;

public final class SecretsManagementThreadFactory {

    private SecretsManagementThreadFactory() {
    }

    public static ThreadFactory create() {
        // A supplier that always returns null keeps the default thread names.
        return create(() -> null);
    }

    public static ThreadFactory create(Supplier<String> threadNameSupplier) {
        return r -> {
            Thread thread = Executors.defaultThreadFactory().newThread(r);
            thread.setDaemon(true);
            // The supplier is queried once per new thread, so it can give each thread its own
            // name; a null or blank result keeps the default name.
            String threadName = threadNameSupplier.get();
            if (threadName != null && !threadName.isBlank()) {
                thread.setName(threadName);
            }
            return thread;
        };
    }
}
