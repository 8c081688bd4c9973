/*
 * With a desktop product selected, calls three endpoints without any credentials and expects 200
 * from each, including the sa config path that LAP answers with 403 even for a logged-in user.
 */
package com.soldenor.lcpa.ap.rest.security;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.soldenor.lcpa.ap.rest.ProgramContext;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A desktop product keeps the REST API, desktop-only parts included, open without a login. */
class DesktopAccessTest {

    @TempDir
    Path destFolder;

    @Test
    void desktopProductIsOpen() throws Exception {
        // Set before the context starts, so startup selects the desktop product.
        System.setProperty("app.product", "Scheduled Archive");
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            program.mvc.perform(get("/rest/launch/state")).andExpect(status().isOk());
            program.mvc.perform(get("/rest/sa/config/archiveStatus")).andExpect(status().isOk());
            program.mvc.perform(get("/rest/settings/properties")).andExpect(status().isOk());
        }
    }
}
