/*
 * Exercises the document viewer endpoints over the sample archive: filtered, sorted and paged
 * lists, two-phase count and data calls, single-document views, downloads as raw bytes and as zip,
 * and the hash check. The list is first answered from the database; once the index is built, the
 * same endpoint answers a keyword search. The last step moves one document's file into another day
 * folder, so that two zip entries share a name.
 */
package com.soldenor.lcpa.ap.rest;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.web.servlet.MockMvc;

/** /rest/viewer/document over an archive, through the database and then through the Lucene index. */
class ViewerDocumentEndpointsTest {

    @TempDir
    Path destFolder;

    @Test
    void documentsAnswerListsItemsFilesAndHashChecks() throws Exception {
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            SampleArchive archive = SampleArchive.seed(program.context, destFolder);
            MockMvc mvc = program.mvc;
            // docA is the seeded document whose current revision, B, is read below.
            String doc = "/rest/viewer/document/" + archive.docA;

            // A list answer is an array whose last element is the total as a string; with count 1
            // and page 2 it holds one row and then "3", the number of documents matching "pump",
            // sorted by title and then revision descending.
            mvc.perform(get("/rest/viewer/document").param("filter[title]", "pump").param("sorting[title]", "asc")
                    .param("sorting[revision]", "desc").param("page", "2").param("count", "1"))
                    .andExpect(jsonPath("$.length()").value(2))
                    .andExpect(jsonPath("$[0].documentNumber").value("D-001"))
                    .andExpect(jsonPath("$[0].revision").value("A"))
                    .andExpect(jsonPath("$[0].documentEventLog").doesNotExist())
                    .andExpect(jsonPath("$[1]").value("3"));
            // twophasecount answers only the total, 4, which is the whole archive.
            mvc.perform(get("/rest/viewer/document").param("twophasecount", "true")).andExpect(content().string("[\"4\"]"));
            // twophasedata answers the rows and then "-1" in the total's slot; with four documents
            // that slot is index 4.
            mvc.perform(get("/rest/viewer/document").param("twophasedata", "true")).andExpect(jsonPath("$[4]").value("-1"));
            mvc.perform(get(doc)).andExpect(jsonPath("$.revision").value("B"));
            mvc.perform(get(doc + "/eventlog")).andExpect(jsonPath("$[0].event.value").value("Revised"));
            mvc.perform(get("/rest/viewer/document/sentasmail")).andExpect(jsonPath("$[0].mail.mailNo").value("MAIL-001"));
            mvc.perform(get("/rest/viewer/document/docmodifiedfields")).andExpect(jsonPath("$[0].identifier").value("title"));
            mvc.perform(get("/rest/viewer/document/multiValueFields"))
                    .andExpect(jsonPath("$.contractNumber", containsInAnyOrder("C-001", "C-002", "C-003")));
            mvc.perform(get("/rest/viewer/document/projectFields")).andExpect(jsonPath("$[*].identifier", hasItem("discipline")));
            // Metadata gives multi-value fields as arrays and leaves out the id.
            mvc.perform(get(doc + "/metadata")).andExpect(jsonPath("$.contractNumber[0]").value("C-001"))
                    .andExpect(jsonPath("$.id").doesNotExist());
            // an unknown id is not found, not a storage failure
            mvc.perform(get("/rest/viewer/document/999999/metadata")).andExpect(jsonPath("$.resultCode").value("1"))
                    .andExpect(jsonPath("$.globalMessage").doesNotExist());
            // History is looked up by document number and not by id.
            mvc.perform(get("/rest/viewer/document/D-001/history")).andExpect(jsonPath("$.length()").value(2));
            mvc.perform(get("/rest/viewer/document/docCount")).andExpect(content().string("4"));
            mvc.perform(get(doc + "/file")).andExpect(content().string("%PDF-1.4 D-001 B"));
            // Several ids are joined by a comma in one path segment; with true the zip also holds
            // the markup file.
            byte[] zip = mvc.perform(get(doc + "," + archive.docB + "/files/true")).andReturn().getResponse().getContentAsByteArray();
            assertTrue(SampleArchive.zipEntries(zip).containsAll(List.of("D-001_B.pdf", "D-001_B_markup.xml", "D-002_A.pdf")));

            // the hash check tells a file changed after the download
            mvc.perform(get(doc + "/filehashcheck")).andExpect(content().string("true"));
            // Files are stored under archivefiles/<day>/<name>, and overwriting one makes its hash
            // differ from the one stored at seed time.
            Files.writeString(destFolder.resolve("archivefiles/2024-01-10/D-001_B.pdf"), "changed");
            mvc.perform(get(doc + "/filehashcheck")).andExpect(content().string("false"));

            // with the index built, the list goes through it: a keyword search over all fields
            SampleArchive.index(program.context);
            // The keyword filter finds only D-002, so the total after the row is "1".
            mvc.perform(get("/rest/viewer/document").param("filter[keyword]", "valve"))
                    .andExpect(jsonPath("$[0].documentNumber").value("D-002")).andExpect(jsonPath("$[1]").value("1"));

            // two documents whose files have the same name, stored on different days, are zipped together
            SampleArchive.moveDocumentFile(program.context, archive.docB, "2024-02-10/D-001_B.pdf", "%PDF-1.4 D-002 A");
            // The second entry with the same name gets a "(1) " prefix; the entries are compared
            // as a set because their order is not asserted.
            assertEquals(Set.of("D-001_B.pdf", "(1) D-001_B.pdf"), Set.copyOf(SampleArchive.zipEntries(
                    mvc.perform(get(doc + "," + archive.docB + "/files/false")).andReturn().getResponse().getContentAsByteArray())));
        }
    }
}
