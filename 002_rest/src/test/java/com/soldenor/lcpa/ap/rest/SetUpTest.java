/*
 * Drives the set-up endpoints of a seeded archive through MockMvc: proxy settings are written,
 * read back and cleared, SMTP settings and recipients are stored, and EmailService mails are
 * captured by a GreenMail server started on a port that was free when probed. A mail raised while
 * nothing listens on that port has to wait and go out once the resend step runs with the server
 * up, so the order of these steps matters. One MockHttpSession is carried through the SMTP,
 * shortcut, date-range and project-name calls. Last, the schedule pop-up flag is checked before
 * and after the updated-text call.
 */
package com.soldenor.lcpa.ap.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.soldenor.lcpa.ap.backend.service.sa.ArchiveConfigService;
import com.soldenor.lcpa.ap.backend.service.viewer.EmailService;

import java.net.ServerSocket;
import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Proxy settings, the SMTP settings and the mails EmailService sends to a GreenMail
 * server (with the resend of a mail that failed while the server was down), the set-up details.
 */
class SetUpTest {

    /**
     * JUnit makes a fresh empty directory for the test and removes it afterwards; it becomes the
     * program's destination folder.
     */
    @TempDir
    Path destFolder;

    @Test
    void configuresProxySmtpAndSendsTheArchiveMails() throws Exception {
        // Binding port 0 lets the system choose a free port, and the socket is closed at once so
        // GreenMail can bind it later; until then nothing listens there, which makes the first
        // mail fail.
        int smtpPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            smtpPort = socket.getLocalPort();
        }
        // try-with-resources closes the program context at the end, even when an assertion fails.
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            SampleArchive.seed(program.context, program.destFolder);
            MockHttpSession session = new MockHttpSession();

            // Before any set-up the proxy address is empty and the port reads "0", both as
            // strings.
            program.mvc.perform(get("/rest/sa/config/getproxy"))
                    .andExpect(jsonPath("$.proxyAddress").value("")).andExpect(jsonPath("$.proxyPort").value("0"));
            // Code "0" is expected, and the next read shows the address and port stored exactly as
            // given.
            program.mvc.perform(get("/rest/sa/config/setproxy").param("proxyaddress", "proxy.example").param("proxyport", "3128"))
                    .andExpect(jsonPath("$.resultCode").value("0"));
            program.mvc.perform(get("/rest/sa/config/getproxy"))
                    .andExpect(jsonPath("$.proxyAddress").value("proxy.example")).andExpect(jsonPath("$.proxyPort").value("3128"));
            // setproxy with no parameters still answers code 0 and empties the address, as the
            // following read shows.
            program.mvc.perform(get("/rest/sa/config/setproxy")).andExpect(jsonPath("$.resultCode").value("0"));
            program.mvc.perform(get("/rest/sa/config/getproxy")).andExpect(jsonPath("$.proxyAddress").value(""));
            // The direct-access check depends on the machine's network, so only the form of the
            // answer is asserted: a bare true or false.
            String direct = program.mvc.perform(get("/rest/sa/config/directinternetaccesscheck")).andExpect(status().isOk())
                    .andReturn().getResponse().getContentAsString();
            assertTrue(direct.equals("true") || direct.equals("false"), direct);

            // The form post needs a CSRF token from Spring Security's test support; several
            // recipients share one field, split by a semicolon, and the SMTP user given here is
            // later the expected sender of every mail.
            program.mvc.perform(post("/rest/sa/config/setsmtpconfig").with(csrf()).session(session)
                    .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                    .param("emailaddress", "owner@example.com;deputy@example.com").param("smtpaddress", "127.0.0.1")
                    .param("smtpport", Integer.toString(smtpPort)).param("smtpusername", "archive@example.com")
                    .param("smtppass", "s3cret").param("sendUpdateNotifications", "true"))
                    .andExpect(jsonPath("$.resultCode").value("0"));
            // The recipient list comes back exactly as stored, semicolon included.
            program.mvc.perform(get("/rest/sa/config/getemailaddress"))
                    .andExpect(jsonPath("$.message").value("owner@example.com;deputy@example.com"));

            // the SMTP server is down: the user-action mail waits in the resend queue
            program.context.getBean(ArchiveConfigService.class).archiveUserActionRequired(new Exception("token expired"));
            // The failed user-action call also sets the update message, answered as a JSON string
            // that asks the user to click update.
            program.mvc.perform(get("/rest/config/archiveupdatemessage"))
                    .andExpect(content().string("\"There was a problem updating your archive. Please click update for more details.\""));

            // The server listens on the probed port and gets the same user and password as were
            // stored through setsmtpconfig.
            GreenMail smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                    .withConfiguration(GreenMailConfiguration.aConfig().withUser("archive@example.com", "s3cret"));
            smtp.start();
            try {
                EmailService email = program.context.getBean(EmailService.class);
                // scheduleSendMail is called through ReflectionTestUtils in place of waiting for a
                // scheduler, so the queued mail goes out now, before the two new mails.
                ReflectionTestUtils.invokeMethod(email, "scheduleSendMail");
                // The two counts passed as "2" show up in the body as "Count of Docs downloaded:
                // 2".
                email.sendUpdateCompleted(SampleArchive.PROJECT_NAME, "2", "2", "http://127.0.0.1:8193", "2-3-2024");
                // The expiry date passed here reappears in the body checked below.
                email.sendCertficateExpiryNotice(SampleArchive.PROJECT_NAME, "2024-12-31");

                // three mails, each to both addresses; the resent one first
                MimeMessage[] received = smtp.getReceivedMessages();
                // Three mails to two recipients each give six messages, since GreenMail keeps one
                // message per recipient.
                assertEquals(6, received.length);
                // Index 0 holds the resent user-action mail, which shows the queue was sent before
                // the new mails.
                assertTrue(GreenMailUtil.getBody(received[0]).contains("requires your attention"));
                StringBuilder all = new StringBuilder();
                for (MimeMessage message : received) {
                    // Each message must name the stored SMTP user as its sender.
                    assertEquals("archive@example.com", message.getFrom()[0].toString());
                    all.append(message.getSubject()).append(": ").append(GreenMailUtil.getBody(message)).append('\n');
                }
                // Subjects and bodies are joined into one text, so each phrase is found whatever
                // the order of the other messages; the joined text is shown when the check fails.
                assertTrue(all.indexOf("Soldenor archive - Update completed: ") >= 0 && all.indexOf("Count of Docs downloaded: 2") > 0
                        && all.indexOf("will stop downloading new data from 2024-12-31") > 0, all.toString());
            } finally {
                // Stopping in finally frees the port even if an assertion above fails.
                smtp.stop();
            }

            // These flags come back as JSON strings, and a fresh archive is not a migrated
            // project.
            program.mvc.perform(get("/rest/sa/config/isMigratedProject")).andExpect(content().string("\"false\""));
            // The schedule pop-up flag stays "false" until createUpdatedText has run and reads
            // "true" after it.
            program.mvc.perform(get("/rest/sa/config/showSchedulePopUp")).andExpect(content().string("\"false\""));
            program.mvc.perform(get("/rest/sa/config/createUpdatedText")).andExpect(content().string("\"true\""));
            program.mvc.perform(get("/rest/sa/config/showSchedulePopUp")).andExpect(content().string("\"true\""));
            // Shortcut creation is checked for an OK status only.
            program.mvc.perform(get("/rest/sa/config/shortcuts").session(session).param("desktop", "true").param("startmenu", "false"))
                    .andExpect(status().isOk());
            // The dates carry a numeric zone offset, and code 0 shows the range was accepted.
            program.mvc.perform(get("/rest/sa/config/setdaterange").session(session)
                    .param("datefrom", "2024-01-01T00:00:00+0000").param("dateto", "2024-06-30T00:00:00+0000"))
                    .andExpect(jsonPath("$.resultCode").value("0"));
            // Only the status is checked here.
            program.mvc.perform(get("/rest/sa/config/getprojectname").session(session)).andExpect(status().isOk());
        }
    }
}
