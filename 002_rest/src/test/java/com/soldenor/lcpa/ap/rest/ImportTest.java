package com.soldenor.lcpa.ap.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.dto.CertificateDetailsDto;
import com.soldenor.lcpa.ap.backend.service.ArchiveStateService;
import com.soldenor.lcpa.ap.backend.service.sa.DocumentService;
import com.soldenor.lcpa.ap.backend.service.sa.MailService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.MediaType;

/**
 * A second archive of the same project, made by the program in a sibling folder, is
 * listed beside this one and imported into it (rows, files, Lucene index).
 */
class ImportTest {

    @TempDir
    Path workspace;

    @Test
    void importsAndListsAnotherArchiveOfTheProject() throws Exception {
        Path other = workspace.resolve("archive-2023");
        try (ProgramContext program = ProgramContext.start(other)) {
            SampleArchive.seed(program.context, program.destFolder);
            Thread.sleep(2000); // the start-up's own background work (DB indexes, proxy detection) ends first
        }
        // what the import reads from the other folder: its key, its properties and its archive id
        Files.copy(other.resolve("runtime/propkey"), other.resolve("propkey"));
        Files.copy(Paths.get(ProgramContext.class.getResource("/config.properties").toURI()), other.resolve("config.properties"));

        Path current = workspace.resolve("archive");
        try (ProgramContext program = ProgramContext.start(current)) {
            Thread.sleep(4000); // here too: its sequence restarts would clash with the import's inserts
            // a download of the same project has begun here
            CertificateDetailsDto cert = new CertificateDetailsDto();
            cert.setProjectId(SampleArchive.PROJECT_ID);
            cert.setProduct(RuntimeProduct.getProduct().getDisplayName());
            program.context.getBean(ArchiveStateService.class).setProjectInfo(cert, SampleArchive.PROJECT_NAME);
            // with a document of its own in its index
            program.mvc.perform(post("/rest/document").with(csrf()).contentType(MediaType.APPLICATION_JSON).content("{\"documentNumber\":\"D-900\"}"));
            String key = current.getName(0).toString().substring(0, 1) + current.getFileName();
            program.mvc.perform(get("/rest/config/reindex").param("key", key).param("entity", "doc"));

            program.mvc.perform(get("/rest/sa/config/getallarchives").param("currentUrl", "http://localhost"))
                    .andExpect(jsonPath("$.length()").value(1))
                    .andExpect(jsonPath("$[0].projectName").value(SampleArchive.PROJECT_NAME))
                    .andExpect(jsonPath("$[0].folderPath").value(other.toString()));

            // a folder of the project without its archive database is refused, and no import stays running
            Path incomplete = workspace.resolve("archive-incomplete");
            Files.createDirectories(incomplete.resolve("config"));
            for (String file : new String[] {"propkey", "config.properties", "config/archive.id"}) {
                Files.copy(other.resolve(file), incomplete.resolve(file));
            }
            program.mvc.perform(post("/rest/sa/config/import").with(csrf()).param("path", incomplete.toString()))
                    .andExpect(jsonPath("$.message").value("unable to open import archive database"));
            program.mvc.perform(get("/rest/sa/config/importcount")).andExpect(jsonPath("$.message").value("-1"));

            program.mvc.perform(post("/rest/sa/config/import").with(csrf()).param("path", other.toString()))
                    .andExpect(jsonPath("$.message").value("imported"));
            program.mvc.perform(get("/rest/sa/config/importcount")).andExpect(jsonPath("$.message").value("-1"));

            assertEquals(5, program.context.getBean(DocumentService.class).getDocCount());
            assertEquals(2, program.context.getBean(MailService.class).getMailCount());
            assertTrue(Files.exists(current.resolve("archivefiles/2024-01-10/D-001_B.pdf")));
            assertTrue(Files.exists(current.resolve("archivefiles/2024-02-01/mail/site-notes.txt")));
            try (DirectoryReader mails = DirectoryReader.open(FSDirectory.open(current.resolve("lucene/mail")))) {
                assertEquals(2, mails.numDocs());
            }
            program.mvc.perform(get("/rest/viewer/document").param("filter[documentNumber]", "D-900").param("twophasecount", "true"))
                    .andExpect(content().string("[\"1\"]"));
        }
    }
}
