/*
 * Runs a full download under product SA, revises one document on the InstanceStub, and downloads
 * again. The checks show the second run handles only the revised document: it attempts one
 * metadata record and adds one row, marked current, while the old revision's row stays.
 */
package com.soldenor.lcpa.ap.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.ap.backend.service.ArchiveStateService;
import com.soldenor.lcpa.model.entity.info.ArchiveStatus;
import com.soldenor.stubs.instance.InstanceStub;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A partial update (product SA): the second run fetches, through the integrity list, only the new revision of a document. */
class ArchiveUpdateSaTest {

    @TempDir
    Path destFolder;

    @Test
    void updateFetchesOnlyTheNewRevision() throws Exception {
        // The product must be set before the context starts, as the assertion below confirms. The
        // property is never cleared, so later tests in the same JVM also run as SA.
        System.setProperty("app.product", SupportedProducts.SA.getDisplayName());
        InstanceStub stub = new InstanceStub().start(0);
        try (ProgramContext program = ProgramContext.start(destFolder)) {
            assertEquals(SupportedProducts.SA, RuntimeProduct.getProduct());
            ArchiveDownloadTest.download(program, stub);
            assertEquals("3", ArchiveDownloadTest.query(program, "SELECT COUNT(*) FROM ARCHIVE.DOCUMENT"));

            // After this, document number HBU-SPC-0002 has 1000004 as its newest document id, as
            // the final query expects.
            stub.reviseDocument("1000002", "1000004", "1");
            ArchiveDownloadTest.download(program, stub);

            ArchiveStatus status = program.context.getBean(ArchiveStateService.class).getArchiveStatus();
            assertEquals("COMPLETE", status.getStatus());
            // Only the revised document's metadata was attempted on the second run.
            assertEquals(1L, status.getDocMetaDataAttempted());
            assertEquals(100.0, status.getTotalArchivePercentage());
            // 3 rows + 1 new revision = 4, so the earlier revision's row is kept.
            assertEquals("4", ArchiveDownloadTest.query(program, "SELECT COUNT(*) FROM ARCHIVE.DOCUMENT"));
            assertEquals("1000004", ArchiveDownloadTest.query(program,
                    "SELECT DOCUMENT_ID FROM ARCHIVE.DOCUMENT WHERE DOCUMENTNUMBER = 'HBU-SPC-0002' AND CURRENT = TRUE"));
        } finally {
            stub.stop();
        }
    }
}
