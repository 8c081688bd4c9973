/*
 * Generates bulk random test data and probes whether a file written in shared folders is visible.
 * fillDB drives the data path: it loads the dictionary cache, calls insertDoc and insertMail 500
 * times each, and finally records one completed ArchiveStatus. Each of those calls builds 500
 * entities filled with 14-character strings from getSaltString. flushDocs is called periodically
 * to flush and clear the EntityManager so the persistence context does not hold every entity.
 * testFileAccess is separate: for ten numbered folders it logs a marker file, rewrites it with the
 * host name through deleteIfExistsAndWriteStringToFile, waits five seconds and logs it again,
 * reading it with readFileToStringSync.
 */
package com.soldenor.lcpa.ap.backend.service;

import com.soldenor.lcpa.archive.manager.DictValueLocalManager;
import com.soldenor.lcpa.model.entity.info.ArchiveStatus;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailProjectDetails;
import com.soldenor.lcpa.model.entity.lcpa.MailUserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Random;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Used to create testData only
 */
@Service
public class PerformanceDataTestService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerformanceDataTestService.class);

    @Autowired
    private DictValueLocalManager dictManager;

    /**
     * Every merge, persist, flush and clear in this class goes through this one context, bound to
     * the "persistenceUnitAR" unit.
     */
    @PersistenceContext(unitName = "persistenceUnitAR")
    private EntityManager em;

    @Transactional(isolation = Isolation.READ_UNCOMMITTED)
    private void insertDoc() {
        // 500 documents per call; fillDB makes 500 calls, giving 250,000 documents in total.
        for (int i = 0; i < 500; i++) {
            Document document = new Document();
            document.setAuthor(getSaltString());
            document.setAuthorisedBy(getSaltString());
            document.setCategory(getSaltString());
            document.setComments(getSaltString());
            document.setComments2(getSaltString());
            document.setContractDeliverable(true);
            document.setContractorDocumentNumber(getSaltString());
            document.setContractorRevision(getSaltString());
            document.setCurrent(true);
            document.setDocumentNumber(getSaltString());
            document.setDocumentType(getSaltString());
            // Apart from the two boolean flags, the creation time is the only field not filled
            // with a random string.
            document.setDateCreated(LocalDateTime.now());
            
            document.setPrintSize(getSaltString());
            document.setProjectField1(getSaltString());
            document.setProjectField2(getSaltString());
            document.setProjectField3(getSaltString());
            document.setReference(getSaltString());
            document.setReviewSource(getSaltString());
            document.setReviewStatus(getSaltString());
            document.setRevision(getSaltString());
            document.setScale(getSaltString());
            document.setSelectList1(getSaltString());
            document.setSelectList2(getSaltString());
            document.setSelectList3(getSaltString());
            document.setSelectList4(getSaltString());
            document.setSelectList5(getSaltString());
            document.setSelectList6(getSaltString());
            document.setSelectList7(getSaltString());
            document.setSelectList8(getSaltString());
            document.setSelectList9(getSaltString());
            document.setSelectList10(getSaltString());
            document.setTagNumber(getSaltString());
            document.setTitle(getSaltString());

            // merge makes a managed copy, so the local document is not itself tracked; the rows
            // are written on the next flush.
            em.merge(document);
        }
    }

    @Transactional
    private void insertMail() {
        for (int i = 0; i < 500; i++) {
            // Each mail gets its own user-info and project-details objects, attached below before
            // the persist.
            Mail m = new Mail();
            MailUserInfo mui = new MailUserInfo();
            MailProjectDetails mpd = new MailProjectDetails();

            m.setActionNote(getSaltString());
            m.setApprovalStatus(getSaltString());
            m.setFax(getSaltString());
            m.setFooter(getSaltString());
            m.setInRefToMailNo(getSaltString());
            m.setMailData(getSaltString());
            m.setMailId(getSaltString());
            m.setMailNo(getSaltString());
            m.setProjectId(getSaltString());
            m.setReasonForIssue(getSaltString());
            m.setSubject(getSaltString());
            m.setThreadId(getSaltString());
            m.setSentDate(LocalDateTime.now());
            mui.setName(getSaltString());
            mui.setOrganizationName( getSaltString());
            mui.setOrganizationId(getSaltString());
            mui.setUserId(getSaltString());
            m.setFromUserDetails(mui);
            mpd.setAddress1(getSaltString());
            mpd.setAddress2(getSaltString());
            mpd.setAddress3(getSaltString());
            mpd.setCity(getSaltString());
            mpd.setCountry(getSaltString());
            mpd.setName(getSaltString());
            mpd.setPostCode(getSaltString());
            mpd.setState(getSaltString());
            m.setProjectDetails(mpd);
            // A failed persist is logged at warn with an empty message and the loop moves on to
            // the next mail.
            try {
                em.persist(m);
            } catch (Exception ex) {
                LOGGER.warn("",ex);
            }
        }
    }

    @Transactional(isolation = Isolation.READ_UNCOMMITTED)
    public void fillDB() throws InterruptedException {
        dictManager.loadLocalCache();
        for (int i = 0; i < 500; i++) {
            insertDoc();
            // A 100 ms pause after each 500-row batch means each loop takes at least 50 seconds.
            Thread.currentThread().sleep(100);
            // True at i = 0, 10, …, 490, so 50 flushes per loop; the logged value is i*10, e.g.
            // 200 at i = 20.
            if (i % 10 == 0) {
                LOGGER.info("Doc Number: " + (i * 10));
                flushDocs();
            }
        }
        for (int i = 0; i < 500; i++) {
            insertMail();
            Thread.currentThread().sleep(100);
            if (i % 10 == 0) {
                LOGGER.info("Mail Number: " + (i * 10));
                flushDocs();
            }
        }
        // Runs after both loops, so its fixed counts of 250000 match 500 calls × 500 rows for
        // documents and for mails.
        insertAs();
        flushDocs();
    }

    @Transactional(isolation = Isolation.READ_UNCOMMITTED)
    private void insertAs() {
        ArchiveStatus as = new ArchiveStatus();
        as.setDocFileCount(Long.valueOf(0));
        as.setDocFileSuccessCount(Long.valueOf(0));
        // 250000 = 500 insertDoc calls × 500 documents each; the mail counts below use the same
        // figure.
        as.setDocMetaDataCount(Long.valueOf(250000));
        as.setDocMetaDataSuccessCount(Long.valueOf(250000));
        as.setDocumentFilePercentage(Double.valueOf(100));
        as.setDocumentMetadataPercentage(Double.valueOf(100));
        as.setMailFileCount(Long.valueOf(0));
        as.setMailFilePercentage(Double.valueOf(100));
        as.setMailFileSuccessCount(Long.valueOf(0));
        as.setMailMetaDataCount(Long.valueOf(250000));
        as.setMailMetadataPercentage(Double.valueOf(100));
        as.setMailMetaDataSuccessCount(Long.valueOf(250000));
        as.setViewable(true);
        as.setTotalArchivePercentage(Double.valueOf(100));
        as.setStatus("COMPLETE");
        as.setProjectId("1");
        as.setDate(LocalDateTime.now());
        em.merge(as);
    }

    @Transactional(readOnly = true)
    public void flushDocs() {
        // Flush must come first: clear detaches every entity, and any insert not yet written would
        // be dropped.
        em.flush();
        em.clear();
    }

    protected String getSaltString() {
        // 26 letters plus 10 digits, so each character is one of 36 symbols.
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "1234567890";
        StringBuilder salt = new StringBuilder();
        // A new Random is created on every call.
        Random rnd = new Random();
        while (salt.length() < 14) { // length of the random string.
            // nextFloat is in [0, 1), so the index is 0–35; e.g. 0.5f × 36 = 18 gives 'S'.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();

    }

    public void testFileAccess() {
        LOGGER.info("testFileAccess start");
        String rootFolder = "/u02/app_files/cegbu-soldenor-cn-lap/laplus/pod-";
        String testFileName = "testfile";
        // Folders pod-0 to pod-9 are handled one after another, each with a 5-second wait, so the
        // run takes at least 50 seconds.
        for (int i = 0; i < 10; i++) {
            String folder = rootFolder + i;
            LOGGER.info("testFileAccess processing folder:" + folder);
            File testFile = new File(folder + File.separator + testFileName);

            if (testFile.exists()){
                try {
                    // The log puts the file's last-modified time next to the current system time
                    // and includes the file's content.
                    LOGGER.info("testFileAccess before / testfile in: " + folder + " with file - exists: " + testFile.exists() + ", lastModified: " + new Date(testFile.lastModified())
                            + " / times: file=" + testFile.lastModified() + ", system=" + System.currentTimeMillis() + ", sys-date=" + new Date(System.currentTimeMillis())
                            + ", content="+ readFileToStringSync(testFile, StandardCharsets.UTF_8));
                } catch (IOException ex) {LOGGER.error("testFile error", ex);}
            }else{
                LOGGER.info("testFileAccess before / no testfile in: " + folder);
            }

            String podID = "no-pod-id";
            try {
                // If the host name cannot be resolved, the file gets "no-pod-id" instead.
                podID = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException ex) {
                System.out.println("unable to get hostname! " + ex.getMessage());
            }
            // The boolean result is not checked here; whether the write worked shows only in the
            // "after" log below.
            deleteIfExistsAndWriteStringToFile(podID, testFile);

            delay(5000);
                if (testFile.exists()){
                    try {
                        LOGGER.info("testFileAccess after / testfile in: " + folder + " with file - exists: " + testFile.exists() + ", lastModified: " + new Date(testFile.lastModified())
                                + " / times: file=" + testFile.lastModified() + ", system=" + System.currentTimeMillis() + ", sys-date=" + new Date(System.currentTimeMillis())
                                + ", content="+ readFileToStringSync(testFile, StandardCharsets.UTF_8));
                    } catch (IOException ex) {LOGGER.error("testFile error", ex);}
                }else{
                    LOGGER.info("testFileAccess after / no testfile in: " + folder);
                }
        }
        LOGGER.info("testFileAccess end");
    }    
    
    private String readFileToStringSync(File inUseFile, Charset encode) throws IOException {
        String fileContent = null;

        try (RandomAccessFile reader = new RandomAccessFile(inUseFile, "r");
             FileChannel channel = reader.getChannel();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Syncs the descriptor and forces the channel before reading.
            reader.getFD().sync();
            channel.force(true);

            // The buffer is min(1024, file size): a 300-byte file reads in one 300-byte pass, a
            // 3000-byte file in reads of 1024, 1024 and 952.
            int bufferSize = 1024;
            if (bufferSize > channel.size()) {
                bufferSize = (int) channel.size();
            }
            // For an empty file the buffer has zero capacity, the first read returns 0, and the
            // method returns an empty string.
            ByteBuffer buff = ByteBuffer.allocate(bufferSize);
            while (channel.read(buff) > 0) {
                // Only the bytes read in this pass, up to the buffer position, are copied before
                // the buffer is cleared.
                out.write(buff.array(), 0, buff.position());
                buff.clear();
            }

            // The bytes are decoded as UTF-8.
            fileContent = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        return fileContent;
    }

    /**
     * use the sync() and force to flush and wait
     */
    private boolean deleteIfExistsAndWriteStringToFile(String content, File file) {
        try {
            // If deletion fails the file still exists, the next check is false, and the method
            // prints a message and returns false.
            if (file.exists()) {
                deleteFile(file);
            }
            // createNewFile returns false if something created the file in the meantime, which
            // also leads to the false result.
            if (!file.exists() && file.createNewFile()) {
                try (RandomAccessFile writer = new RandomAccessFile(file, "rw");
                     FileChannel channel = writer.getChannel()) {
                    channel.force(true);
                    // The host-name string is encoded as UTF-8 and written from the start of the
                    // new, empty file.
                    ByteBuffer buff = ByteBuffer.wrap(content.getBytes(StandardCharsets.UTF_8));
                    channel.write(buff);
                    // Syncs the descriptor after the write so the content reaches storage before
                    // the file is closed.
                    writer.getFD().sync();
                }
                return true;
            } else {
                System.out.println("unable to delete file: '" + file + "' before wrighting! ");
            }
        } catch (IOException ex) {
            System.out.println("unable to writeStringToFile 'inuse' file." + ExceptionUtils.getStackTrace(ex));
        }
        return false;
    }

    private void deleteFile(File file) {
        try {
            // Files.delete throws when the file is missing or cannot be removed; the error is only
            // printed, and the caller checks existence again.
            Files.delete(file.toPath());
        } catch (IOException ex) {
            System.out.println("\nunable to Files.delete '" + file + "' file before wrighting!" + ExceptionUtils.getStackTrace(ex));
        }
    }    
    

    private void delay(long ms) {
        try {
            Thread.currentThread().sleep(ms);
        } catch (InterruptedException ex) {
            // The 5-second wait can end early; restoring the flag lets code further up see the
            // interrupt, though testFileAccess keeps looping.
            Thread.currentThread().interrupt();  // restore the interrupt flag
        }
    }
    
    
}
