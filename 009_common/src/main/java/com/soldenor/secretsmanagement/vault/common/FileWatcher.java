/*
 * Watches one file for creation or modification and calls a single registered listener each time.
 * A WatchService watches directories, so the constructor registers the file's parent directory,
 * and the background task filters events by file name. start runs that task on a single-thread
 * executor, where it blocks in pollChangeEvents until events arrive; stop closes the service and
 * interrupts the thread. Register the listener before start, because events that arrive without
 * one are only logged.
 */
package com.soldenor.secretsmanagement.vault.common;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initialise this with a file path, and call start method,
 * when file is updated, {@link ExternalFileUpdatedListener} will be notified with update event
 *
 */
public class FileWatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileWatcher.class);
    /**
     * Holds a single listener, and registering again replaces it. It is not final because it is
     * set after construction.
     */
    private ExternalFileUpdatedListener externalFileUpdatedListener;
    private final Path watchedFilePath;
    private final WatchService watchService;
    private final ExecutorService executorService;

    public FileWatcher(final String watchedFilePath) throws IOException {
        this.watchedFilePath = Paths.get(watchedFilePath);
        LOGGER.info("Initializing fileWatcher to watch file: {}", watchedFilePath);
        final Path watchDirectory = this.watchedFilePath.getParent();
        // getParent returns null for a bare name such as "token", so the path must contain at
        // least one directory.
        if (watchDirectory == null) {
            throw new RuntimeException("watched directory doesn't exist");
        }
        this.watchService = FileSystems.getDefault().newWatchService();
        try {
            watchDirectory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (IOException e) {
            // Closing before rethrowing keeps the just-opened watch service from staying open when
            // registration fails.
            closeWatchServiceQuietly();
            throw e;
        }
        this.executorService = Executors.newSingleThreadExecutor(SecretsManagementThreadFactory.create());
    }

    public void registerExternalFileUpdatedListener(final ExternalFileUpdatedListener externalTokenUpdatedListener) {
        this.externalFileUpdatedListener = externalTokenUpdatedListener;
    }

    public void start() {
        LOGGER.info("Starting to watch the file path: {}, current thread: {}",
                watchedFilePath, Thread.currentThread().getName());
        // Only the file name is passed, because watch events report names relative to the
        // registered directory.
        this.executorService.submit(new FileWatcherTask(watchedFilePath.getFileName()));
    }

    /**
     * Closing first makes a blocked take() throw ClosedWatchServiceException. shutdownNow then
     * interrupts the thread, and that interrupt is what ends the loop in run().
     */
    public void stop() {
        closeWatchServiceQuietly();
        shutdownExecutorService();
    }

    private final class FileWatcherTask implements Runnable {

        private final Path fileName;

        private FileWatcherTask(final Path fileName) {
            this.fileName = fileName;
        }

        @Override
        public void run() {
            LOGGER.info("Watching for modification events for path: {}", fileName);
            // The loop ends only on interruption. A closed watch service is caught below and does
            // not end it by itself.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    pollChangeEvents(this.fileName);
                } catch (InterruptedException e) {
                    LOGGER.error("pollChangeEvents interrupted");
                    // Restoring the interrupt flag lets the while condition see it and exit.
                    Thread.currentThread().interrupt();
                } catch (ClosedWatchServiceException e) {
                    LOGGER.info("Watch service closed");
                    // Once we shutdown, and close the service, we will try to take event from closed service,
                    // would expect ClosedWatchServiceException
                } catch (Exception ex) {
                    // Any other failure is logged and polling continues, so one bad event does not
                    // stop the watching.
                    LOGGER.error("Fail to poll change events from watched file", ex);
                }
            }
            LOGGER.info("Current thread was interrupted");
        }

    }

    /**
     * Blocks until the directory key is signalled, then handles only events for the watched name.
     * For /data/token, an event for "token" matches and one for "other.txt" is skipped.
     */
    protected void pollChangeEvents(final Path fileName) throws InterruptedException {
        final WatchKey watchKey = this.watchService.take();
        final Stream<WatchEvent<?>> eventsFromWatchedFile = watchKey.pollEvents().stream()
                .filter(event -> fileName.endsWith((Path) event.context()));
        eventsFromWatchedFile.forEach(event -> onWatchedFileChanged(event.kind()));
        // Resetting re-arms the key; without the reset the directory would report no further
        // events.
        watchKey.reset();
    }

    /**
     * Both registered kinds notify the listener in the same way; any other kind is only logged.
     */
    private void onWatchedFileChanged(final WatchEvent.Kind<?> kind) {
        if (StandardWatchEventKinds.ENTRY_CREATE.equals(kind)) {
            LOGGER.warn("Watched resource was created on token path");
            notifyListenerOnFileChange();

        } else if (StandardWatchEventKinds.ENTRY_MODIFY.equals(kind)) {
            LOGGER.warn("Watched resource was modified on token path");
            notifyListenerOnFileChange();

        } else {
            LOGGER.warn("An un-recognized WatchedFile event [{}] with type [{}] was received.\n", kind.name(), kind.type());
        }
    }

    private void notifyListenerOnFileChange() {
        // The listener runs on the watcher thread, so a slow listener delays the handling of later
        // events.
        if (externalFileUpdatedListener != null) {
            LOGGER.info("Token file updated, notifying listener");
            externalFileUpdatedListener.fileUpdated();
        } else {
            LOGGER.warn("FileUpdatedListener is unexpectedly empty, no notification was performed!.");
        }
    }

    private void shutdownExecutorService() {
        if (this.executorService != null) {
            LOGGER.info("Shutting down executorService now");
            this.executorService.shutdownNow();
        }
    }

    private void closeWatchServiceQuietly() {
        if (this.watchService == null) {
            return;
        }
        try {
            LOGGER.info("Closing the watch service");
            this.watchService.close();
        } catch (IOException e) {
            LOGGER.error("Fail to close watch service", e);
        }
    }

}
