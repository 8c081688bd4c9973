/*
 * Starts the program on an empty per-test folder and checks what a first launch shows. The product
 * is AA, both H2 database files are created in the folder, the launch state is archive-config, and
 * the archive-config UI page answers with a redirect.
 */
package com.soldenor.lcpa.ap.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start-up of the back end: a fresh install folder gets both databases and product AA. */
class LaunchStateTest {

    @TempDir
    Path destFolder;

    @Test
    void freshArchiveStartsWithBothDatabasesAndAsksForConfiguration() throws Exception {
        // Try-with-resources closes the Spring context even when an assertion fails, and does so
        // before JUnit removes the temporary folder.
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            assertEquals(SupportedProducts.AA, RuntimeProduct.getProduct());
            assertTrue(Files.exists(destFolder.resolve("archive_db.h2.db")));
            assertTrue(Files.exists(destFolder.resolve("archive_info_db.h2.db")));
            program.mvc.perform(get("/rest/launch/state")).andExpect(status().isOk())
                    .andExpect(content().string(org.hamcrest.Matchers.containsString("\"state\":\"archive-config\"")));
            program.mvc.perform(get("/rest/launch/isArchiveBellowViewableThreshold")).andExpect(status().isOk());
            // The servlet path is set to the page path because the default request from
            // ProgramContext uses /rest.
            program.mvc.perform(get("/sa/archive-config").servletPath("/sa/archive-config"))
                    .andExpect(status().is3xxRedirection());
        }
    }
}
