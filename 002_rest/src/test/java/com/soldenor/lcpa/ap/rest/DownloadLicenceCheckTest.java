package com.soldenor.lcpa.ap.rest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.ap.backend.service.ArchiveStateService;
import com.soldenor.lcpa.ap.backend.service.sa.ArchiveConfigService;
import com.soldenor.stubs.instance.InstanceStub;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** W6: the download start stops at the licence check, since the licence stand-in issues no certificate. */
class DownloadLicenceCheckTest {

    @TempDir
    Path destFolder;

    @Test
    void startArchiveDownloadStopsAtTheLicenceCheck() throws Exception {
        InstanceStub stub = new InstanceStub().start(0);
        System.setProperty("acc_url", stub.getBaseUrl());
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            MockHttpSession session = new MockHttpSession();
            program.mvc.perform(post("/rest/sa/config/validatecode").param("code", "c0de").param("username", "jdoe")
                    .contentType(MediaType.APPLICATION_FORM_URLENCODED).session(session).with(csrf()))
                    .andExpect(jsonPath("$.resultCode").value("1"));
            program.mvc.perform(post("/rest/sa/config/startarchivedownload").param("projectid", stub.getProjectId())
                    .param("product", SupportedProducts.AA.getDisplayName()).contentType(MediaType.APPLICATION_FORM_URLENCODED)
                    .session(session).with(csrf()))
                    .andExpect(jsonPath("$.resultCode").value("1"));
            assertNull(program.context.getBean(ArchiveStateService.class).getArchiveStatus());
            assertFalse(program.context.getBean(ArchiveConfigService.class).isStarted());
            assertFalse(Files.exists(destFolder.resolve("archivefiles")));
        } finally {
            stub.stop();
        }
    }
}
