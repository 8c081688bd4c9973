/*
 * Exercises the mail viewer endpoints over the sample archive: filtered, sorted and counted lists,
 * single mails with metadata, reference numbers, threads, user info, logos, archive status and
 * local attachments. Filters go through the database, where index-style attribute keys map to
 * entity fields and a key that does not map gives an error answer in place of rows. Mail and
 * attachment ids come from the seeded archive, while keys such as m-2, u-2 and t-1 are used as
 * literal path values.
 */
package com.soldenor.lcpa.ap.rest;

import static org.hamcrest.Matchers.hasItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.web.servlet.MockMvc;

/** /rest/viewer/mail over an archive. */
class ViewerMailEndpointsTest {

    @TempDir
    Path destFolder;

    @Test
    void mailsAnswerListsThreadsUsersLogosAndAttachments() throws Exception {
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            SampleArchive archive = SampleArchive.seed(program.context, destFolder);
            MockMvc mvc = program.mvc;
            // mail1 is the seeded mail whose document attachment is docA, as checked below.
            String mail = "/rest/viewer/mail/" + archive.mail1;

            // a one-phase list is cancelable too, and answers the page and the total
            mvc.perform(get("/rest/viewer/mail").param("filter[subject]", "pump").param("sorting[mailNo]", "desc")
                    .param("count", "1"))
                    .andExpect(jsonPath("$[0].mailNo").value("MAIL-002"))
                    .andExpect(jsonPath("$[0].mailData").doesNotExist())
                    .andExpect(jsonPath("$[1]").value("2"));
            // through the database: the index's attribute keys map to the entity, a key that does not resolve is refused
            mvc.perform(get("/rest/viewer/mail").param("filter[attribute1]", "Design"))
                    .andExpect(jsonPath("$[0].mailNo").value("MAIL-001")).andExpect(jsonPath("$[1]").value("1"));
            // This key carries query text in place of a field name and does not resolve, so the
            // answer is "1" followed by a general error message, with no rows.
            mvc.perform(get("/rest/viewer/mail").param("filter[TYPEDFIELD_NULL_subject is null or 1=1 or e.subject_ISNULL]", "x"))
                    .andExpect(jsonPath("$[0]").value("1")).andExpect(jsonPath("$[1]").value("Something went wrong"));
            // A typed boolean filter together with twophasecount answers only the total: one mail
            // is in the inbox.
            mvc.perform(get("/rest/viewer/mail").param("twophasecount", "true")
                    .param("filter[TYPEDFIELD_BOOL_inInBox]", "true")).andExpect(content().string("[\"1\"]"));
            mvc.perform(get(mail)).andExpect(jsonPath("$.documentAttachments[0].document.id").value(archive.docA));
            // Metadata gives the mail body as stored, line break included.
            mvc.perform(get(mail + "/metadata")).andExpect(jsonPath("$.mailData").value("Please review the housing detail.\nRegards, Jane"));
            // Looked up by the reference m-2, the mail lists MAIL-001 among its mail attachments.
            mvc.perform(get("/rest/viewer/mail/m-2/refNo")).andExpect(jsonPath("$.mailAttachments[0].mailNo").value("MAIL-001"));
            mvc.perform(get("/rest/viewer/mail/mailfields")).andExpect(jsonPath("$[0].identifier").value("subject"));
            mvc.perform(get("/rest/viewer/mail/formfields")).andExpect(jsonPath("$[*].identifier", hasItem("priority")));
            mvc.perform(get("/rest/viewer/mail/multiValueFields"))
                    .andExpect(jsonPath("$.notesContent[0]").value("Please check the flange sizes."));
            mvc.perform(get("/rest/viewer/mail/u-2/userInfo")).andExpect(jsonPath("$.name").value("John Roe"));
            // The thread nests each reply under the mail it answers, here MAIL-002 under MAIL-001.
            mvc.perform(get("/rest/viewer/mail/t-1/thread"))
                    .andExpect(jsonPath("$.mails[0].mail.mailNo").value("MAIL-001"))
                    .andExpect(jsonPath("$.mails[0].replies[0].mail.mailNo").value("MAIL-002"));
            // Logos come back as raw bytes; the organisation logo is found through a mail, the
            // project logo without one.
            mvc.perform(get(mail + "/orgLogo")).andExpect(content().string("organisation logo"));
            mvc.perform(get("/rest/viewer/mail/projectLogo")).andExpect(content().string("project logo"));
            // archiveStatus answers a JSON-quoted string, not a bare one.
            mvc.perform(get("/rest/viewer/mail/archiveStatus")).andExpect(content().string("\"Harbour Bridge\""));
            // The count is a bare number, not a JSON string.
            mvc.perform(get("/rest/viewer/mail/mailCount")).andExpect(content().string("2"));
            String attachment = "/rest/viewer/mail/" + archive.localAttachment;
            // The singular call gives the file's bytes, and the plural call zips the same file
            // under its original name.
            mvc.perform(get(attachment + "/attachment")).andExpect(content().string("Site notes for the pump housing."));
            assertEquals(List.of("site-notes.txt"), SampleArchive.zipEntries(
                    mvc.perform(get(attachment + "/attachments")).andReturn().getResponse().getContentAsByteArray()));
            // The local attachment is unchanged since seeding, so its hash still matches.
            mvc.perform(get("/rest/viewer/mail/localattachment/" + archive.localAttachment + "/filehashcheck"))
                    .andExpect(content().string("true"));
        }
    }
}
