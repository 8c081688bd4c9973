/*
 * Writes each stored mail as a MIME .eml file under the files folder's index/eml tree, one
 * subfolder per sent date, as part of an indexing run. generateEML makes two passes on a
 * five-thread pool. The first pass covers every id from 0 to the highest mail id, creates missing
 * EMLs and collects the ids of mails that carry mail attachments. The second pass rewrites those
 * mails' EMLs with the EML files of the attached mails embedded as parts. Both passes share a
 * running flag, a progress counter and the first error message, while a watchdog thread dumps all
 * thread stacks when a pass runs long.
 */
package com.soldenor.lcpa.ap.backend.indexing;

import com.soldenor.lcpa.ap.backend.service.sa.MailService;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;
import com.soldenor.lcpa.model.entity.lcpa.FieldSpecification;
import com.soldenor.lcpa.model.entity.lcpa.FieldValue;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailAttachment;
import com.soldenor.lcpa.model.entity.lcpa.MailUser;
import com.soldenor.lcpa.model.entity.lcpa.RegisteredDocumentAttachment;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;
import com.soldenor.lcpa.model.entity.lcpa.enums.MailDistributionType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.NewsAddress;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.ThreadUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton whose emlDebug and emlPath fields are assigned at the start of each
 * generateEML call and then read by the worker tasks of that call.
 */
@Service
public class EMLGenerator {

    /**
     * A regex character class matching backslash, slash, colon, asterisk, question mark, double
     * quote, angle brackets and pipe. Each match becomes an underscore in EML file names, so mail
     * number "A/7" becomes "A_7".
     */
    private static final String REPLACE_CHARS = "[\\\\/:*?\"<>|]";
    private static final Logger LOGGER = LoggerFactory.getLogger(EMLGenerator.class);
    /**
     * Names the per-day subfolder and also forms the relative path stored on the mail.
     * createEmlFile, setupDirectory and setMailAttachments must all use it, or stored paths and
     * attached EMLs stop pointing at the written files.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Root folder: EMLs are written below <filesFolder>/index/eml and attachment files are read
     * from <filesFolder>/archivefiles.
     */
    @Value("${app.filesfolder}")
    private String filesFolder;

    /**
     * Any value other than exactly "false" (including "FALSE") turns on the log() output for the
     * next run.
     */
    @Value("${indexgendebug:false}")
    public String indexgendebugProperty;

    /**
     * Parsed with Integer.parseInt when generateEML starts, so a non-numeric value fails the run
     * before any task is submitted. The watchdogs multiply it by the progress count to get a
     * millisecond window.
     */
    @Value("${indexItemLogThresholdValue:10000}")
    public String indexItemLogThresholdValue;

    /**
     * Reassigned from indexgendebugProperty on each generateEML call.
     */
    private boolean emlDebug = false;

    /**
     * Set by generateEML before any task runs; createEml, setupDirectory and setMailAttachments
     * resolve paths against it.
     */
    private String emlPath;

    @Autowired
    MailService mailService;

    /**
     * Checks only for existence, not size or content, so an empty or truncated file counts as
     * generated.
     */
    private boolean emlFileExist(String emlFilePath) {
        return Paths.get(emlFilePath).toFile().exists();
    }

    private void log(String line) {
        if (emlDebug) {
            LOGGER.info("EML index gen: " + line);
        }
    }

    /**
     * Called from the watchdog threads to log the stack of every live thread in the JVM, bracketed
     * by start and end markers.
     */
    private void logThreads() {
        Collection<Thread> allThreads = ThreadUtils.getAllThreads();
        LOGGER.info("EMLGenerator long running process debug start");
        for (Thread t : allThreads) {
            LOGGER.info(getSimpleStacktraceAsString(t));
        }
        LOGGER.info("EMLGenerator long running process debug end");
    }

    /**
     * Builds one line per frame in the form class.method(file:line), appending each frame to the
     * shared builder.
     */
    protected String getSimpleStacktraceAsString(Thread thread) {
        final StringBuilder stackTraceBuilder = new StringBuilder();

        for (StackTraceElement stackTraceElement : thread.getStackTrace()) {
            Formatter format = new Formatter(stackTraceBuilder)
                    .format("%s.%s(%s:%d)%n", stackTraceElement.getClassName(), stackTraceElement.getMethodName(),
                            stackTraceElement.getFileName(), stackTraceElement.getLineNumber());
            format.close();
        }

        return stackTraceBuilder.toString();
    }

    /**
     * Throws UserActionRequiredException when either pass records a storage error, and
     * ExecutionException when a task fails with any other exception.
     */
    public void generateEML(IndexingStatus indexingStatus) throws InterruptedException, ExecutionException, UserActionRequiredException {
        // Turns off RFC 2231 parameter encoding for the whole JVM, including the session made in
        // createEmlFile. Non-ASCII attachment names are therefore carried by the encodeText call
        // in attachFile.
        System.setProperty("mail.mime.encodeparameters", "false");
        emlDebug = !indexgendebugProperty.equals("false");
        // filled concurrently by the worker threads
        final Set<Long> mailsWithMailAttachments = ConcurrentHashMap.newKeySet();
        emlPath = filesFolder + File.separator + "index" + File.separator + "eml";
        createDirectory(emlPath);
        // Cleared on the first UserActionRequiredException, on a task failure seen by awaitTasks,
        // or at the end of the run. Clearing it stops submission, waiting and both watchdogs.
        AtomicBoolean running = new AtomicBoolean(true);
        // Ends only the first watchdog's polling, so it does not overlap the second-pass watchdog.
        AtomicBoolean logRunning = new AtomicBoolean(true);
        // Keeps only the first error text. Tasks synchronize on the builder itself before checking
        // and appending.
        StringBuilder errorMessage = new StringBuilder();
        ExecutorService executor = Executors.newFixedThreadPool(5);
        // Every id from 0 through maxId gets a task, gaps included; for maxId 3, tasks for ids 0,
        // 1, 2 and 3 are submitted.
        long maxId = mailService.getMaxMailId();
        long mailid = 0L;
        // Starts at 1, so the first finished mail reports progress 1.
        AtomicInteger count = new AtomicInteger(1);
        AtomicInteger indexItemLogThreshold = new AtomicInteger(Integer.parseInt(indexItemLogThresholdValue));

        // Insertion order makes awaitTasks wait in submission order. The set is reused in the
        // second pass, where the first-pass futures are already done.
        Set<Future<?>> futureSet = new LinkedHashSet<>();

        log("insert loop start");
        // All first-pass tasks are queued up front without waiting for any of them.
        while (running.get() && mailid <= maxId) {
            // Post-increment gives the lambda the current id through an effectively final copy.
            long execMailId = mailid++;
            futureSet.add(executor.submit(() -> {
                try {
                    // Any exception other than UserActionRequiredException escapes the task and
                    // reaches awaitTasks through its Future.
                    createEml(indexingStatus, mailsWithMailAttachments, count, execMailId);
                } catch (UserActionRequiredException e) {
                    LOGGER.warn("An error occurred during eml creation.", e);
                    synchronized (errorMessage) {
                        if (errorMessage.length() == 0) {
                            // Stored as the failing call's URL and message, separated by " - ".
                            errorMessage.append(e.getApiCallURL() + " - " + e.getMessage());
                        }
                    }
                    indexingStatus.setMessage(errorMessage.toString());
                    running.set(false);
                    // Interrupts running tasks and drops queued ones, so later mails of this pass
                    // are not processed.
                    executor.shutdownNow();
                }
            }));
        }
        log("insert loop end");
        // Polls once a second and dumps all stacks whenever more than count × threshold
        // milliseconds have passed since the start or the last dump. With the default 10000 and
        // count 3, a dump follows after more than 30 s.
        new Thread(new Runnable() {
            public void run() {
                while (running.get()) {
                    long start = System.currentTimeMillis();
                    while (running.get()) {
                        try {
                            Thread.currentThread().sleep(1000L);
                        } catch (InterruptedException interruptedException) {
                            // Restores the interrupt flag after the sleep is cut short; the loop
                            // then goes on checking the flags.
                            Thread.currentThread().interrupt();
                        }
                        if (!running.get() || !logRunning.get()) {
                            break;
                        }
                        if (System.currentTimeMillis() - start > count.longValue() * indexItemLogThreshold.longValue()) {
                            logThreads();
                            start = System.currentTimeMillis();
                        }
                    }
                }
            }
        }).start();
        log("finish loop start");
        // Blocks until every first-pass task is done, or until a failure clears running.
        awaitTasks(futureSet, running, executor);
        // Stops the first watchdog's polling before the second pass begins.
        logRunning.set(false);
        log("finish loop end");

        // A storage error in the first pass ends the run before any EML is rewritten with
        // attachments.
        if (errorMessage.length() > 0) {
            throw new UserActionRequiredException(new Exception(errorMessage.toString()), "");
        }

        // With no mails carrying attachments, the status total is left unchanged.
        if (!mailsWithMailAttachments.isEmpty()) {
            indexingStatus.setTotalCount(mailsWithMailAttachments.size());
        }

        // Progress restarts from zero for the second pass.
        indexingStatus.setCurrentCount(0);
        count.set(1);

        log("mailsWithMailAttachments insert loop start");
        // The set is complete here because every first-pass task has finished, and second-pass
        // calls to createEmlFile pass true and so never add to it.
        for (final Long mailAttId : mailsWithMailAttachments) {
            if (!running.get()) {
                break;
            }
            long execMailId = mailAttId;
            futureSet.add(executor.submit(() -> {
                // Reloads the mail so the rewrite uses current data; a mail that no longer loads
                // is skipped.
                Mail mail = mailService.getByIdWithFetch(execMailId);
                if (mail == null) {
                    return;
                }
                indexingStatus.setMessage("Generating EML Attachments");
                try {
                    // Passing true makes createEmlFile embed the attached mails' EML files written
                    // by the first pass. The returned path is ignored because name and folder are
                    // the same as before.
                    createEmlFile(true, mailsWithMailAttachments, mail);
                } catch (UserActionRequiredException e) {
                    LOGGER.warn("An error occurred during eml creation.", e);
                    synchronized (errorMessage) {
                        if (errorMessage.length() == 0) {
                            errorMessage.append(e.getApiCallURL() + " - " + e.getMessage());
                        }
                    }
                    indexingStatus.setMessage(errorMessage.toString());
                    running.set(false);
                    executor.shutdownNow();
                }

                indexingStatus.setCurrentCount(count.intValue());
                count.getAndIncrement();
            }));
        }
        log("mailsWithMailAttachments insert loop end");
        // Uses the same dump rule as the first watchdog, but runs until running is cleared after
        // the second await.
        new Thread(new Runnable() {
            public void run() {
                long start = System.currentTimeMillis();
                while (running.get()) {
                    try {
                        Thread.currentThread().sleep(1000L);
                    } catch (InterruptedException interruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    if (!running.get()) {
                        break;
                    }
                    if (System.currentTimeMillis() - start > count.longValue() * indexItemLogThreshold.longValue()) {
                        logThreads();
                        start = System.currentTimeMillis();
                    }
                }
            }
        }).start();
        log("mailsWithMailAttachments finish loop start");
        awaitTasks(futureSet, running, executor);
        log("mailsWithMailAttachments finish loop end");
        // Ends the second watchdog and lets the pool finish without interrupting its tasks.
        running.set(false);
        executor.shutdown();
        // Reports a storage error from the second pass after all its tasks have been awaited or
        // stopped.
        if (errorMessage.length() > 0) {
            throw new UserActionRequiredException(new Exception(errorMessage.toString()), "");
        }
        LOGGER.debug("All EMLs created");
    }

    /**
     * Waits in submission order and stops waiting as soon as a task has failed. A failed task ends
     * the watchdog and the pool before its exception is rethrown.
     */
    private static void awaitTasks(Set<Future<?>> futureSet, AtomicBoolean running, ExecutorService executor)
            throws InterruptedException, ExecutionException {
        for (Future<?> future : futureSet) {
            // After a UserActionRequiredException inside a task has cleared running, the remaining
            // futures are no longer awaited.
            if (!running.get()) {
                break;
            }
            try {
                // Rethrows a task's unchecked failure wrapped in ExecutionException.
                future.get();
            } catch (ExecutionException e) {
                running.set(false);
                executor.shutdownNow();
                throw e;
            }
        }
    }

    /**
     * Loads one mail by id and returns silently when none exists. The EML is regenerated when the
     * flag is unset, the stored path is null, or the file is missing under emlPath; otherwise the
     * mail is only queued for the second pass when it has mail attachments.
     */
    private void createEml(IndexingStatus indexingStatus, Set<Long> mailsWithMailAttachments, AtomicInteger count, long execMailId) throws UserActionRequiredException {
        Mail mail = mailService.getByIdWithFetch(execMailId);
        if (mail == null) {
            return;
        }
        if (!mail.isEmlGenerated() || mail.getEmlFilePath() == null || !emlFileExist(emlPath + File.separator + mail.getEmlFilePath())) {
            // A null result means a MessagingException was logged. The generated flag then stays
            // unset, so a later run tries the mail again.
            String filePath = createEmlFile(false, mailsWithMailAttachments, mail);
            if (filePath != null) {
                mailService.setEmlGenerated(mail.getId(), filePath);
            }
        } else {
            // Even with an existing EML, a mail with mail attachments goes through the second pass
            // so its attached EMLs are embedded again.
            if (mail.isEmlGenerated() && mail.getEmlFilePath() != null && !mail.getMailAttachments().isEmpty()) {
                mailsWithMailAttachments.add(mail.getId());
            }
        }
        // Progress is reported for every loaded mail, whether it was regenerated or skipped.
        indexingStatus.setCurrentCount(count.intValue());
        indexingStatus.setMessage("Generating EMLs");
        count.getAndIncrement();
    }

    /**
     * Writes the EML and returns its path relative to emlPath as "<sent
     * date>/<mailNo>-<mailId>.eml"; mail number "A/7" with id "M:9" gives file "A_7-M_9.eml".
     */
    private String createEmlFile(boolean allEmlsGenerated, Set<Long> mailsWithMailAttachments, Mail mail) throws UserActionRequiredException {
        String directory = setupDirectory(mail);
        // Writes an empty number back to the mail entity, so the file name then starts with "-".
        if (mail.getMailNo() == null) {
            mail.setMailNo("");
        }
        String filePath = mail.getMailNo().replaceAll(REPLACE_CHARS, "_") + "-" + mail.getMailId().replaceAll(REPLACE_CHARS, "_") + ".eml";
        // An existing file of the same name is overwritten.
        try (FileOutputStream fos = new FileOutputStream(new File(directory, filePath))) {
            // Built from the system properties, so it carries the mail.mime.encodeparameters
            // setting made in generateEML.
            MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));

            setMailRecipients(mail, message);
            // The From text is the sender's name and organization joined by a space and
            // Base64-encoded as UTF-8.
            message.setFrom(new NewsAddress(MimeUtility.encodeText(mail.getFromUserDetails().getName() + " " + mail.getFromUserDetails().getOrganizationName(), "utf-8", "B")) + " <->");
            message.setSubject(MimeUtility.encodeText(mail.getSubject(), "utf-8", "B"));
            // The stored sent date is read as local time in the JVM's default time zone.
            message.setSentDate(Date.from(mail.getSentDate().atZone(ZoneId.systemDefault()).toInstant()));
            Multipart multipart = new MimeMultipart();
            // The part order in the EML follows these calls: body text, local files, registered
            // documents, then, in the second pass only, embedded mail EMLs.
            setMailData(mail, multipart);
            setMailLocalAttachments(mail, multipart);
            setRegisteredDocumentAttachments(mail, multipart);
            // Only the first pass records mails with attachments, so the second pass never queues
            // more work.
            if (!mail.getMailAttachments().isEmpty() && !allEmlsGenerated) {
                mailsWithMailAttachments.add(mail.getId());
            }
            if (allEmlsGenerated) {
                setMailAttachments(mail, multipart);
            }
            message.setContent(multipart);
            message.writeTo(fos);
            LOGGER.debug("{} EML created", mail.getMailNo());
        } catch (IOException ex) {
            throw new UserActionRequiredException(ex, "Unable to write to storage. (-=-) Please check that the storage is connected with enough free space and restart the application");
        } catch (MessagingException ex) {
            // A MIME error affects only this mail: it is logged and null is returned.
            LOGGER.warn("Error generating EML file", ex);
            return null;
        }

        // Uses the same date format as setupDirectory, so the returned path points at the file
        // just written.
        return mail.getSentDate().format(FORMATTER) + File.separator + filePath;
    }

    private String setupDirectory(Mail mail) {
        final String directory = emlPath + File.separator + mail.getSentDate().format(FORMATTER);
        createDirectory(directory);
        return directory;
    }

    /**
     * Sorts the given list in place by field label; callers pass copies. Each value is followed by
     * its "unitName" specification, matched case-insensitively with the first match used: label
     * "Weight", value "5", unit "kg" gives "Weight : 5 kg". Without a unit, a trailing space
     * remains.
     */
    private String setFormFields(List<FieldValue> values, boolean richMailText) {
        StringBuilder sb = new StringBuilder();
        Comparator<FieldValue> compareByLabel = Comparator
                .comparing(f -> f.getFieldType().getLabel());
        values.sort(compareByLabel);
        if (richMailText) {
            for (FieldValue value : values) {
                if (value.getFieldType() != null) {
                    FieldSpecification specification = value.getFieldType().getSpecifications().stream().filter(x -> x.getName().equalsIgnoreCase("unitName")).findFirst().orElse(null);
                    String specificationValue = "";
                    if (specification != null) {
                        specificationValue = specification.getValue();
                    }
                    // Rich mode writes one paragraph per field with the label in bold.
                    sb.append("<p style=\"margin-top: 0.6em; margin-bottom: 0em;\"><b>").append(value.getFieldType().getLabel()).append("</b> : ").append(getStringFieldValue(value) + " " + specificationValue).append("</p>");
                }
            }
        } else {
            for (FieldValue value : values) {
                if (value.getFieldType() != null) {
                    FieldSpecification specification = value.getFieldType().getSpecifications().stream().filter(x -> x.getName().equalsIgnoreCase("unitName")).findFirst().orElse(null);
                    String specificationValue = "";
                    if (specification != null) {
                        specificationValue = specification.getValue();
                    }
                    // Plain mode writes one CRLF-terminated line per field.
                    sb.append(value.getFieldType().getLabel()).append(" : ").append(getStringFieldValue(value) + " " + specificationValue).append("\r\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * For fields typed "boolean", a trimmed, case-insensitive "true" gives a check mark and
     * "false" a cross, so " TRUE " becomes the check mark. Other values are returned as stored,
     * and a missing field or value gives the text "null".
     */
    private String getStringFieldValue(FieldValue field) {
        if (field != null && field.getValue() != null) {
            if (field.getFieldType() != null && field.getFieldType().getType() != null && "boolean".equalsIgnoreCase(field.getFieldType().getType().trim()) && "true".equalsIgnoreCase(field.getValue().trim())) {
                return "\u2713";
            } else if (field.getFieldType() != null && field.getFieldType().getType() != null && "boolean".equalsIgnoreCase(field.getFieldType().getType().trim()) && "false".equalsIgnoreCase(field.getValue().trim())) {
                return "\u2717";
            } else {
                return field.getValue();
            }
        } else {
            return "null";
        }
    }

    /**
     * Builds the single text part: form fields, restricted fields, attributes, then the mail body,
     * as HTML when richMailText is TRUE and as plain text otherwise (null counts as plain).
     */
    private void setMailData(Mail mail, Multipart multipart) throws MessagingException {
        StringBuilder sb = new StringBuilder();
        if (!mail.getMailFormFields().isEmpty()) {
            List<FieldValue> formFieldValues = new ArrayList<>(mail.getMailFormFields().values());

            // Drops restricted-class, untyped and blank fields; the Details heading is still
            // written when all of them are dropped.
            formFieldValues.removeIf(n -> (n.getFieldType() == null || n.getFieldType().getFieldTypeClass() == null
                    || n.getFieldType().getFieldTypeClass().equals(FieldTypeClass.RESTRICTEDFIELD) || StringUtils.isBlank(n.getValue())));

            sb.append(Boolean.TRUE.equals(mail.getRichMailText()) ? "<h3>Details</h3>" : "Details:\r\n\r\n");
            sb.append(setFormFields(new ArrayList<>(formFieldValues), mail.getRichMailText()));
        }

        if (!mail.getRestrictedFields().isEmpty()) {
            List<FieldValue> restrictedFieldValues = new ArrayList<>(mail.getRestrictedFields().values());

            // Drops mail-form-class, untyped and blank fields, and the Restricted heading appears
            // only when at least one field remains.
            restrictedFieldValues.removeIf(n -> n.getFieldType() == null || n.getFieldType().getFieldTypeClass() == null
                    || n.getFieldType().getFieldTypeClass().equals(FieldTypeClass.MAILFORMFIELD)
                    || StringUtils.isBlank(n.getValue()));
            if (restrictedFieldValues.size() > 0) {
                sb.append(Boolean.TRUE.equals(mail.getRichMailText()) ? "<h3>Restricted</h3>" : "\r\nRestricted:\r\n\r\n");
            }
            sb.append(setFormFields(new ArrayList<>(restrictedFieldValues), mail.getRichMailText()));
        }

        sb.append(setAttributesValue(mail));
        if (!mail.getMailData().isEmpty()) {
            sb.append(Boolean.TRUE.equals(mail.getRichMailText()) ? "<hr><h3>Message</h3>" : "\r\nMessage\r\n\r\n");
            String mailData = mail.getMailData();
            // Case-insensitively removes an align=left attribute (quoted or not) that follows a
            // TABLE tag on the same line, so <table border="1" align="left"> becomes <table
            // border="1" >.
            mailData = mailData.replaceAll("(?i)(<TABLE(.*?))align=\"?left\"?", "$1");
            sb.append(mailData);
        }
        MimeBodyPart htmlBody = new MimeBodyPart();
        // The content type follows the same richMailText test as the headings, with UTF-8 in both
        // cases.
        htmlBody.setContent(sb.toString(), Boolean.TRUE.equals(mail.getRichMailText()) ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
        multipart.addBodyPart(htmlBody);
    }

    /**
     * Joins each attribute's name list with ", ", so ["A", "B"] gives "A, B". The section is
     * skipped when all four lists are null, and its heading is written only when at least one
     * joined text is non-empty.
     */
    private String setAttributesValue(Mail mail) {

        StringBuilder sb = new StringBuilder();
        String attribute1TypeNames = null;
        String attribute2TypeNames = null;
        String attribute3TypeNames = null;
        String attribute4TypeNames = null;
        if (mail.getAttribute1TypeNames() != null) {
            attribute1TypeNames = String.join(", ", mail.getAttribute1TypeNames());
        }
        if (mail.getAttribute2TypeNames() != null) {
            attribute2TypeNames = String.join(", ", mail.getAttribute2TypeNames());
        }
        if (mail.getAttribute3TypeNames() != null) {
            attribute3TypeNames = String.join(", ", mail.getAttribute3TypeNames());
        }
        if (mail.getAttribute4TypeNames() != null) {
            attribute4TypeNames = String.join(", ", mail.getAttribute4TypeNames());
        }

        if (attribute1TypeNames != null || attribute2TypeNames != null || attribute3TypeNames != null || attribute4TypeNames != null) {

            if (StringUtils.isNotEmpty(attribute1TypeNames) || StringUtils.isNotEmpty(attribute2TypeNames) || StringUtils.isNotEmpty(attribute3TypeNames) || StringUtils.isNotEmpty(attribute4TypeNames)) {
                sb.append(Boolean.TRUE.equals(mail.getRichMailText()) ? "<h3>Attributes</h3>" : "\r\nAttributes\r\n\r\n");

            }
            sb.append(setAtrributeValue(mail, "Atrribute 1", attribute1TypeNames));
            sb.append(setAtrributeValue(mail, "Atrribute 2", attribute2TypeNames));
            sb.append(setAtrributeValue(mail, "Atrribute 3", attribute3TypeNames));
            sb.append(setAtrributeValue(mail, "Atrribute 4", attribute4TypeNames));
        }
        return sb.toString();
    }

    /**
     * Returns an empty string for a null or empty value. In rich mode it wraps the label in bold
     * inside a paragraph.
     */
    private String setAtrributeValue(Mail mail, String type, String attributeValue) {
        StringBuilder sb = new StringBuilder();
        if (attributeValue != null && !attributeValue.equalsIgnoreCase("")) {
            sb.append(Boolean.TRUE.equals(mail.getRichMailText()) ? "<p style=\"margin-top: 0.6em; margin-bottom: 0em;\"><b>" : "").append(type).append(Boolean.TRUE.equals(mail.getRichMailText()) ? "</b> : " : "").append(attributeValue).append(Boolean.TRUE.equals(mail.getRichMailText()) ? "</p>" : "");
        }
        return sb.toString();
    }

    /**
     * A creation failure is only logged. The following file write then fails with an IOException,
     * which createEmlFile turns into UserActionRequiredException.
     */
    private void createDirectory(String directory) {
        Path path = Paths.get(directory);
        if (!path.toFile().exists()) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                LOGGER.error("error", e);
            }
        }
    }

    /**
     * Skips entries without a document or a local path; other document files are resolved under
     * the archivefiles folder.
     */
    private void setRegisteredDocumentAttachments(Mail mail, Multipart multipart) throws MessagingException {

        for (RegisteredDocumentAttachment rda : mail.getDocumentAttachments()) {
            if (rda.getDocument() == null || rda.getDocument().getLocalDocumentFilePath() == null) {
                continue;
            }
            File file = new File(filesFolder + File.separator + "archivefiles" + File.separator + rda.getDocument().getLocalDocumentFilePath());
            attachFile(multipart, file);
        }
    }

    /**
     * Entries without a local path are skipped; the others are resolved under the archivefiles
     * folder.
     */
    private void setMailLocalAttachments(Mail mail, Multipart multipart) throws MessagingException {
        for (LocalFileAttachment localAttachment : mail.getLocalFileAttachments()) {
            if (localAttachment.getLocalFilePath() == null) {
                continue;
            }
            File file = new File(filesFolder + File.separator + "archivefiles" + File.separator + localAttachment.getLocalFilePath());
            attachFile(multipart, file);
        }
    }

    /**
     * Attaches the EML written for each attached mail, rebuilding its name the same way
     * createEmlFile does. Entries without a mail, and entries pointing back at this mail, are
     * skipped.
     */
    private void setMailAttachments(Mail mail, Multipart multipart) throws MessagingException {
        for (MailAttachment mailAttachment : mail.getMailAttachments()) {
            if (mailAttachment.getMailNo() == null) {
                mailAttachment.setMailNo("");
            }
            if (mailAttachment.getMail() == null || mail.getId().equals(mailAttachment.getMail().getId())) {
                continue;
            }
            // The folder comes from the attachment's own sent date, so it must equal the attached
            // mail's sent date for the path to reach its EML.
            File file = new File(emlPath, mailAttachment.getSentDate().format(FORMATTER) + File.separator +
                    StringUtils.defaultString(mailAttachment.getMail().getMailNo()).replaceAll(REPLACE_CHARS, "_") + "-" + mailAttachment.getMail().getMailId().replaceAll(REPLACE_CHARS, "_") + ".eml");
            attachFile(multipart, file);
        }
    }

    /**
     * The file is wrapped in a data source here; its bytes are read when the message is written.
     */
    private void attachFile(Multipart multipart, File file) throws MessagingException {
        MimeBodyPart attachment = new MimeBodyPart();
        try {
            DataSource source = new FileDataSource(file);
            attachment.setDataHandler(new DataHandler(source));
            // With no encoding given, encodeText picks one itself and returns ASCII-only names
            // unchanged.
            attachment.setFileName(MimeUtility.encodeText(file.getName(), "UTF-8", null));
            multipart.addBodyPart(attachment);
        } catch (IOException e) {
            // On this failure the part is not added, and the EML is still written without it.
            LOGGER.error("Something went wrong attaching file", e);
        }
    }

    /**
     * Sorts recipients into TO, CC and BCC lists. Null recipients and recipients without a
     * distribution type are logged and skipped. Each address text is the user's name and
     * organization, Base64-encoded as UTF-8.
     */
    private void setMailRecipients(Mail mail, MimeMessage message) throws MessagingException, UnsupportedEncodingException {
        List<NewsAddress> toRecipients = new ArrayList<>();
        List<NewsAddress> ccRecipients = new ArrayList<>();
        List<NewsAddress> bccRecipients = new ArrayList<>();
        for (MailUser mailUser : mail.getMailRecipients()) {
            if (mailUser == null) {
                LOGGER.warn("null mail recipient in mail id:{}, main no: {}", mail.getMailId(), mail.getMailNo());
                continue;
            }
            if (mailUser.getDistributionType() == null) {
                LOGGER.info("null DistributionType in recipient in mail id:{}, main no: {}", mail.getMailId(), mail.getMailNo());
                continue;
            }
            if (mailUser.getDistributionType().equals(MailDistributionType.TO)) {
                toRecipients.add(new NewsAddress(MimeUtility.encodeText(mailUser.getMailUserInfo().getName() + " " + mailUser.getMailUserInfo().getOrganizationName(), "utf-8", "B")));
            } else if (mailUser.getDistributionType().equals(MailDistributionType.CC)) {
                ccRecipients.add(new NewsAddress(MimeUtility.encodeText(mailUser.getMailUserInfo().getName() + " " + mailUser.getMailUserInfo().getOrganizationName(), "utf-8", "B")));
            } else if (mailUser.getDistributionType().equals(MailDistributionType.BCC)) {
                bccRecipients.add(new NewsAddress(MimeUtility.encodeText(mailUser.getMailUserInfo().getName() + " " + mailUser.getMailUserInfo().getOrganizationName(), "utf-8", "B")));
            }
        }
        message.setRecipients(Message.RecipientType.TO, toRecipients.toArray(new NewsAddress[0]));
        message.setRecipients(Message.RecipientType.CC, ccRecipients.toArray(new NewsAddress[0]));
        message.setRecipients(Message.RecipientType.BCC, bccRecipients.toArray(new NewsAddress[0]));
    }
}
