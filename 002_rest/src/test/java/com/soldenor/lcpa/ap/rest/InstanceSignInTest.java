/*
 * Drives the sign-in flow with an instance and the licence-dependent endpoints through one shared
 * program context, with an InstanceStub whose base URL is given to the program as acc_url. The
 * first test walks the OAuth steps in one MockHttpSession: status, redirect, the callback servlet,
 * code validation and the token endpoints. It expects each licence step to report a refusal. The
 * second test calls the certificate and download endpoints without a session. It checks that the
 * refused download left no archive status, no started service and no archivefiles folder.
 */
package com.soldenor.lcpa.ap.rest;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.ap.backend.service.ArchiveStateService;
import com.soldenor.lcpa.ap.backend.service.sa.ArchiveConfigService;
import com.soldenor.stubs.instance.InstanceStub;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** Sign-in with the instance, the licence checks and the download start behind them, against the stand-ins. */
class InstanceSignInTest {

    @TempDir
    static Path destFolder;
    static InstanceStub stub;
    static ProgramContext program;

    @BeforeAll
    static void start() throws Exception {
        stub = new InstanceStub().start(0);
        // Must be set before ProgramContext.start, so the context refreshed there is built while
        // acc_url already names the stub.
        System.setProperty("acc_url", stub.getBaseUrl());
        program = ProgramContext.start(destFolder);
    }

    @AfterAll
    static void stop() {
        program.close();
        stub.stop();
    }

    @Test
    void signInReachesTheLicenceSystemWhichRefusesTheCode() throws Exception {
        // One session is passed to every request of the flow, so whatever the endpoints keep in it
        // reaches the later steps.
        MockHttpSession session = new MockHttpSession();
        String instance = stub.getBaseUrl();
        program.mvc.perform(get("/rest/sa/config/oauthstatus").param("instance", instance).session(session))
                .andExpect(jsonPath("$.uri").value(instance));
        program.mvc.perform(get("/rest/sa/config/oauthredirect").param("instance", instance).session(session))
                .andExpect(redirectedUrl(instance + "/Logon?Action=StartOAuth&client_id=YOUR_OAUTH_CLIENT_ID"
                        + "&redirect_uri=https://localhost:8080/sa/rest/config/getoauthtoken"));

        // The callback servlet is called directly, outside MockMvc; it turns the external callback
        // path into the /rest mapping with the code carried over as a query parameter.
        MockHttpServletResponse callback = new MockHttpServletResponse();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/sa/rest/config/getoauthtoken");
        request.setParameter("code", "c0de");
        new CallbackServlet().doGet(request, callback);
        assertEquals("/rest/sa/config/getoauthtoken?code=c0de", callback.getRedirectedUrl());
        MockHttpServletResponse plusCallback = new MockHttpServletResponse();
        MockHttpServletRequest plusRequest = new MockHttpServletRequest("GET", "/sa/rest/config/getoauthtoken");
        // A code with '+', '/' and '=' checks the re-encoding: in the forwarded query they come
        // back as %2B, %2F and %3D.
        plusRequest.setParameter("code", "c0de+1/2=");
        new CallbackServlet().doGet(plusRequest, plusCallback);
        assertEquals("/rest/sa/config/getoauthtoken?code=c0de%2B1%2F2%3D", plusCallback.getRedirectedUrl());
        // The URL forwarded by the first callback is replayed on the same session to finish the
        // token step.
        program.mvc.perform(get(callback.getRedirectedUrl()).session(session))
                .andExpect(redirectedUrl("/sa/archive-config?message=true"));

        program.mvc.perform(post("/rest/sa/config/validatecode").param("code", "c0de").param("username", "jdoe")
                .contentType(MediaType.APPLICATION_FORM_URLENCODED).session(session).with(csrf())).andExpect(jsonPath("$.resultCode").value("1"));
        program.mvc.perform(get("/rest/sa/config/checkauthdetails").session(session))
                .andExpect(jsonPath("$.tokenValid").value(false));
        program.mvc.perform(get("/rest/sa/config/getlobbytoken").param("code", "l0bby").param("state", "s")
                .session(session)).andExpect(redirectedUrl("/sa/archive-config?jump=true"));
    }

    @Test
    void certificateChecksSayTheLicenceSystemRefused() throws Exception {
        // No session here, so nothing the first test kept in its session is seen; only the static
        // program context is shared between the tests.
        program.mvc.perform(get("/rest/sa/config/getcertificateprojectlist"))
                .andExpect(jsonPath("$.resultCode").value("1"))
                .andExpect(content().string(containsString("Unable to connect")));
        program.mvc.perform(get("/rest/sa/config/checkcertificateexpiry").param("projectId", stub.getProjectId()))
                .andExpect(jsonPath("$.validCertificate").value(false));
        // the download start stops at the licence check
        program.mvc.perform(post("/rest/sa/config/startarchivedownload").param("projectid", stub.getProjectId())
                .param("product", SupportedProducts.AA.getDisplayName()).contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .with(csrf())).andExpect(jsonPath("$.resultCode").value("1"));
        // These three checks show the refused start left nothing behind: no status row, the config
        // service not marked started, and no files folder.
        assertNull(program.context.getBean(ArchiveStateService.class).getArchiveStatus());
        assertFalse(program.context.getBean(ArchiveConfigService.class).isStarted());
        assertFalse(Files.exists(destFolder.resolve("archivefiles")));
    }
}
