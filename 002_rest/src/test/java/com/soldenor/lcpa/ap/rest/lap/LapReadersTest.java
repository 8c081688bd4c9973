/*
 * Writes the values a LAP deployment reads from files into a temporary folder and points the
 * reader settings at them through system properties. It then starts the program, runs the proxy,
 * SMTP and OCI readers directly instead of waiting for their schedule, and checks the services
 * they fill. Setting user.home to the same folder is what lets the OCI reader find .oci/config
 * there. Before the readers run, the test also checks that local-DB mode with no configured
 * credentials turns a basic login away.
 */
package com.soldenor.lcpa.ap.rest.lap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.soldenor.lcpa.ap.backend.dto.SmtpConfigDto;
import com.soldenor.lcpa.ap.backend.service.sa.DynamicOCIConfigService;
import com.soldenor.lcpa.ap.backend.service.sa.DynamicProxyService;
import com.soldenor.lcpa.ap.backend.service.sa.DynamicSMTPService;
import com.soldenor.lcpa.ap.backend.service.sa.NetProxyService;
import com.soldenor.lcpa.ap.backend.service.sa.SmtpService;
import com.soldenor.lcpa.ap.rest.ProgramContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On LAP the scheduled readers take proxy, SMTP and OCI settings from the files their settings name. */
class LapReadersTest {

    /**
     * Archive folder for the program.
     */
    @TempDir
    Path destFolder;

    /**
     * Holds one file per setting, and the whole content of each file is the value read.
     */
    @TempDir
    Path mounted;

    @Test
    void readersApplyTheMountedFiles() throws Exception {
        // All files and properties are in place before the context starts, so they are there both
        // for startup and for the direct reader calls.
        Files.writeString(mounted.resolve("OB_PROXY_HOST"), "proxy.example");
        Files.writeString(mounted.resolve("OB_PROXY_PORT"), "3128");
        Files.writeString(mounted.resolve("OB_PROXY_UN"), "egress");
        Files.writeString(mounted.resolve("primarySecret"), "rotated-1");
        Files.writeString(mounted.resolve("SMTP_HOST"), "smtp.example");
        Files.writeString(mounted.resolve("SMTP_PORT"), "2525");
        Files.createDirectories(mounted.resolve(".oci"));
        // The OCI config text is expected back unchanged from the OCI service at the end.
        Files.writeString(mounted.resolve(".oci/config"), "[LAP_UPLOAD]\nregion=us-phoenix-1\n");
        // Selects LAP, and with LDAP disabled, the local-DB login mode checked below.
        System.setProperty("app.product", "Local Archive Plus");
        System.setProperty("app.disable_ldap", "true");
        System.setProperty("lap_proxyHostFile", mounted.resolve("OB_PROXY_HOST").toString());
        System.setProperty("lap_proxyPortFile", mounted.resolve("OB_PROXY_PORT").toString());
        System.setProperty("lap_proxyUserFile", mounted.resolve("OB_PROXY_UN").toString());
        System.setProperty("lap_proxyPwdFile", mounted.resolve("primarySecret").toString());
        System.setProperty("lap_smtpHostFile", mounted.resolve("SMTP_HOST").toString());
        System.setProperty("lap_smtpPortFile", mounted.resolve("SMTP_PORT").toString());
        // Redirects the home folder so that .oci/config resolves under the written folder.
        System.setProperty("user.home", mounted.toString());
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            // local-DB mode without configured credentials: nobody gets in
            program.mvc.perform(get("/rest/launch/state").with(httpBasic("archivist", "s3cret"))).andExpect(status().isUnauthorized());

            // Each reader reads the files its settings name and pushes the values into the
            // services checked next.
            program.context.getBean(DynamicProxyService.class).setProxy();
            program.context.getBean(DynamicSMTPService.class).setSmtpConfig();
            program.context.getBean(DynamicOCIConfigService.class).readOCIConfig();

            NetProxyService proxy = program.context.getBean(NetProxyService.class);
            assertEquals("proxy.example", proxy.getProxyAddress());
            // The port file's text is parsed into an int.
            assertEquals(3128, proxy.getProxyPort());
            assertEquals("egress", proxy.getUserName());
            assertEquals("rotated-1", proxy.getPassword());

            SmtpConfigDto smtp = program.context.getBean(SmtpService.class).getSmtpConfig();
            assertEquals("smtp.example", smtp.getSmtpaddress());
            assertEquals(2525, smtp.getSmtpport());
            // No SMTP user file property is set, so no user name is filled in and update
            // notifications stay off.
            assertNull(smtp.getSmtpusername());
            assertFalse(smtp.isSendUpdateNotifications());

            // The service hands back the config as a stream whose text equals the file byte for
            // byte.
            assertEquals("[LAP_UPLOAD]\nregion=us-phoenix-1\n", IOUtils.toString(
                    program.context.getBean(DynamicOCIConfigService.class).getOCIConfigStream(), StandardCharsets.UTF_8));
        }
    }
}
