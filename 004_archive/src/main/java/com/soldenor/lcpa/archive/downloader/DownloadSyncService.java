/*
 * Gates download work behind one process-wide lock that only takes effect while sync mode is on,
 * and sync mode is refreshed from disk by a scheduled task. Callers pair acquireLockWithWait(true)
 * with acquireLockWithWait(false). The lock flag and the sync-mode flag are the shared state, and
 * the lock flag changes only inside the private synchronized method.
 */
package com.soldenor.lcpa.archive.downloader;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class DownloadSyncService {
    /**
     * True while a caller holds the lock; it is read and changed only inside acquireOrReleaseLock.
     */
    AtomicBoolean lock = new AtomicBoolean(false);
    /**
     * Written once a minute by updateSyncMode; while it is false, acquire and release calls both
     * return false at once.
     */
    AtomicBoolean useSyncMode = new AtomicBoolean(false);
    @Value("${app.filesfolder}")
    private String filesFolder;


    /**
     * @param isAquireOperation - aquire or release lock
     * @return successfully aquired lock or not
     */
    public boolean acquireLockWithWait(boolean isAquireOperation) {
        // Release is skipped here too, so a lock taken while sync mode was on stays set until a
        // release arrives with sync mode back on.
        if (!useSyncMode.get())
            return false;

        if (isAquireOperation) {
            // 10 * 24 * 60 * 60 = 864,000 attempts with a 100 ms sleep after each failed one, so a
            // waiter gives up after roughly 24 hours.
            for (int i = 0; i++ < 10 * 24 * 60 * 60; ) {
                boolean result = acquireOrReleaseLock(true);
                if (result) {
                    System.out.println("new lock acquired");
                    return true;
                }
                try {
                    Thread.currentThread().sleep(100);
                } catch (InterruptedException e) {
                    System.out.println("Error while sleeping");
                    // Restores the interrupt flag so the caller can still see the interruption.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return false;
        } else {
            return acquireOrReleaseLock(false);
        }
    }

    /**
     * Synchronized so that the check and the set of the lock flag happen as one step and two
     * callers can't both see it free. The release branch always reports true, even when the lock
     * was already free.
     */
    private synchronized boolean acquireOrReleaseLock(boolean isAquireOperation) {
        if (isAquireOperation) {
            if (!lock.get()) { // acquire lock if not locked
                System.out.println("--==-- lock enabled");
                lock.set(true);
                return true;
            } else {
                return false;
            }
        } else {
            if (lock.get()) {
                lock.set(false);
                System.out.println("--==-- lock disabled");
            } else {
                System.out.println("--==-- disabling lock but it's already disabled!");
            }
            return true;
        }
    }

    /**
     * Runs at startup and then every minute, so creating or removing the file takes up to a minute
     * to change behavior.
     */
    @Scheduled(fixedRate = 60 * 1000, initialDelay = 0)
    public void updateSyncMode() {
        // Sync mode follows the "syncmode" file in filesFolder: on while the file exists, off once
        // it is missing.
        final File syncModeFile = new File(filesFolder + File.separator + "syncmode");
        boolean syncModeEnabledOnDisk = syncModeFile.exists();
        if (syncModeEnabledOnDisk) {
            System.out.println("--==-- useSyncMode enabled");
            useSyncMode.set(true);
        } else {
            useSyncMode.set(false);
        }
    }


    public boolean isSyncMode() {
        return useSyncMode.get();
    }
}
