/*
 * Runs the maintenance endpoints under /rest/config and /rest/indexing against one program started
 * on a fresh folder, with an InstanceStub serving the version list. It reindexes an archive
 * holding one posted document, then seeds SampleArchive, blanks a mail's multi-select field and
 * reindexes again. Lucene entries are counted on disk and through the viewer list. It then checks
 * the index flag, project info, percentage, the from-date setter, the finish_update marker, the
 * polled upgrade answer and the log line closeapp writes. Every step shares the same context, so
 * the counts build on one another.
 */
package com.soldenor.lcpa.ap.rest;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.soldenor.lcpa.ap.backend.common.service.EntityManagerHelper;
import com.soldenor.lcpa.model.entity.lcpa.FieldValue;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.stubs.instance.InstanceStub;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.MediaType;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** Archive maintenance under /rest/config, with the update stand-in as upgrade_url. */
class MaintenanceTest {

    @TempDir
    Path destFolder;

    @Test
    void maintainsTheArchive() throws Exception {
        // The stub and both properties are set up before ProgramContext.start, so the refreshed
        // context already sees upgrade_url and app.version.
        InstanceStub updates = new InstanceStub().start(0);
        System.setProperty("upgrade_url", updates.getBaseUrl() + InstanceStub.VERSIONS_PATH);
        System.setProperty("app.version", "9.0.2.1");
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            // Built from the first character of the folder's first path name plus the folder's own
            // name. For /tmp/junit42 that is 't' plus 'junit42', giving tjunit42; every reindex
            // call passes it.
            String key = destFolder.getName(0).toString().substring(0, 1) + destFolder.getFileName();
            // an archive without mails: reindexing both still rebuilds the document index, and the EML export succeeds
            program.mvc.perform(post("/rest/document").with(csrf()).contentType(MediaType.APPLICATION_JSON).content("{\"documentNumber\":\"D-800\"}"));
            // The posted D-800 is the only document at this point, so the document index holds one
            // entry after this reindex.
            program.mvc.perform(get("/rest/config/reindex").param("key", key).param("entity", "both")).andExpect(status().isOk());
            try (DirectoryReader documents = DirectoryReader.open(FSDirectory.open(destFolder.resolve("lucene/document")))) {
                assertEquals(1, documents.numDocs());
            }
            program.mvc.perform(get("/rest/indexing/mailindex/false")).andExpect(jsonPath("$.resultCode").value("0"));

            // Seeding adds four document rows (D-001 in revisions B and A, D-002, D-003) and two
            // mails. With D-800 the document count becomes 5 and the mail count 2.
            SampleArchive ids = SampleArchive.seed(program.context, program.destFolder);
            // a mail whose multi-select form field was left empty
            new TransactionTemplate(program.context.getBean("transactionManagerH2AR", PlatformTransactionManager.class)).executeWithoutResult(status -> {
                // The FieldType reached here is shared by both seeded mails' priority fields, so
                // both become MULTI_SELECT while only mail1's value is nulled. The changes are
                // written when the transaction commits.
                FieldValue priority = program.context.getBean(EntityManagerHelper.class).getEntityManagerAR()
                        .find(Mail.class, ids.mail1).getMailFormFields().get("priority");
                priority.getFieldType().setType("MULTI_SELECT");
                priority.setValue(null);
            });
            program.mvc.perform(get("/rest/config/reindex").param("key", key).param("entity", "both")).andExpect(status().isOk());
            // a second reindex replaces each entry; the list reads the index anew once its reader has gone idle
            program.mvc.perform(get("/rest/viewer/document").param("twophasecount", "true")).andExpect(content().string("[\"5\"]"));
            Thread.sleep(7000);
            program.mvc.perform(get("/rest/config/reindex").param("key", key).param("entity", "both")).andExpect(status().isOk());
            program.mvc.perform(get("/rest/viewer/document").param("twophasecount", "true")).andExpect(content().string("[\"5\"]"));
            // Counted straight from the Lucene folders, apart from the reader the viewer list
            // uses.
            try (DirectoryReader mails = DirectoryReader.open(FSDirectory.open(destFolder.resolve("lucene/mail")));
                 DirectoryReader documents = DirectoryReader.open(FSDirectory.open(destFolder.resolve("lucene/document")))) {
                assertEquals(2, mails.numDocs());
                assertEquals(5, documents.numDocs());
            }
            // and, without a restart, shows a document the next reindex adds
            program.mvc.perform(post("/rest/document").with(csrf()).contentType(MediaType.APPLICATION_JSON).content("{\"documentNumber\":\"D-900\"}"));
            program.mvc.perform(get("/rest/config/reindex").param("key", key).param("entity", "doc")).andExpect(status().isOk());
            // Waits past the reader's idle time again; only after that does the viewer count move
            // from 5 to 6 and include D-900.
            Thread.sleep(7000);
            program.mvc.perform(get("/rest/viewer/document").param("twophasecount", "true")).andExpect(content().string("[\"6\"]"));

            // checkindex reports doc as 1 until /rest/indexing/docindex has run, then 0.
            program.mvc.perform(get("/rest/config/checkindex")).andExpect(jsonPath("$.doc").value(1));
            program.mvc.perform(get("/rest/indexing/docindex")).andExpect(jsonPath("$.resultCode").value("0"));
            program.mvc.perform(get("/rest/config/checkindex")).andExpect(jsonPath("$.doc").value(0));

            program.mvc.perform(get("/rest/config/projectinfo"))
                    .andExpect(jsonPath("$.projectSoldenorId").value(SampleArchive.PROJECT_ID))
                    .andExpect(jsonPath("$.projectName").value(SampleArchive.PROJECT_NAME));
            // The percentage comes from the ArchiveStatus that SampleArchive.seed stored with 100.
            program.mvc.perform(get("/rest/config/gettotalarchivepercentage")).andExpect(content().string("100.0"));
            // A date-only value is answered as a date-time at midnight.
            program.mvc.perform(get("/rest/config/setarchivefromdate").param("fromDate", "2024-05-01"))
                    .andExpect(content().string("\"new date set to: 2024-05-01T00:00\""));

            // With the finish_update marker present, the first updatecheck answers true and the
            // next false; the marker is also gone by the end of the test.
            Files.createFile(destFolder.resolve("finish_update"));
            program.mvc.perform(get("/rest/config/updatecheck")).andExpect(content().string("true"));
            program.mvc.perform(get("/rest/config/updatecheck")).andExpect(content().string("false"));

            // the upgrade refresh runs 5 s after the start; the stand-in offers 9.1.0.0 of every product
            String upgrade = "";
            for (int i = 0; i < 40 && !upgrade.contains("9.1.0.0"); i++) {
                Thread.sleep(250);
                upgrade = program.mvc.perform(get("/rest/config/appupgradecheck")).andReturn().getResponse().getContentAsString();
            }
            assertTrue(upgrade.contains("{\"productName\":\"Soldenor Archive\",\"version\":\"9.1.0.0\"}"), upgrade);

            program.mvc.perform(get("/rest/config/saveurl").param("url", "http://localhost:8183/")).andExpect(status().isOk());
            program.mvc.perform(get("/rest/config/closeapp")).andExpect(status().isOk());
            // closeapp must already have written the NsisMessageService line to the application
            // log under the folder.
            String log = Files.readString(destFolder.resolve("logs/lcpa_app.log"));
            assertTrue(log.contains("NsisMessageService - 8(-=-)"), log);
            assertFalse(Files.exists(destFolder.resolve("finish_update")));
        } finally {
            // Stopped in finally so a failed assertion does not leave the stub running.
            updates.stop();
        }
    }
}
