/*
 * Runs real archive downloads against an InstanceStub HTTP server. It calls ArchiveStateService
 * and ArchiveConfigService directly, in the order the licence flow would, then inspects the
 * archive database, the archivefiles tree, the Lucene folders and the REST views. The download,
 * login and query helpers are static so that ArchiveUpdateSaTest can reuse them on its own
 * program. Each test starts its own stub and stops it in a finally block.
 */
package com.soldenor.lcpa.ap.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.dto.CertificateDetailsDto;
import com.soldenor.lcpa.ap.backend.service.ArchiveStateService;
import com.soldenor.lcpa.ap.backend.service.sa.ArchiveConfigService;
import com.soldenor.lcpa.archive.downloader.AuthenticationDetails;
import com.soldenor.lcpa.archive.downloader.AuthenticationDetailsProvider;
import com.soldenor.lcpa.model.entity.info.ArchiveStatus;
import com.soldenor.stubs.instance.InstanceStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Behind the licence check: a full download (product AA) from the instance stand-in. */
class ArchiveDownloadTest {

    /**
     * The name stored with the archive status and the project info on every download() call.
     */
    static final String PROJECT_NAME = "Harbour Bridge Upgrade";

    @TempDir
    Path destFolder;

    @Test
    void downloadFillsTheArchive() throws Exception {
        // The stub starts before the resource block, so the finally below stops it even when the
        // program context fails to start.
        InstanceStub stub = new InstanceStub().start(0);
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            // a licence whose content type names neither mails nor documents downloads nothing, and a later run still runs
            download(program, stub, "packages", LocalDateTime.of(1900, 1, 1, 0, 0), LocalDateTime.of(2099, 12, 31, 23, 59));
            // After the "packages" run, the progress endpoint reports resultCode "1". The next
            // call checks that a second download in the same context still runs to completion.
            program.mvc.perform(get("/rest/sa/config/downloadprogress")).andExpect(jsonPath("$.resultCode").value("1"));
            // The two-argument overload downloads "both" over a date range wide enough to include
            // every item.
            download(program, stub);

            // The stub's project yields 3 documents and 4 mails.
            assertEquals("3", query(program, "SELECT COUNT(*) FROM ARCHIVE.DOCUMENT"));
            assertEquals("4", query(program, "SELECT COUNT(*) FROM ARCHIVE.MAIL"));
            // the threads of all mails, the draft without an attachments element included
            assertEquals("3", query(program, "SELECT COUNT(*) FROM ARCHIVE.MAIL_THREAD"));
            List<Path> files;
            // Files.walk holds directory handles open, so its stream is closed by the resource
            // block.
            try (Stream<Path> walk = Files.walk(destFolder.resolve("archivefiles"))) {
                files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            // 3 document files, 1 markup, 3 mail attachments, each with its hash; 2 logos
            assertEquals(7, files.stream().filter(f -> f.toString().endsWith(".h")).count());
            assertEquals(9, files.stream().filter(f -> !f.toString().endsWith(".h")).count());
            assertTrue(Files.isDirectory(destFolder.resolve("lucene/document")));
            assertTrue(Files.isDirectory(destFolder.resolve("lucene/mail")));
            // The status is read straight from the service to check the final state: COMPLETE at
            // 100 percent.
            ArchiveStatus status = program.context.getBean(ArchiveStateService.class).getArchiveStatus();
            assertEquals("COMPLETE", status.getStatus());
            assertEquals(100.0, status.getTotalArchivePercentage());
            program.mvc.perform(get("/rest/sa/config/downloadprogress"))
                    .andExpect(jsonPath("$.message").value("Download complete!"))
                    .andExpect(jsonPath("$.messageId").value("100"));
            // the viewer answers on the downloaded archive, through its index, and the files match their hashes
            program.mvc.perform(get("/rest/viewer/document").param("twophasecount", "true")).andExpect(content().string("[\"3\"]"));
            program.mvc.perform(get("/rest/viewer/mail").param("twophasecount", "true")).andExpect(content().string("[\"4\"]"));
            // MIN(ID) picks an id that surely exists, whatever numbering the database used.
            String firstDocument = query(program, "SELECT MIN(ID) FROM ARCHIVE.DOCUMENT");
            program.mvc.perform(get("/rest/viewer/document/" + firstDocument + "/filehashcheck")).andExpect(content().string("true"));
            // a mail's two form fields and its restricted field each load in their own map
            program.mvc.perform(get("/rest/mail/" + query(program, "SELECT ID FROM ARCHIVE.MAIL WHERE MAIL_ID = '1001'") + "/metadata"))
                    .andExpect(jsonPath("$.mailFormFields.length()").value(2))
                    .andExpect(jsonPath("$.restrictedFields.length()").value(1));
        } finally {
            stub.stop();
        }
    }

    @Test
    void downloadOfMailsInADateRangeKeepsEveryMail() throws Exception {
        InstanceStub stub = new InstanceStub().start(0);
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            // 1001 and 1002 were sent in February, 1003 is attached to 1002
            download(program, stub, "mails", LocalDateTime.of(2024, 2, 1, 0, 0), LocalDateTime.of(2024, 2, 29, 23, 59));
            assertEquals("1001,1002,1003", query(program, "SELECT GROUP_CONCAT(MAIL_ID ORDER BY MAIL_ID) FROM ARCHIVE.MAIL"));
            program.mvc.perform(get("/rest/sa/config/downloadprogress")).andExpect(jsonPath("$.message").value("Download complete!"));
        } finally {
            stub.stop();
        }
    }

    static void download(ProgramContext program, InstanceStub stub) throws Exception {
        // The range 1900–2099 covers every item, and "both" asks for mails and documents together.
        download(program, stub, "both", LocalDateTime.of(1900, 1, 1, 0, 0), LocalDateTime.of(2099, 12, 31, 23, 59));
    }

    /** The steps of checkCertAndStartDownload behind the licence check, with the stand-in as the instance. */
    static void download(ProgramContext program, InstanceStub stub, String contentType, LocalDateTime from, LocalDateTime to) throws Exception {
        Thread.sleep(4000); // the start-up's sequence restarts would clash with the download's inserts
        // The details carry the stub's URL and project, the running program's product, and the
        // requested content type and dates.
        CertificateDetailsDto details = new CertificateDetailsDto();
        details.setInstance(stub.getBaseUrl());
        details.setApiKey("stand-in-key");
        details.setProjectId(stub.getProjectId());
        details.setProduct(RuntimeProduct.getProduct().getDisplayName());
        details.setContentType(contentType);
        details.setFromDate(from);
        details.setToDate(to);
        ArchiveStateService state = program.context.getBean(ArchiveStateService.class);
        // Marking the archive as started returns the stored status. Its dates are copied back into
        // details so that project info and the download use the same range as the status.
        ArchiveStatus started = state.setArchiveStatusToStarted(details, PROJECT_NAME, null, null);
        details.setFromDate(started.getFromDate());
        details.setToDate(started.getToDate());
        state.setProjectInfo(details, PROJECT_NAME);
        // This runs last, after the status and project info exist, with login() supplying the
        // instance credentials.
        program.context.getBean(ArchiveConfigService.class).startArchiveDownload(details, login(), PROJECT_NAME);
    }

    /** The user's login to the instance stand-in (Basic), in place of the licence record's. */
    static AuthenticationDetailsProvider login() {
        // Returns the same username and password on every call, with null as the third argument.
        // reportAuthenticationProblem always answers false.
        return new AuthenticationDetailsProvider() {
            @Override
            public AuthenticationDetails getAuthenticationDetails() {
                return new AuthenticationDetails("jdoe", "archive-test", null);
            }

            @Override
            public boolean reportAuthenticationProblem() {
                return false;
            }
        };
    }

    /**
     * Returns the first column of the first row as a string, which suits COUNT, MIN and
     * GROUP_CONCAT queries. The query must return a row, since the result of rs.next() is not
     * checked.
     */
    static String query(ProgramContext program, String sql) throws Exception {
        // The archive database is reached through the dataSourceAR bean, and the connection and
        // result set close when the value has been read.
        try (Connection c = program.context.getBean("dataSourceAR", DataSource.class).getConnection();
                ResultSet rs = c.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }
}
