/*
 * Starts LAP with LDAP disabled and one configured username and password, then checks basic logins
 * and the CSRF flow. Only the exact pair gets 200; a wrong password, a wrong user or no
 * credentials get 401, and the desktop-only sa path gets 403 even with the right pair. A POST must
 * carry the token from /rest/authentication/csrf in the same session. Without the token it gets
 * 403; with it, the request passes security and gets 405, because the endpoint does not take POST.
 */
package com.soldenor.lcpa.ap.rest.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.ap.rest.ProgramContext;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

/** LAP in local-DB mode takes the configured user only; the product rules deny or ask for a login. */
class LapLocalAuthenticationTest {

    @TempDir
    Path destFolder;

    @Test
    void configuredUserGetsInOthersAndAnonymousDoNot() throws Exception {
        // All four properties are set before the context starts, because the product and the login
        // mode are chosen at startup.
        System.setProperty("app.product", "Local Archive Plus");
        System.setProperty("app.disable_ldap", "true");
        System.setProperty("local.authentication.username", "archivist");
        System.setProperty("local.authentication.password", "s3cret");
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            // The runtime product is resolved from the app.product property.
            assertEquals(SupportedProducts.LAP, RuntimeProduct.getProduct());
            program.mvc.perform(get("/rest/launch/state")).andExpect(status().isUnauthorized());
            program.mvc.perform(get("/rest/launch/state").with(httpBasic("archivist", "wrong"))).andExpect(status().isUnauthorized());
            program.mvc.perform(get("/rest/launch/state").with(httpBasic("intruder", "s3cret"))).andExpect(status().isUnauthorized());
            program.mvc.perform(get("/rest/launch/state").with(httpBasic("archivist", "s3cret"))).andExpect(status().isOk());
            // desktop-only parts are closed on LAP, even to the configured user
            program.mvc.perform(get("/rest/sa/config/archiveStatus").with(httpBasic("archivist", "s3cret"))).andExpect(status().isForbidden());

            // the token handed out by /rest/authentication/csrf is what a POST needs
            MvcResult csrf = program.mvc.perform(get("/rest/authentication/csrf")).andExpect(status().isOk()).andReturn();
            // The session is kept and sent with both POSTs, so the token checked is the one issued
            // to that session.
            MockHttpSession session = (MockHttpSession) csrf.getRequest().getSession();
            String body = csrf.getResponse().getContentAsString();
            // The header name is read from the answer rather than fixed in the test.
            String header = JsonPath.read(body, "$.headerName");
            String token = JsonPath.read(body, "$.token");
            // Right credentials without the token are still refused by the CSRF check.
            program.mvc.perform(post("/rest/launch/state").session(session).with(httpBasic("archivist", "s3cret")))
                    .andExpect(status().isForbidden());
            // A 405 instead of 403 shows the request got through security and reached a path that
            // has no POST handler.
            program.mvc.perform(post("/rest/launch/state").session(session).header(header, token).with(httpBasic("archivist", "s3cret")))
                    .andExpect(status().isMethodNotAllowed());
        }
    }
}
