package com.soldenor.lcpa.ap.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldenor.lcpa.ap.backend.common.ArchiveInfoStatus;
import com.soldenor.lcpa.ap.backend.service.ArchiveStateService;
import com.soldenor.lcpa.ap.backend.service.ScheduledUpdateService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scheduled start: a start_update file, as the Windows task leaves it, makes the scheduled
 * update check the licence certificate; with none stored the update does not start, and an
 * instance run by the scheduler asks the launcher to shut it down.
 */
class ScheduledUpdateTest {

    @TempDir
    Path destFolder;

    @Test
    void startUpdateFileStopsAtTheCertificateCheck() throws Exception {
        System.setProperty("app.runbyscheduler", "true");
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            SampleArchive.seed(program.context, program.destFolder);
            Files.createFile(destFolder.resolve("start_update"));

            // the scheduler's own call (every 30 s, first after 60 s)
            program.context.getBean(ScheduledUpdateService.class).checkUpdateFile();

            assertFalse(Files.exists(destFolder.resolve("start_update")));
            assertFalse(Files.exists(destFolder.resolve("finish_update")));
            assertEquals(ArchiveInfoStatus.COMPLETE.name(), program.context.getBean(ArchiveStateService.class).getArchiveStatus().getStatus());
            String log = Files.readString(destFolder.resolve("logs/lcpa_app.log"));
            assertTrue(log.contains("certificate validity : false"), log);
            assertTrue(log.contains("NsisMessageService - 11(-=-)"), log);
        }
    }
}
