/*
 * Seeds a sample archive and reads event logs and custom field types through their list and detail
 * endpoints, using filter, sorting and count parameters. It then checks that deleting a field type
 * is refused and that the type can still be read afterwards.
 */
package com.soldenor.lcpa.ap.rest;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.web.servlet.MockMvc;

/** /rest/viewer/eventlog and /rest/customfieldtype over an archive; both are read-only. */
class EventLogAndFieldTypeEndpointsTest {

    @TempDir
    Path destFolder;

    @Test
    void eventLogsAndFieldTypesAreListedAndKept() throws Exception {
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            SampleArchive archive = SampleArchive.seed(program.context, destFolder);
            MockMvc mvc = program.mvc;
            // The first seeded field type is the one with identifier "discipline", which the last
            // read expects.
            String fieldType = "/rest/customfieldtype/" + archive.fieldTypes.get(0);

            // Filtering on revision B leaves one entry, whose user is an object with a value. The
            // count element is "1".
            mvc.perform(get("/rest/viewer/eventlog").param("filter[revision]", "B"))
                    .andExpect(jsonPath("$[0].user.value").value("Jane Doe")).andExpect(jsonPath("$[1]").value("1"));
            mvc.perform(get("/rest/viewer/eventlog/" + archive.eventLog)).andExpect(jsonPath("$.eventType.value").value("Document"));
            // Sorted by label ascending with count=2, the first row is "Discipline". Index 2 holds
            // the count of all 5 types.
            mvc.perform(get("/rest/customfieldtype").param("sorting[label]", "asc").param("count", "2"))
                    .andExpect(jsonPath("$[0].label").value("Discipline")).andExpect(jsonPath("$[2]").value("5"));
            // The chain checks CSRF on non-GET requests, hence csrf(). The delete answers "1", and
            // the read below still finds the type.
            mvc.perform(delete(fieldType).with(csrf())).andExpect(jsonPath("$.resultCode").value("1"));
            mvc.perform(get(fieldType)).andExpect(jsonPath("$.identifier").value("discipline"));
        }
    }
}
