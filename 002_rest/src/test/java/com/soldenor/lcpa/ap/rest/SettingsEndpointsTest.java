/*
 * Checks the settings endpoints against an archive that has not been seeded. A JSON object and the
 * offline flag are written through path variables, and both appear in the settings when read back.
 * A malformed value is refused with code 1 and keeps the language stored earlier.
 */
package com.soldenor.lcpa.ap.rest;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /rest/settings reads and writes the archive's config/config.properties. */
class SettingsEndpointsTest {

    @TempDir
    Path destFolder;

    @Test
    void settingsAreWrittenToTheArchiveConfigurationAndReadBack() throws Exception {
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            // With no seed the configuration file does not exist yet, so the endpoint answers a
            // JSON string and not an object.
            program.mvc.perform(get("/rest/settings/properties")).andExpect(content().string("\"File not found\""));
            program.mvc.perform(get("/rest/settings/setproperties/{settings}", "{\"language\":\"en\"}"))
                    .andExpect(jsonPath("$.resultCode").value("0"));
            // The offline flag is stored beside the language and read back as the string "true"
            // under isOffline.
            program.mvc.perform(get("/rest/settings/setOfflineMode/true")).andExpect(jsonPath("$.resultCode").value("0"));
            program.mvc.perform(get("/rest/settings/properties"))
                    .andExpect(jsonPath("$.language").value("en")).andExpect(jsonPath("$.isOffline").value("true"));
            // a value that is not JSON is refused and keeps the earlier settings
            program.mvc.perform(get("/rest/settings/setproperties/{settings}", "{not json"))
                    .andExpect(jsonPath("$.resultCode").value("1"));
            program.mvc.perform(get("/rest/settings/properties")).andExpect(jsonPath("$.language").value("en"));
        }
    }
}
