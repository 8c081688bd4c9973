/*
 * Starts the program over an empty folder, seeds a sample archive into it and calls the package
 * viewer's REST endpoints with MockMvc, checking one value of each answer. The ids that seeding
 * returns are the path segments of the per-item URLs, so every expected value depends on the rows
 * that seeding writes. All requests are GETs against the same running context, and the context is
 * closed when the try block ends.
 */
package com.soldenor.lcpa.ap.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.web.servlet.MockMvc;

/** /rest/viewer/package over package rows in the archive. */
class ViewerPackageEndpointsTest {

    /**
     * JUnit creates a fresh empty folder for each test, and the program uses it as its archive
     * folder, so rows left by other runs cannot affect the counts below.
     */
    @TempDir
    Path destFolder;

    @Test
    void packagesAnswerTreesVersionsEventsPeopleMailsAndFiles() throws Exception {
        // Try-with-resources closes the program context even when an expectation fails partway.
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            // Seeding writes its rows through the running context, and the returned ids (packages,
            // versions, documents, mails, files) are used in the URLs below.
            SampleArchive archive = SampleArchive.seed(program.context, destFolder);
            MockMvc mvc = program.mvc;
            // Base path of the endpoints that act on one package.
            String pack = "/rest/viewer/package/" + archive.package1;

            // the child shows under its parent; asked for ancestors, the child's parent is listed once
            mvc.perform(get("/rest/viewer/package"))
                    .andExpect(jsonPath("$.data.length()").value(1))
                    .andExpect(jsonPath("$.metadata[0].leaf").value(false))
                    .andExpect(jsonPath("$.totalSize").value(2));
            // a page that leaves rows over says there is more; the last page does not
            mvc.perform(get("/rest/viewer/package").param("count", "1")).andExpect(jsonPath("$.hasMore").value(true));
            // With two rows in total and one row per page, the test treats page 2 as the last
            // page, so hasMore turns false there.
            mvc.perform(get("/rest/viewer/package").param("page", "2").param("count", "1"))
                    .andExpect(jsonPath("$.hasMore").value(false));
            // A title filter combined with the ancestors mode still answers with pk-1 as its first
            // row.
            mvc.perform(get("/rest/viewer/package").param("filter[title]", "part").param("showAll", "showancestors"))
                    .andExpect(jsonPath("$.data[0].packageId").value("pk-1"));
            // Without a filter, the ancestors mode gives a single top row, matching the one
            // top-level row of the plain listing.
            mvc.perform(get("/rest/viewer/package").param("showAll", "showancestors"))
                    .andExpect(jsonPath("$.data.length()").value(1));
            // Project field values are keyed by field identifier, and "zone" is the same
            // identifier that /projectFields reports.
            mvc.perform(get(pack)).andExpect(jsonPath("$.projectFields.zone.value").value("North"));
            // Metadata is looked up by package number as a query parameter, not by the id in the
            // path.
            mvc.perform(get("/rest/viewer/package/metadata").param("packageNumber", "PKG-001"))
                    .andExpect(jsonPath("$[0].packageCollaborators[0].userId.userName").value("Jane Doe"));
            // These list endpoints answer plain JSON string arrays, and the whole body is compared
            // as text, so any extra entry or change of order fails the check.
            mvc.perform(get("/rest/viewer/package/administrators")).andExpect(content().string("[\"Jane Doe\"]"));
            mvc.perform(get("/rest/viewer/package/editors")).andExpect(content().string("[\"John Roe\"]"));
            mvc.perform(get("/rest/viewer/package/distributors")).andExpect(content().string("[\"Harbour Works\"]"));
            mvc.perform(get("/rest/viewer/package/packageTypes")).andExpect(content().string("[\"Design package\"]"));
            mvc.perform(get("/rest/viewer/package/projectFields")).andExpect(jsonPath("$[0].identifier").value("zone"));
            // Versions of the seeded package; its first version id is the one seeding wrote.
            mvc.perform(get(pack + "/versions")).andExpect(jsonPath("$[0].versionId").value("v-1"));
            mvc.perform(get(pack + "/relatedPackages")).andExpect(jsonPath("$[1]").value("1"));
            mvc.perform(get(pack + "/events")).andExpect(jsonPath("$[0].changes[0].objectIds[0].name").value("D-001"));
            mvc.perform(get(pack + "/attacments")).andExpect(jsonPath("$[0].fileName").value("pump-spec.txt"));
            // Documents are listed per version id, not per package id.
            mvc.perform(get("/rest/viewer/package/" + archive.version1 + "/documents"))
                    .andExpect(jsonPath("$[0].document.documentNumber").value("D-001"));
            // Looking up by document id nests the owning package under the document's version.
            mvc.perform(get("/rest/viewer/package/" + archive.docA + "/packageByDocId"))
                    .andExpect(jsonPath("$[0].version.packages.packageId").value("pk-1"));
            // Both seeded mails lead back to the same package.
            mvc.perform(get("/rest/viewer/package/" + archive.mail1 + "/packages")).andExpect(jsonPath("$[0].packageId").value("pk-1"));
            mvc.perform(get("/rest/viewer/package/" + archive.mail2 + "/packages")).andExpect(jsonPath("$[0].packageId").value("pk-1"));
            mvc.perform(get(pack + "/mails/inbox")).andExpect(jsonPath("$[0].mail.mailNo").value("MAIL-001"));
            // The sent box answers the exact body ["0"] rather than a list of mail rows.
            mvc.perform(get(pack + "/mails/sentbox")).andExpect(content().string("[\"0\"]"));
            mvc.perform(get(pack + "/transmittals")).andExpect(jsonPath("$[0].transmittalId").value("tr-1"));
            // Transmitted mails come back grouped, with each mail listed as a child of its entry.
            mvc.perform(get(pack + "/transmitted")).andExpect(jsonPath("$[0].children[0].mailNo").value("MAIL-001"));
            mvc.perform(get(pack + "/getCollaborator")).andExpect(jsonPath("$[0].role").value("ADMINISTRATOR"));
            mvc.perform(get(pack + "/getDistributor")).andExpect(jsonPath("$[0].groupId.groupName").value("Pump team"));

            // File endpoints take the id of a file, not of a package.
            String file = "/rest/viewer/package/" + archive.packageFile;
            // /file streams the raw file content as the response body.
            mvc.perform(get(file + "/file")).andExpect(content().string("Pump specification."));
            // /files answers a zip archive, and zipEntries reads back its entry names, of which
            // exactly one is expected.
            assertEquals(List.of("pump-spec.txt"), SampleArchive.zipEntries(
                    mvc.perform(get(file + "/files")).andReturn().getResponse().getContentAsByteArray()));
            // An id with no file answers a JSON result with resultCode "1" instead of file bytes;
            // the HTTP status is not checked.
            mvc.perform(get("/rest/viewer/package/999/file")).andExpect(jsonPath("$.resultCode").value("1"));
        }
    }
}
