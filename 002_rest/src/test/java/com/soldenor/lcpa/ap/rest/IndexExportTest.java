/*
 * Seeds an archive and drives the /rest/indexing exports: the Excel document index, and the mail
 * index as PDF and as EML. It then reads each output back with POI, PdfTextExtractor or a plain
 * file read. Data is changed beforehand inside transactions on the archive's transaction manager,
 * so each export reads the committed values. The test ends by checking the status endpoints and
 * the Content-Disposition header of a download.
 */
package com.soldenor.lcpa.ap.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.soldenor.lcpa.ap.backend.common.service.EntityManagerHelper;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.Mail;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** The Excel document index, the mail index as PDF (with the font file) and as EML, their status and download. */
class IndexExportTest {

    /**
     * This fresh folder is the program's destination, so runtime/font.ttf and the index/ output
     * folders are created under it.
     */
    @TempDir
    Path destFolder;

    @Test
    void exportsDocumentAndMailIndexes() throws Exception {
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            SampleArchive ids = SampleArchive.seed(program.context, program.destFolder);
            // The copy happens only if the file exists, so the test also runs on systems without
            // it.
            Path font = Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"); // the optional font file, where the system has it
            if (Files.exists(font)) {
                Files.copy(font, destFolder.resolve("runtime/font.ttf"));
            }

            // a project field labelled like the standard "Discipline" column, with another value
            TransactionTemplate transaction = new TransactionTemplate(
                    program.context.getBean("transactionManagerH2AR", PlatformTransactionManager.class));
            // The TransactionTemplate commits the change to the managed Document before the export
            // runs, so the export sees "Pipework".
            transaction.executeWithoutResult(status -> program.context.getBean(EntityManagerHelper.class).getEntityManagerAR()
                    .find(Document.class, ids.docB).getProjectFields().get("discipline").setValue("Pipework"));
            program.mvc.perform(get("/rest/indexing/docindex")).andExpect(jsonPath("$.resultCode").value("0"));
            // The zip download must succeed, and its bytes are read straight from the response.
            byte[] zip = program.mvc.perform(get("/rest/indexing/downloadindex/doc")).andExpect(status().isOk())
                    .andReturn().getResponse().getContentAsByteArray();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                // The first entry is docIndex_0001.xlsx. XSSFWorkbook reads from the zip stream
                // positioned at that entry.
                assertEquals("docIndex_0001.xlsx", in.getNextEntry().getName());
                Sheet sheet = new XSSFWorkbook(in).getSheetAt(0);
                assertEquals("Document No", sheet.getRow(0).getCell(0).getStringCellValue());
                assertTrue(sheet.getRow(1).getCell(0).getStringCellValue().startsWith("D-00"));
                // the file link is a formula Excel opens, written without a leading "="
                assertTrue(sheet.getRow(1).getCell(1).getCellFormula().startsWith("HYPERLINK(\"../archivefiles/2024-01-10/D-00"),
                        sheet.getRow(1).getCell(1).getCellFormula());
                // The header row's titles are collected to locate the project field's column by
                // label.
                List<String> titles = new ArrayList<>();
                sheet.getRow(0).forEach(cell -> titles.add(cell.getStringCellValue()));
                // The standard Discipline column comes first, at index 6. lastIndexOf finds the
                // project field's column, which must lie to its right.
                int projectColumn = titles.lastIndexOf("Discipline");
                assertTrue(projectColumn > 6, titles.toString());
                for (Row row : sheet) {
                    if (row.getCell(0).getStringCellValue().equals("D-002")) {
                        assertEquals("Piping", row.getCell(6).getStringCellValue());
                        // For D-002, the standard column shows "Piping" and the project column
                        // shows "Pipework", so equal labels do not merge their values.
                        assertEquals("Pipework", row.getCell(projectColumn).getStringCellValue());
                    }
                }
            }

            // a plain-text body with "<" and "&" in it
            transaction.executeWithoutResult(status -> program.context.getBean(EntityManagerHelper.class).getEntityManagerAR()
                    .find(Mail.class, ids.mail1).setMailData("Please review the housing detail.\nFlow < 5 l/s & rising.\nRegards, Jane"));
            // The true variant writes one PDF per mail under index/pdf/<date>/, named <mail
            // number>-<mail id>, as in MAIL-001-m-1.pdf.
            program.mvc.perform(get("/rest/indexing/mailindex/true").param("useFontFile", "true"))
                    .andExpect(jsonPath("$.resultCode").value("0"));
            Path pdf = destFolder.resolve("index/pdf/2024-02-01/MAIL-001-m-1.pdf");
            String text = new PdfTextExtractor(new PdfReader(pdf.toString())).getTextFromPage(1);
            assertTrue(text.contains("Pump housing for review") && text.contains("site-notes.txt") && text.contains("Please review")
                    && text.contains("Flow < 5 l/s & rising."), text);
            program.mvc.perform(get("/rest/indexing/fontoptenablestatus"))
                    .andExpect(jsonPath("$.message").value("true")).andExpect(jsonPath("$.messageId").value("true"));

            // The false variant writes .eml files under index/eml/ instead.
            program.mvc.perform(get("/rest/indexing/mailindex/false")).andExpect(jsonPath("$.resultCode").value("0"));
            // Reading as ISO-8859-1 decodes any byte, so the header and body checks cannot fail on
            // decoding.
            String eml = Files.readString(destFolder.resolve("index/eml/2024-02-02/MAIL-002-m-2.eml"), StandardCharsets.ISO_8859_1);
            assertTrue(eml.contains("Subject: RE: Pump housing for review") && eml.contains("MAIL-001"), eml);

            // checkindex gives an array per index kind, with the zip name at index 3.
            program.mvc.perform(get("/rest/indexing/checkindex"))
                    .andExpect(jsonPath("$.doc[3]").value("docIndex.zip"))
                    .andExpect(jsonPath("$.pdf[3]").value("pdfIndex.zip"))
                    .andExpect(jsonPath("$.eml[3]").value("emlIndex.zip"));
            program.mvc.perform(get("/rest/indexing/downloadprogress/pdf"))
                    .andExpect(jsonPath("$.message").value("Complete")).andExpect(jsonPath("$.messageId").value("100"));
            // The EML zip is sent as an attachment named emlIndex.zip.
            program.mvc.perform(get("/rest/indexing/downloadindex/eml")).andExpect(status().isOk())
                    .andExpect(header().string("Content-Disposition", "attachment; filename=\"emlIndex.zip\""));
        }
    }
}
