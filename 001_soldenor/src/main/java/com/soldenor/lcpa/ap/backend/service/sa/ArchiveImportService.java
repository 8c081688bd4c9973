/*
 * Imports another archive into the local one. It checks the import folder, decrypts the import
 * database password, opens a separate JPA connection to that database, and feeds documents, field
 * types, mails and mail threads page by page to the document and mail download clients, copying
 * their stored files alongside. Regular archive updates are disabled while this runs, and the
 * shared totalCount field counts down the remaining entities for getToProcessCount. importArchive
 * returns null on success or a message on failure, and rebuilds the Lucene index at the end.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.common.service.CipherServiceImpl;
import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.lucene.LuceneIndexingService;
import com.soldenor.lcpa.ap.backend.service.ArchiveStateService;
import com.soldenor.lcpa.ap.backend.service.sa.archiveimport.JpaEntityManagerFactory;
import com.soldenor.lcpa.archive.manager.ArchiveDocumentDownloadClient;
import com.soldenor.lcpa.archive.manager.ArchiveMailDownloadClient;
import com.soldenor.lcpa.archive.manager.DictValueLocalManager;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.DocumentEventLog;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailThread;
import com.soldenor.lcpa.model.entity.lcpa.OAuthDetails;
import com.soldenor.lcpa.model.entity.lcpa.ProjectInfo;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ArchiveImportService extends GenericCRUDService<OAuthDetails> {
  private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveImportService.class);
  @Autowired
  JpaEntityManagerFactory jpaEntityManagerFactory;
  @Autowired
  ArchiveStateService archiveStateService;
  @PersistenceContext(unitName = "persistenceUnitAR")
  private javax.persistence.EntityManager em;
  @Autowired
  ArchiveDocumentDownloadClient archiveDocumentDownloadClient;
  @Autowired
  ArchiveMailDownloadClient archiveMailDownloadClient;
  @Autowired
  DictValueLocalManager dictValueLocalManager;
  @Value("${app.destfolder}")
  private String destFolder;
  @Value("${app.filesfolder}")
  private String filesFolder;
  @Autowired
  LuceneIndexingService luceneIndexingService;
  @Autowired
  ArchiveConfigService archiveConfigService;

  /**
   * Progress counter: -1 when no import runs, 1 while an import has started but has not counted
   * rows yet, otherwise the number of entities still to process.
   */
  long totalCount = -1;

  /**
   * The folder, its propkey and config.properties files, and a non-empty local project id must all
   * exist before any file or database is opened.
   */
  public String importArchive(String path) {
    LOGGER.info("importing archive from " + path);
    if (!new File(path).exists()) return "path doesn't exist";
    if (!new File(path + File.separator + "propkey").exists()) return path + "\\propkey file doesn't exist";
    if (!new File(path + File.separator + "config.properties").exists()) return path + "\\config.properties file doesn't exist";
    String localProjectSoldenorId = archiveStateService.getProjectInfo().getProjectSoldenorId();
    if (localProjectSoldenorId ==null || localProjectSoldenorId.isEmpty()) return "no soldenor project id in local database";

    String dbPass = null;
    FileReader fileReader = null;
    try {
      fileReader = new FileReader(path + File.separator + "config.properties");
      CipherServiceImpl cipherService = new CipherServiceImpl();
      cipherService.init(path + File.separator + "propkey", path + File.separator + "config" + File.separator + "archive.id");
      Properties props = new Properties();
      props.load(fileReader);
      dbPass = props.getProperty("ar_db_pass");
      if (dbPass == null) return "no db pass in the property file";
      // The stored value carries a "DYNAMIC:" prefix that is cut off by length before it is
      // decrypted with the key material from propkey and config/archive.id.
      dbPass = cipherService.generateSymmetric(dbPass.substring("DYNAMIC:".length()));
      // A value without a space gets one inserted at its midpoint by integer division, so
      // "abcdefg" becomes "abc defg".
      if (!dbPass.contains(" ")) {
        dbPass = dbPass.substring(0, dbPass.length() / 2) + " " + dbPass.substring(dbPass.length() / 2);
      }
    } catch (Exception e) {
      LOGGER.error("unable to read import archive database password", e);
      return "unable to read import archive database password";
    } finally {
      if (fileReader != null) try {
        fileReader.close();
      } catch (IOException ioException) {
        LOGGER.error("unable to read import archive database password", ioException);
        return "unable to read import archive database password";
      }
    }

    EntityManager importEm = null;
    EntityManagerFactory managerFactory = null;
    boolean updatesDisabled = false;
    try {
      // Set to 1 before the counts are known, so a progress poll already sees pending work instead
      // of the idle value -1.
      totalCount = 1;
      String importProjectSoldenorId = null;
      managerFactory = jpaEntityManagerFactory.entityManagerFactory(path, dbPass);
      importEm = managerFactory.createEntityManager();
      TypedQuery<ProjectInfo> query = importEm.createQuery(
          "SELECT c FROM ProjectInfo c", ProjectInfo.class);
      List<ProjectInfo> resultList = query.setMaxResults(1).getResultList();
      if (resultList !=null && !resultList.isEmpty()) {
        importProjectSoldenorId = resultList.get(0).getProjectSoldenorId();
      }
      // The import is refused unless both databases carry the same project id, compared ignoring
      // case, and no regular update is running.
      if(importProjectSoldenorId ==null || importProjectSoldenorId.isEmpty()) return "no soldenor project id in import database";
      if(!localProjectSoldenorId.equalsIgnoreCase(importProjectSoldenorId)) return "soldenor project id in local database doesn't match project id in import database. "+ localProjectSoldenorId+" / "+importProjectSoldenorId;
      if(archiveConfigService.isStarted()) return "archive is updating now, please try again later";

      // From here the flag tells the catch block to re-enable updates and stop both clients. Both
      // clients are pointed at the local archivefiles folder before any entity reaches them.
      archiveConfigService.disableUpdates();
      updatesDisabled = true;
      archiveDocumentDownloadClient.enableProcessing();
      archiveDocumentDownloadClient.setArchiveFilesPath(filesFolder + File.separator + "archivefiles");
      archiveMailDownloadClient.enableProcessing();
      archiveMailDownloadClient.setArchiveFilesPath(filesFolder + File.separator + "archivefiles");
      dictValueLocalManager.loadLocalCache();
      Query queryTotal = importEm.createQuery("Select count(f.id) from Document f");
      long docCountResult = (long) queryTotal.getSingleResult();
      queryTotal = importEm.createQuery("Select count(f.id) from Mail f");
      long mailCountResult = (long) queryTotal.getSingleResult();
      queryTotal = importEm.createQuery("Select count(f.id) from MailThread f");
      long mailThreadCountResult = (long) queryTotal.getSingleResult();
      queryTotal = importEm.createQuery("Select count(f.id) from FieldType f");
      long fieldTypeCountResult = (long) queryTotal.getSingleResult();
      // The four counts add up to the counter's start value: 2500 documents, 10 field types, 400
      // mails and 50 threads give 2960, which reaches 0 after the last thread.
      this.totalCount = docCountResult + mailCountResult + mailThreadCountResult + fieldTypeCountResult;
      LOGGER.info("import db document count: " + docCountResult);
      LOGGER.info("import db FieldType count: " + fieldTypeCountResult);
      LOGGER.info("import db mail count: " + mailCountResult);
      LOGGER.info("import db mail thread count: " + mailThreadCountResult);


      int pageNumber = 0;
      int pageSize = 1000;
      // Pages of 1000 rows are read while the offset stays below the count: 2500 rows give offsets
      // 0, 1000 and 2000, and a count of 0 skips the loop.
      while (pageNumber * pageSize < docCountResult) {
        Query docquery = importEm.createQuery("From Document");
        docquery.setFirstResult(pageNumber * pageSize);
        docquery.setMaxResults(pageSize);
        List<Document> documentList = docquery.getResultList();
        for (Document document : documentList) {
          this.totalCount--;
          // The document is detached and its id and event-log ids cleared, so the import
          // database's keys are not passed to the document client.
          importEm.detach(document);
          document.setId(null);
          for (DocumentEventLog el : document.getDocumentEventLog()) {
            el.setId(null);
          }
          document.getDocumentEventLog();
          archiveDocumentDownloadClient.documentMetaDataReceived(document, null);
          // Each non-empty file path is copied together with its ".h" companion file.
          if (document.getLocalDocumentFilePath() != null && !document.getLocalDocumentFilePath().isEmpty()) {
            copyFileToCurrentArchiveIfNotExists(path, document.getLocalDocumentFilePath());
            copyFileToCurrentArchiveIfNotExists(path, document.getLocalDocumentFilePath() + ".h");
          }
          if (document.getLocalMarkupFilePath() != null && !document.getLocalMarkupFilePath().isEmpty()) {
            copyFileToCurrentArchiveIfNotExists(path, document.getLocalMarkupFilePath());
            copyFileToCurrentArchiveIfNotExists(path, document.getLocalMarkupFilePath() + ".h");
          }
        }
        pageNumber++;
      }
      pageNumber = 0;
      while (pageNumber * pageSize < fieldTypeCountResult) {
        Query fieldTypequery = importEm.createQuery("From FieldType");
        fieldTypequery.setFirstResult(pageNumber * pageSize);
        fieldTypequery.setMaxResults(pageSize);
        List<FieldType> fieldTypeList = fieldTypequery.getResultList();
        for (FieldType fieldType : fieldTypeList) {
          this.totalCount--;
          importEm.detach(fieldType);
          fieldType.setId(null);
          archiveMailDownloadClient.mailFieldTypeReceived(fieldType, null);
        }
        pageNumber++;
      }
      pageNumber = 0;
      while (pageNumber * pageSize < mailCountResult) {
        Query mailquery = importEm.createQuery("From Mail");
        mailquery.setFirstResult(pageNumber * pageSize);
        mailquery.setMaxResults(pageSize);
        List<Mail> mailList = mailquery.getResultList();
        for (Mail mail : mailList) {
          this.totalCount--;
          // both field maps hold all the mail's field values; loaded here they share one instance per row
          mail.getMailFormFields().size();
          mail.getRestrictedFields().size();
          // Detaching comes after both collections were touched, because a lazily loaded
          // collection cannot be read from a detached entity.
          importEm.detach(mail);
          mail.setId(null);
          archiveMailDownloadClient.mailMetaDataReceived(mail, null);
          for (LocalFileAttachment attachment : mail.getLocalFileAttachments()) {
            copyFileToCurrentArchiveIfNotExists(path, attachment.getLocalFilePath());
            copyFileToCurrentArchiveIfNotExists(path, attachment.getLocalFilePath() + ".h");
          }
        }
        pageNumber++;
      }
      pageNumber = 0;
      while (pageNumber * pageSize < mailThreadCountResult) {
        Query mailquery = importEm.createQuery("From MailThread");
        mailquery.setFirstResult(pageNumber * pageSize);
        mailquery.setMaxResults(pageSize);
        List<MailThread> mailList = mailquery.getResultList();
        for (MailThread mailThread : mailList) {
          this.totalCount--;
          importEm.detach(mailThread);
          mailThread.setId(null);
          archiveMailDownloadClient.mailThreadReceived(mailThread);
        }
        pageNumber++;
      }
      // After all four entity types are passed on, mail data is linked, both clients stop, the
      // index is rebuilt for documents and mails, and updates are enabled again.
      archiveMailDownloadClient.linkMailData();
      archiveDocumentDownloadClient.stopProcessing();
      archiveMailDownloadClient.stopProcessing();
      this.luceneIndexingService.setEntityType(LuceneIndexingService.EntityType.BOTH);
      this.luceneIndexingService.generateIndex();
      archiveConfigService.enableUpdates();
      totalCount = -1;
    } catch (Exception e) {
      // Failures while opening or checking the import database leave the update state alone, since
      // this call had not disabled updates yet.
      if (updatesDisabled) {
        archiveConfigService.enableUpdates();
        archiveDocumentDownloadClient.stopProcessing();
        archiveMailDownloadClient.stopProcessing();
      }
      if (importEm != null) importEm.close();
      if (managerFactory != null) managerFactory.close();
      LOGGER.error("unable to open import archive database", e);
      return "unable to open import archive database";
    } finally {
      totalCount = -1;
      // The isOpen checks avoid closing twice after the catch block, and totalCount returns to -1
      // on every exit, including early returns.
      if (importEm != null && importEm.isOpen()) importEm.close();
      if (managerFactory != null && managerFactory.isOpen()) managerFactory.close();
    }
    LOGGER.info("archive import end");

    return null;
  }

  /**
   * Copies one archive-relative file from the import folder's archivefiles directory to the same
   * relative place under filesFolder, never overwriting an existing local file.
   */
  private void copyFileToCurrentArchiveIfNotExists(String path, String dest) throws IOException {
    Path localArchiveBase = Paths.get(filesFolder + File.separator + "archivefiles").toAbsolutePath().normalize();
    Path importArchiveBase = Paths.get(path + File.separator + "archivefiles").toAbsolutePath().normalize();
    Path fileInLocalArchive = Paths.get(filesFolder + File.separator + "archivefiles" + File.separator + dest);
    Path originalPath = Paths.get(path + File.separator + "archivefiles" + File.separator + dest);
    // After normalizing, both paths must stay inside their archive base, so a dest such as
    // "../../x" is logged and skipped.
    if (!fileInLocalArchive.toAbsolutePath().normalize().startsWith(localArchiveBase)
        || !originalPath.toAbsolutePath().normalize().startsWith(importArchiveBase)) {
      LOGGER.info("file: " + dest + " is outside the archive folder, skipping.");
      return;
    }
    if (fileInLocalArchive.toFile().exists()) {
      LOGGER.info("file: " + fileInLocalArchive.toAbsolutePath() + " exist in current archive, skipping.");
    } else {
      // make all parent directories if doesn't exist
      if (!fileInLocalArchive.getParent().toFile().exists()) {
        fileInLocalArchive.getParent().toFile().mkdirs();
      }
      // A failed copy is logged and swallowed, so one missing file does not abort the import.
      try {
        Files.copy(originalPath, fileInLocalArchive, StandardCopyOption.COPY_ATTRIBUTES);
      } catch (Exception e) {
        LOGGER.info("unable to copy file!", e);
      }
      LOGGER.info("file copy done: " + originalPath.toAbsolutePath());
    }
  }

  /**
   * The counter narrowed to int: -1 when idle, otherwise the entities left.
   */
  public int getToProcessCount() {
    return (int) this.totalCount;
  }
}
