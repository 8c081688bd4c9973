/*
 * Starts the whole program on a temporary folder, seeds it with SampleArchive, and checks the
 * document, mail and package endpoints through MockMvc. Paged list responses are JSON arrays whose
 * element after the returned rows is a count given as a string: with count=1 the document list
 * gives one row and then "4". After the reads, a document is created, updated and deleted through
 * the same endpoints. The test ends with a multi-file zip download in which two entries have the
 * same file name.
 */
package com.soldenor.lcpa.ap.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/** /rest/document, /rest/mail and /rest/package over an archive, writes included. */
class ArchiveCrudEndpointsTest {

    /**
     * JUnit gives each test a fresh folder, which serves as the program's destination, so seeded
     * files such as archivefiles/2024-01-10/D-001_B.pdf are found under it.
     */
    @TempDir
    Path destFolder;

    /**
     * A single test, so all the calls share one seeded archive and later steps see the rows that
     * earlier writes left.
     */
    @Test
    void documentsMailsAndPackagesAreReadCreatedUpdatedAndDeleted() throws Exception {
        // The resource block closes the program context even when an expectation fails part way.
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            SampleArchive archive = SampleArchive.seed(program.context, destFolder);
            MockMvc mvc = program.mvc;
            // archive.docA is the document whose stored file is
            // archivefiles/2024-01-10/D-001_B.pdf, as the file check below relies on.
            String doc = "/rest/document/" + archive.docA;

            // With descending sort on document number and count=1, only D-003 comes back.
            // contractNumber is absent from its JSON, and the count element is "4" although only
            // one row was sent.
            mvc.perform(get("/rest/document").param("sorting[documentNumber]", "desc").param("count", "1"))
                    .andExpect(jsonPath("$[0].documentNumber").value("D-003"))
                    .andExpect(jsonPath("$[0].contractNumber").doesNotExist()).andExpect(jsonPath("$[1]").value("4"));
            mvc.perform(get(doc + "/eventlog")).andExpect(jsonPath("$[0].revision").value("B"));
            mvc.perform(get("/rest/document/sentasmail")).andExpect(jsonPath("$[0].registeredAs").value("For review"));
            mvc.perform(get(doc + "/metadata")).andExpect(jsonPath("$.revision").value("B"));
            mvc.perform(get("/rest/document/D-001/history")).andExpect(jsonPath("$.length()").value(2));
            // The file endpoint must return exactly the stored bytes, compared here with the file
            // on disk.
            mvc.perform(get(doc + "/file"))
                    .andExpect(content().bytes(Files.readAllBytes(destFolder.resolve("archivefiles/2024-01-10/D-001_B.pdf"))));
            mvc.perform(get("/rest/document/" + archive.localAttachment + "/attachment"))
                    .andExpect(content().string("Site notes for the pump housing."));
            // The plural attachments endpoint answers with a zip. zipEntries lists its entry
            // names, here only the local attachment's.
            assertEquals(List.of("site-notes.txt"), SampleArchive.zipEntries(mvc.perform(
                    get("/rest/document/" + archive.localAttachment + "/attachments")).andReturn().getResponse().getContentAsByteArray()));

            String mail = "/rest/mail/" + archive.mail1;
            // The TYPEDFIELD_BOOL_inSentBox filter leaves a single mail, MAIL-002, so the count
            // element after it is "1".
            mvc.perform(get("/rest/mail").param("filter[TYPEDFIELD_BOOL_inSentBox]", "true"))
                    .andExpect(jsonPath("$[0].mailNo").value("MAIL-002")).andExpect(jsonPath("$[1]").value("1"));
            mvc.perform(get(mail)).andExpect(jsonPath("$.documentAttachments[0].documentNo").value("D-001"));
            mvc.perform(get(mail + "/metadata")).andExpect(jsonPath("$.mailFormFields.priority.value").value("High"));
            mvc.perform(get("/rest/mail/m-2/refNo")).andExpect(jsonPath("$.subject").value("RE: Pump housing for review"));
            mvc.perform(get("/rest/mail/formfields")).andExpect(jsonPath("$.length()").value(3));
            mvc.perform(get("/rest/mail/u-1/userInfo")).andExpect(jsonPath("$.name").value("Jane Doe"));
            mvc.perform(get("/rest/mail/t-1/thread")).andExpect(jsonPath("$.mails[0].replies[0].mailId").value("m-2"));
            mvc.perform(get(mail + "/orgLogo")).andExpect(content().string("organisation logo"));
            mvc.perform(get("/rest/mail/projectLogo")).andExpect(content().string("project logo"));
            // The archive status comes back as a JSON string, which is why the expected body
            // includes the quotes.
            mvc.perform(get("/rest/mail/archiveStatus")).andExpect(content().string("\"Harbour Bridge\""));

            // Two package rows come back, so the count sits at index 2.
            mvc.perform(get("/rest/package")).andExpect(jsonPath("$[0].packageCollaborators[0].role").value("ADMINISTRATOR"))
                    .andExpect(jsonPath("$[2]").value("2"));
            mvc.perform(get("/rest/package/" + archive.package1)).andExpect(jsonPath("$.transmittals[0].transmittalId").value("tr-1"));
            mvc.perform(get("/rest/package/archiveStatus")).andExpect(content().string("\"Harbour Bridge\""));

            // a document created, updated and deleted through /document
            mvc.perform(post("/rest/document").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"documentNumber\":\"D-900\",\"title\":\"Created\"}")).andExpect(jsonPath("$.resultCode").value("0"));
            // The create response carries only a result code, so the new id is found by filtering
            // on the unique number D-900. JsonPath reads the numeric id as a Number.
            Number id = JsonPath.read(mvc.perform(get("/rest/document").param("filter[documentNumber]", "D-900"))
                    .andReturn().getResponse().getContentAsString(), "$[0].id");
            mvc.perform(put("/rest/document/" + id).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"id\":" + id + ",\"documentNumber\":\"D-900\",\"title\":\"Updated\"}"))
                    .andExpect(jsonPath("$.resultCode").value("0"));
            mvc.perform(get("/rest/document/" + id)).andExpect(jsonPath("$.title").value("Updated"));
            // The first delete succeeds with "0". Deleting the same id again reports "1" in the
            // body.
            mvc.perform(delete("/rest/document/" + id).with(csrf())).andExpect(jsonPath("$.resultCode").value("0"));
            mvc.perform(delete("/rest/document/" + id).with(csrf())).andExpect(jsonPath("$.resultCode").value("1"));

            // two documents whose files have the same name, stored on different days, are zipped together
            SampleArchive.moveDocumentFile(program.context, archive.docB, "2024-02-10/D-001_B.pdf", "%PDF-1.4 D-002 A");
            // After the move, docA and docB both store a file named D-001_B.pdf, in different day
            // folders. The zip keeps one name as it is and prefixes the other with "(1) ". The
            // test compares sets because the entry order is not fixed.
            assertEquals(Set.of("D-001_B.pdf", "(1) D-001_B.pdf"), Set.copyOf(SampleArchive.zipEntries(
                    mvc.perform(get(doc + "," + archive.docB + "/files/false")).andReturn().getResponse().getContentAsByteArray())));
        }
    }
}
