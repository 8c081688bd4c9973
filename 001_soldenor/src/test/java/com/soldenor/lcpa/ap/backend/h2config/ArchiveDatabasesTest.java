/*
 * Checks against real H2 files that the archive and info databases start and store rows, and that
 * the document list gives the same filtered, sorted page with and without a Lucene index. One
 * Spring context is built before all tests and closed after them, so both tests share one temp
 * folder and one pair of databases. The first test saves a document and checks the folder-history
 * row; the second saves three documents and lists them through the services twice: once before
 * DocumentIndex builds the index and once after.
 */
package com.soldenor.lcpa.ap.backend.h2config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.EntityListPageResult;
import com.soldenor.lcpa.ap.backend.common.QueryPhase;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.ap.backend.common.service.EntityManagerHelper;
import com.soldenor.lcpa.ap.backend.lucene.DocumentIndex;
import com.soldenor.lcpa.ap.backend.lucene.LuceneIndexReaderManager;
import com.soldenor.lcpa.ap.backend.lucene.LuceneIndexReaderService;
import com.soldenor.lcpa.ap.backend.lucene.LuceneIndexWriterManager;
import com.soldenor.lcpa.ap.backend.lucene.LuceneIndexingService;
import com.soldenor.lcpa.ap.backend.lucene.MailIndex;
import com.soldenor.lcpa.ap.backend.repositories.DocumentRepository;
import com.soldenor.lcpa.ap.backend.service.FolderHistoryService;
import com.soldenor.lcpa.ap.backend.service.sa.DocumentService;
import com.soldenor.lcpa.ap.backend.service.sa.MailService;
import com.soldenor.lcpa.ap.backend.service.viewer.ViewerDocumentService;
import com.soldenor.lcpa.ap.backend.utils.datafilter.DataFilter;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilterBuilder;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.nsis.NsisMessageService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * Starts the two H2 databases as AppConfig imports them, in a fresh destination folder, together
 * with the services the checks go through.
 */
class ArchiveDatabasesTest {

    /**
     * Static so a single folder serves the whole class; rows saved by one test are still there in
     * the other.
     */
    @TempDir
    static Path destFolder;

    static AnnotationConfigApplicationContext ctx;

    @Configuration
    @Import({ArDataSourceConfig.class, ArTxConfig.class, InfoDataSourceConfig.class, InfoTxConfig.class,
            EntityManagerHelper.class, NsisMessageService.class, FolderHistoryService.class,
            LuceneIndexingService.class, LuceneIndexWriterManager.class, LuceneIndexReaderService.class,
            LuceneIndexReaderManager.class, MailIndex.class, DocumentIndex.class, MailService.class,
            DocumentService.class, ViewerDocumentService.class})
    static class TestConfig {
        // Static because a PropertySourcesPlaceholderConfigurer must exist before the
        // configuration's placeholders are resolved; a static bean method lets Spring create it
        // without first creating TestConfig.
        @Bean
        static PropertySourcesPlaceholderConfigurer properties() {
            PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
            Properties props = new Properties();
            // Points the database files at the temp folder; the checks at the end of the first
            // test look for them there.
            props.setProperty("app.destfolder", destFolder.toString());
            // The value is passed on as two words separated by one space.
            props.setProperty("ar_db_pass", "filepass userpass");
            configurer.setProperties(props);
            return configurer;
        }
    }

    @BeforeAll
    static void start() {
        ctx = new AnnotationConfigApplicationContext(TestConfig.class);
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @Test
    void bothDatabasesStartAndStoreEntities() {
        // Sets the product before the folder-history check runs and before the document is saved.
        RuntimeProduct.setProduct(SupportedProducts.SA);
        ctx.getBean(FolderHistoryService.class).checkFolderHistory();
        Document document = new Document();
        document.setDocumentNumber("START-1");
        ctx.getBean(DocumentRepository.class).save(document);

        assertTrue(Files.exists(destFolder.resolve("archive_db.h2.db")));
        assertTrue(Files.exists(destFolder.resolve("archive_info_db.h2.db")));
        EntityManagerHelper ems = ctx.getBean(EntityManagerHelper.class);
        // Reads the count through Number because the driver may hand COUNT(*) back as a Long or
        // another numeric type.
        assertEquals(1, ((Number) ems.getEntityManagerINFO()
                .createNativeQuery("SELECT COUNT(*) FROM ARCHIVE.PROJECT_FOLDER_HISTORY").getSingleResult()).intValue());
        assertEquals(1, ((Number) ems.getEntityManagerAR()
                .createNativeQuery("SELECT COUNT(*) FROM ARCHIVE.DOCUMENT WHERE DOCUMENTNUMBER = 'START-1'")
                .getSingleResult()).intValue());
    }

    @Test
    void documentListFiltersSortsAndPagesInTheLuceneIndex() throws Exception {
        DocumentRepository repository = ctx.getBean(DocumentRepository.class);
        // START-1 from the other test has no title, so only the two Pump documents can match the
        // title filter whichever test runs first.
        repository.save(document("D-003", "Pump station layout"));
        repository.save(document("D-001", "Pump housing detail"));
        repository.save(document("D-002", "Valve schedule"));
        LuceneIndexingService indexing = ctx.getBean(LuceneIndexingService.class);

        // no index yet: EntityQueryBuilder answers; then LuceneQueryBuilder over the built index
        assertNull(indexing.getLucenePath("Document"));
        assertPumpPage(pumpPageByNumberDesc());
        ctx.getBean(DocumentIndex.class).generateIndex(indexing.getDocumentLucenePath());
        assertNotNull(indexing.getLucenePath("Document"));
        // Runs the same query and assertions as before the index was built, so both query paths
        // must give the same page.
        assertPumpPage(pumpPageByNumberDesc());
    }

    private static EntityListPageResult<Document> pumpPageByNumberDesc() {
        DataFilter filter = new DataFilter();
        // Upper-case PUMP finds the titles Pump station layout and Pump housing detail, so the
        // title match ignores case.
        filter.getFilter().put("title", "PUMP");
        filter.getSorting().put("documentNumber", "desc");
        // With one document per page, sorted by number descending, the matches are D-003 on page 1
        // and D-001 on page 2.
        filter.setPage(2);
        filter.setCount(1);
        return ctx.getBean(ViewerDocumentService.class)
                .getFiltered(TypedDataFilterBuilder.createTypedDataFilter(filter, null), QueryPhase.QUERY_ONEPHASE);
    }

    private static void assertPumpPage(EntityListPageResult<Document> page) {
        // The total counts every matching document (two), not the single one on the page, and it
        // comes back as a String.
        assertEquals("2", page.getTotal());
        assertEquals(1, page.getList().size());
        assertEquals("D-001", page.getList().get(0).getDocumentNumber());
    }

    private static Document document(String number, String title) {
        Document document = new Document();
        document.setDocumentNumber(number);
        document.setTitle(title);
        return document;
    }
}
