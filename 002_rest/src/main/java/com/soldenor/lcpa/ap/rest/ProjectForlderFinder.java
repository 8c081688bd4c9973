/*
 * Claims one "pod-N" work folder under a shared root for a single running instance, and
 * coordinates with other instances only through an "inuse" file in each folder.
 * findAndLockProjectFolder first tops up the number of pod folders to a configured maximum. It
 * then repeatedly picks a candidate with findAvailableDestFolder and confirms it with
 * tryFolderLock, waiting a minute whenever no folder is free. After a lock it publishes the folder
 * path through two system properties and starts a background thread that keeps rewriting the inuse
 * file as an empty heartbeat until stopFileUpdaterRunning is called, when the podID is written
 * back so the same ID can reclaim the folder. All progress goes to the caller's StringBuilder,
 * which both threads share.
 */
package com.soldenor.lcpa.ap.rest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ProjectForlderFinder {

    /**
     * System property names that receive the locked folder's absolute path; both are set to the
     * same value.
     */
    private static final String AppDestfolderKey = "app.destfolder";
    private static final String AppFilesfolderKey = "app.filesfolder";

    /**
     * Per-folder marker file: empty and recently modified means held by a running instance,
     * holding a podID means reserved for that ID, and missing or stale means free.
     */
    private static final String InUseFileName = "inuse";
    private static final String DestFolderPrefix = "pod-";

    /**
     * Optional files in the root folder whose first line overrides the two fields below.
     */
    private static final String MaxProjectCountFileName = "cfg-max-project-count";
    private static final String FileLastModDelayFileName = "cfg-last-mod-delay-seconds";

    /**
     * Defaults used when the override files are absent; the delay is in milliseconds and is the
     * age after which an inuse file counts as abandoned.
     */
    private int maxProjectCount = 8;
    private long inUseFileLastModDelay = 5 * 60 * 1000L;

    /**
     * Written by stopFileUpdaterRunning and read by the heartbeat thread, hence volatile; the
     * thread sees a stop within about one 500 ms pass.
     */
    private volatile boolean fileUpdaterRunning = false;

    /**
     * Assigned by findAndLockProjectFolder; log synchronizes on it, so it must be set before any
     * logging happens.
     */
    private StringBuilder logBufferInternal = null;

    /**
     * Override files are read from their first line only. If one is missing, empty or unparsable,
     * the current value is kept (8 folders, 300000 ms). The delay file holds seconds, which are
     * turned into milliseconds for the comparison with millisecond timestamps.
     */
    private void checkProjectFoldersInRootFolder(final String folderPrefix) {

        final File rootFolderFile = new File(folderPrefix);

        final File maxProjectCountFile = new File(folderPrefix + File.separator +
            MaxProjectCountFileName);
        if (maxProjectCountFile.exists()) {
            try {
                maxProjectCount = Integer.parseInt(
                    Files.readAllLines(maxProjectCountFile.toPath()).get(0));
            } catch (Exception e) {
                log("unable to read file: " + maxProjectCountFile);
            }
        }
        log("maxProjectCount: " + maxProjectCount);

        final File fileLastModDelayFile = new File(folderPrefix +
            File.separator + FileLastModDelayFileName);
        if (fileLastModDelayFile.exists()) {
            try {
                inUseFileLastModDelay = Long.parseLong(
                    Files.readAllLines(fileLastModDelayFile.toPath()).get(0)) * 1000L;
            } catch (Exception e) {
                log("unable to read file: " + fileLastModDelayFile);
            }
        }
        log("inUseFileLastModDelay: " + inUseFileLastModDelay);

        final File[] rootFolderFiles = rootFolderFile.listFiles();

        int numberOfFoundProjectFolders = 0;
        // listFiles gives null when the root is missing or not a directory, which counts as zero
        // existing folders. Matching here ignores case, while findAvailableDestFolder matches the
        // prefix exactly.
        for (File possibleDestFolder: rootFolderFiles == null ? new File[0] : rootFolderFiles) {
            if (possibleDestFolder.getName().toLowerCase().startsWith(DestFolderPrefix) &&
                possibleDestFolder.isDirectory()) {
                numberOfFoundProjectFolders++;
            }
        }

        log("existing project folders count: " + numberOfFoundProjectFolders);

        // Names start at the current count, and skipIndex steps past names that already exist;
        // any other mkdir failure stops the creation. Example: pod-0 and pod-2 exist and the max
        // is 4. pod-2 fails, then pod-3 and
        // pod-4 are created.
        int skipIndex = 0;
        while (numberOfFoundProjectFolders < maxProjectCount) {
            final File newProjectFolder = new File(folderPrefix +
                File.separator + DestFolderPrefix + (numberOfFoundProjectFolders + skipIndex) );
            log("creating project folder: " + newProjectFolder);
            if (newProjectFolder.mkdir()) {
                numberOfFoundProjectFolders++;
            } else if (newProjectFolder.exists()) {
                skipIndex++;
            } else {
                log("unable to create project folder: " + newProjectFolder);
                break;
            }
        }

    }

    /**
     * Kept for the heartbeat thread, which writes it back into the inuse file when it stops.
     */
    private String podID = "";

    /*
        uses file locking mechanism to ensure certain folder is used by single application (tomcat) instance
     */
    public void findAndLockProjectFolder(final StringBuilder logBuffer,
                                         final String rootfolder, final String podID,
                                         final String contextPath) {
        // Stored first because every later step, including the folder check, logs through this
        // buffer.
        logBufferInternal = logBuffer;

        this.podID = podID;

        File foundFolderToUse = null;
        checkProjectFoldersInRootFolder(rootfolder);

        // Only tracks whether the sleep start message was logged, so a long wait writes one
        // start/end pair instead of a line per minute.
        boolean sleep = false;
        // Blocks the caller until a folder is locked, with no timeout; a folder that fails
        // tryFolderLock is dropped and the search starts again from findAvailableDestFolder.
        while (foundFolderToUse == null) {
            foundFolderToUse = findAvailableDestFolder(rootfolder, podID);

            if (foundFolderToUse == null) {
                if (!sleep) {
                    log("sleep start...");
                    sleep = true;
                }
                delay(60000L);
            } else {
                if (sleep) {
                    log("sleep end...");
                    sleep = false;
                }

                if (tryFolderLock(foundFolderToUse, podID)) {
                    System.setProperty(AppDestfolderKey, foundFolderToUse.getAbsolutePath());
                    System.setProperty(AppFilesfolderKey, foundFolderToUse.getAbsolutePath());
                    log("LAP - using dest project folder: " + foundFolderToUse.getAbsolutePath());

                    // The heartbeat starts only after the lock is confirmed; from then on the
                    // empty inuse file's fresh timestamp keeps other instances from picking this
                    // folder.
                    startInUseFileUpdater(new File(
                        foundFolderToUse.getAbsolutePath() + File.separator + InUseFileName).toPath());

                    // Records the given context path in the folder's status_podUrl file, replacing
                    // earlier content; the result of the write is not checked.
                    deleteIfExistsAndWriteStringToFile(contextPath, new File(
                            foundFolderToUse + File.separator + "status_podUrl")
                    );

                } else {
                    log("unable to lock dest folder: " + foundFolderToUse);
                    foundFolderToUse = null;
                }
            }

        }

    }

    /**
     * Confirms a claim by write-then-recheck: it writes its podID into inuse, waits, and checks
     * the file still holds that ID, so of two instances writing in the same window the later
     * writer wins and the earlier one sees a foreign ID. It then empties the file and succeeds
     * only if it is still empty after a sync and a short pause. Any write or read failure returns
     * false.
     */
    private boolean tryFolderLock(File possibleDestFolder, final String podID) {
        log("found potential project folder: " + possibleDestFolder);

        if (!deleteIfExistsAndWriteStringToFile(podID, new File(
                possibleDestFolder + File.separator + InUseFileName))
                ) {
            log("unable to write podID into 'inuse' file!");
            return false;
        }

        // Waits 5000 to 14999 ms; the random part staggers competing instances so their writes and
        // checks are less likely to line up.
        delay(5000 + new Random().nextInt(10000)); //random sleep between iterations

        final File inUseFile = new File(possibleDestFolder + File.separator +
                InUseFileName);
        // This read only logs the content, but an empty or unreadable file makes get(0) throw, and
        // the claim is given up.
        try {
            log("folder lock, first check, podID: " + podID + ", file content: " +
                    Files.readAllLines(inUseFile.toPath()).get(0)
            );
        } catch (Exception e) {
            log("unable to lock possible dest folder: " + possibleDestFolder + " found 'inuse' but unable to read it! " +
                    ExceptionUtils.getStackTrace(e));
            return false;
        }

        delay(5000 + new Random().nextInt(10000)); //random sleep between iterations

        //check again, if other application / process did it, or not...
        try {
            // A missing file passes this check; only a readable file whose first line differs from
            // podID, compared ignoring case, rejects the folder.
            if ( inUseFile.exists() &&
                    !podID.equalsIgnoreCase(Files.readAllLines(inUseFile.toPath()).get(0)) ) {

                log("unable to lock possible dest folder: " + possibleDestFolder + " found 'inuse' file after sleep! locked by: " +
                        Files.readAllLines(inUseFile.toPath()).get(0)
                );
                return false;
            }
        } catch (Exception e) {
            log("unable to lock possible dest folder: " + possibleDestFolder + " found 'inuse' but unable to read it! " +
                    ExceptionUtils.getStackTrace(e));
            return false;
        }


        // all ok, clean the file
        if (!deleteIfExistsAndWriteStringToFile("", new File(
                possibleDestFolder + File.separator + InUseFileName)) ) {
            log("unable to clear lock file in possible dest folder! " + possibleDestFolder);
            return false;
        }

        //flush file system buffers before the final check
        try {
            // Runs the external sync command and drains its standard output before waitFor; if the
            // command cannot be started, the IOException is logged and locking continues.
            final Process p = Runtime.getRuntime().exec("sync");
            try (BufferedReader outputReader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String out = "";
                while ((out = outputReader.readLine()) != null) {
                    log("sync before copyArchiveFilesToFolder: " + out);
                }
            } finally {
                p.getOutputStream().close();
                p.getErrorStream().close();
            }
            p.waitFor();
        } catch (IOException e) {
            log("error running sync process:" + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        delay(1000); //prevernt file system sync issue

        //final check if the file is empty or not
        try {
            // An empty file reads as zero lines; any line here means another instance wrote its
            // podID after this one cleared the file.
            if (!inUseFile.exists() || Files.readAllLines(inUseFile.toPath()).size() == 0) {

                return true;

            } else {
                log("unable to lock possible dest folder: " + possibleDestFolder + " found non empty 'inuse' file after sleep! locked by: " +
                        Files.readAllLines(inUseFile.toPath()).get(0)
                );
                return false;
            }
        } catch (Exception e) {
            log("unable to lock possible dest folder: " + possibleDestFolder + " found non empty 'inuse'" +
                    " fine, but unable to read it! " +
                    ExceptionUtils.getStackTrace(e));
            return false;
        }

    }

    /**
     * Heartbeat: every 500 ms it deletes and recreates inuse as an empty file, which renews its
     * modification time so it never reaches inUseFileLastModDelay; a non-empty file found on a
     * pass is logged and overwritten. After the flag is cleared the thread writes podID into the
     * file, reserving the folder for a later run with the same ID.
     */
    private void startInUseFileUpdater(final Path inUsePath) {
        fileUpdaterRunning = true;
        new Thread(() -> {
            while (fileUpdaterRunning) {
                try {
                    final List<String> lines = Files.readAllLines(inUsePath);
                    if (lines.size() > 0) {
                        log("updating inuse file found non-empty file! " + lines.get(0));
                    }
                    deleteIfExistsAndWriteStringToFile("", inUsePath.toFile());
                } catch (Exception e) {
                    log("unable to update lastModifiedTime on 'inuse' file." + ExceptionUtils.getStackTrace(e));
                }
                delay(500L);
            }

            deleteIfExistsAndWriteStringToFile(podID, inUsePath.toFile());
        }).start();
    }

    /**
     * Replaces the file rather than truncating it, so each write also renews the modification
     * time. Returns true only when the file was gone after the delete step and the content was
     * written; empty content yields a zero-length file. FileWriter uses the platform default
     * charset.
     */
    private boolean deleteIfExistsAndWriteStringToFile(final String content, final File file) {
        try {
            if (file.exists()) {
                deleteFile(file);
            }
            if (!file.exists()) {

                try (BufferedWriter bw = new BufferedWriter(new FileWriter(file)) ) {
                    bw.write(content);
                    bw.flush();
                    return true;
                }
            }
            else {
                log("unable to delete file: '" + file + "' before wrighting! ");
            }
        } catch (IOException e) {
            log("unable to writeStringToFile 'inuse' file." + ExceptionUtils.getStackTrace(e));
        }

        return false;
    }

    /**
     * Failures are only logged; callers detect them by checking exists afterwards.
     */
    private void deleteFile(final File file) {
        try {
            Files.delete(file.toPath());
        } catch (IOException e) {
            log("unable to Files.delete '" + file + "' file before wrighting!" +
                    ExceptionUtils.getStackTrace(e));
        }
    }

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Both the caller thread and the heartbeat thread log here; formatting happens inside the
     * synchronized block, which also serializes use of the shared SimpleDateFormat, a class that
     * is not thread-safe.
     */
    private void log(final String message) {
        synchronized (logBufferInternal) {
            logBufferInternal.append("\n" + dateFormat.format(new Date()) + " " + message);
        }
    }

    /**
     * Two passes over folders with the exact, case-sensitive pod- prefix: the first returns a
     * folder whose non-empty inuse file names this podID, so a restarted instance gets its own
     * folder back; the second returns the first free folder. Returns null when the root cannot be
     * listed or nothing qualifies.
     */
    private File findAvailableDestFolder(final String rootFolder, final String podID) {

        final File[] fileList = new File(rootFolder).listFiles(
                (dir, name) ->
                        new File(dir, name).isDirectory() && name.startsWith(DestFolderPrefix) );
        if (fileList == null) {
            return null;
        }

        for (File possibleDestFolder: fileList) {
            final File inUseFile = new File(possibleDestFolder + File.separator +
                    InUseFileName);
            if (inUseFile.exists() && inUseFile.length() > 0) {

                // check if the folder reseved by current application (by podID)
                try {
                    log("LAP - possibleDestFolder podID scan, folder: " + possibleDestFolder +
                            " file content: " + Files.readAllLines(inUseFile.toPath()).get(0));
                    if (podID.equalsIgnoreCase(
                            Files.readAllLines(inUseFile.toPath()).get(0)) ) {
                        log("LAP - found folder with matching macaddress in inuse file. " +
                                possibleDestFolder.getAbsolutePath() + " with last update: " +
                                Files.getLastModifiedTime(inUseFile.toPath()));
                        return possibleDestFolder;
                    }
                } catch (Exception e) {
                    log("unable to read a file: " + inUseFile +
                            ExceptionUtils.getStackTrace(e));
                }
            }
        }


        // Free means no inuse file, an empty one not touched for inUseFileLastModDelay, or a
        // non-empty one older than that delay, which is deleted first. With the default 300000 ms,
        // an empty file modified 400000 ms ago is returned, one modified 2000 ms ago is skipped,
        // and a non-empty one 2000 ms old passes the outer test but fails the inner one.
        for (File possibleDestFolder: fileList) {
            final File inUseFile = new File(possibleDestFolder + File.separator +
                    InUseFileName);
            if (!inUseFile.exists() || inUseFile.length() != 0 ||
                    (System.currentTimeMillis() >= inUseFile.lastModified() + inUseFileLastModDelay)) {

                if (inUseFile.exists() && inUseFile.length() > 0 &&
                        inUseFile.lastModified() < (System.currentTimeMillis() - inUseFileLastModDelay) ) {
                    log("found old podID file, removing..." + inUseFile +
                            ", result: " + inUseFile.delete());
                }

                if (!inUseFile.exists() || inUseFile.length() <= 0) {
                    log("LAP - found possible project folder: " + possibleDestFolder + " with inuse file" +
                            " - exists: " + inUseFile.exists() +
                            ", lastModified: " + new Date(inUseFile.lastModified()) +
                            " / times: file=" + inUseFile.lastModified() +
                            ", system=" + System.currentTimeMillis() +
                            ", diff=" + (inUseFile.lastModified() - System.currentTimeMillis()) +
                            ", limit=" + inUseFileLastModDelay
                    );
                    return possibleDestFolder;
                }
            }
        }

        return null;
    }

    /**
     * Restores the interrupt flag instead of propagating it, so callers carry on after a shortened
     * wait.
     */
    private void delay(final long ms) {
        try {
            Thread.currentThread().sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Only clears the flag; the heartbeat thread finishes its current pass and then writes podID
     * into inuse.
     */
    public void stopFileUpdaterRunning() {
        fileUpdaterRunning = false;
    }

}
