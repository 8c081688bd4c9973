/*
 * Sends notification mail over SMTP and records other notices as structured log entries.
 * sendApiError, sendApiErrorReport and sendArchiveDownloadResult send no mail: each builds an
 * LcpaLogMessage with content type email and logs it at info level on a new thread, so the caller
 * never waits. sendUpdateCompleted, sendUserActionRequired and sendCertficateExpiryNotice read the
 * SMTP settings from SmtpService on each call and build a fresh session and a multipart HTML
 * message. If sending fails after that message is built, they push it onto the shared static retry
 * queue, which scheduleSendMail drains one message per run. sendEmail is a separate synchronous
 * path that reports success and never queues.
 */
package com.soldenor.lcpa.ap.backend.service.viewer;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.ap.backend.dto.SmtpConfigDto;
import com.soldenor.lcpa.ap.backend.lucene.LuceneIndexingClient;
import com.soldenor.lcpa.ap.backend.service.sa.SmtpService;
import com.soldenor.lcpa.archive.message.LcpaLogMessage;
import com.soldenor.lcpa.archive.message.LcpaLogMessageContext;
import com.soldenor.lcpa.archive.message.LcpaLogMessageData;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Spring's default singleton scope applies, so the instance field message is shared by every
 * caller and by the scheduled task.
 */
@Service
public class EmailService {
    private static final Logger LOGGER = LogManager.getLogger(EmailService.class);
    /**
     * Marker attached to the start, failure and completion log lines of sendEmail.
     */
    private static final Marker AUDIT_MARKER = MarkerManager.getMarker("AUDIT");
    /**
     * Content type set on every log message built by the three log-based methods.
     */
    private static final String CONTENT_TYPE_EMAIL = "email";

    @Autowired
    SmtpService smtpService;

    /**
     * Destination folder inserted into the body of the user-action-required mail.
     */
    @Value("${app.destfolder}")
    private String destFolder;

    /**
     * Read as text and converted in isServiceEnabled, where only the value true, in any letter
     * case, counts as enabled.
     */
    @Value("${enableScheduledArchiveEmails:false}")
    public String enableScheduledArchiveEmails;
    /**
     * Holds the message most recently taken from the queue by scheduleSendMail; the send methods
     * use their own local message variables.
     */
    Message message = null;
    Session session = null;

    /**
     * Retry queue of fully built messages whose first send failed. It is static and synchronized
     * because request threads add to it while the scheduler thread reads, sends and removes the
     * head. Nothing bounds its size.
     */
    static List<Message> mailMsgList = Collections.synchronizedList(new LinkedList<>());

    /**
     * True for any product other than SA; under SA, true only when enableScheduledArchiveEmails is
     * true. Example: SA with the default false gives false, so sendApiError and
     * sendArchiveDownloadResult return without logging.
     */
    private boolean isServiceEnabled() {
        return !SupportedProducts.SA.equals(RuntimeProduct.getProduct()) ||
                new Boolean(enableScheduledArchiveEmails);
    }

    public void sendApiError(String errorDesc, LcpaLogMessageContext context) {
        if (!isServiceEnabled()) {
            return;
        }

        // The entry is built and written on a new thread, so the caller returns at once and any
        // exception thrown while building it stays on that thread.
        new Thread(() -> {
            String log = new LcpaLogMessage(
                    context, new LcpaLogMessageData(
                    "problem with getting project data by api: " + errorDesc
            ).contentType(CONTENT_TYPE_EMAIL).contentID("provisioning").fPath(context.getProjectID()).fSize(context.getOrgID())
            ).toString();
            LOGGER.info("{}", log);

        }).start();

        return;
    }


    /**
     * Unlike sendApiError, this does not check isServiceEnabled. An empty set logs nothing. Each
     * entry is followed by \n\r in the set's iteration order, so {a, b} gives "API 500 errors:
     * a\n\rb\n\r".
     */
    public void sendApiErrorReport(Set<String> apiErrorCalls, LcpaLogMessageContext context) {

        if (!apiErrorCalls.isEmpty()) {

            StringBuilder sb = new StringBuilder("API 500 errors: ");

            for (String apiException : apiErrorCalls) {
                sb.append(apiException + "\n\r");
            }

            // The text is built on the calling thread before the log thread starts, so later
            // changes to the set do not reach the entry.
            new Thread(()-> {
                String log = new LcpaLogMessage(
                        context, new LcpaLogMessageData(
                        sb.toString()
                ).contentType(CONTENT_TYPE_EMAIL).contentID("triage")).toString();
                LOGGER.info("{}", log);

            }).start();
        }
    }

    /**
     * The parameter message hides the field of the same name. The entry also carries
     * lucene_time=<value> in contentCount, with the value read from
     * LuceneIndexingClient.getTOTAL_TIME() when the thread runs.
     */
    public void sendArchiveDownloadResult(String message, LcpaLogMessageContext context) {
        if (!isServiceEnabled()) {
            return;
        }

        new Thread(() -> {
            LOGGER.info("{}", new LcpaLogMessage(context, new LcpaLogMessageData(
                "Archive download result: " + message
            ).contentType(CONTENT_TYPE_EMAIL).contentID("provisioning").contentCount("lucene_time="
                      + LuceneIndexingClient.getTOTAL_TIME()).fPath(context.getProjectID()).fSize(context.getOrgID())
            ).toString());


        }).start();
    }

    /**
     * Sends synchronously on the caller's thread; the arguments are pasted into the HTML body as
     * given.
     */
    public void sendUpdateCompleted(String projectName, String docCount, String mailCount, String instance, String dateCompleted) {
        final SmtpConfigDto smtpConfig = smtpService.getSmtpConfig();

        // Requires a recipient list, an SMTP host and a port. The username and password are not
        // checked here; the authenticator reads them when the connection needs them.
        if (smtpConfig == null || smtpConfig.getEmailaddress() == null || smtpConfig.getSmtpaddress() == null || smtpConfig.getSmtpport() == null) {
            LOGGER.warn("unable to send Update email notification: " + smtpConfig);
            return;
        }
        // Even with a complete configuration, the mail goes out only when update notifications are
        // switched on.
        if (!smtpConfig.isSendUpdateNotifications()) {
           return;
        }
        // Becomes true only once the content is in place. A failure before that point, such as a
        // bad sender address, is logged and dropped, while a failure in Transport.send queues the
        // message for retry.
        boolean messageReady = false;

        // Authentication and STARTTLS are always requested, and the port is stored as a string.
        Properties prop = new Properties();
        prop.put("mail.smtp.auth", true);
        prop.put("mail.smtp.starttls.enable", "true");
        prop.put("mail.smtp.host", smtpConfig.getSmtpaddress());
        prop.put("mail.smtp.port", "" + smtpConfig.getSmtpport());

        Session session = Session.getInstance(prop, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(smtpConfig.getSmtpusername(), smtpConfig.getSmtppass());
            }
        });

        Message message = new MimeMessage(session);

        try {
            // The SMTP username doubles as the From address.
            message.setFrom(new InternetAddress(smtpConfig.getSmtpusername()));
            if (smtpConfig.getEmailaddress().contains(";")) {
                String[] emailAddressList = smtpConfig.getEmailaddress().split(";");
                for (String emailAddress : emailAddressList) {
                    message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(emailAddress));
                }
            } else {
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(smtpConfig.getEmailaddress()));
            }

            message.setSubject("Soldenor archive - Update completed");

            String msg = "Your Scheduled Archive for " + projectName + " has been updated";
            msg = msg + "<br>";
            msg = msg + "<strong>Details:</strong>";
            msg = msg + "<p>Instance: " + instance + "</p>";
            msg = msg + "<p>Count of Docs downloaded: " + docCount + "</p>";
            msg = msg + "<p>Count of Mails downloaded: " + mailCount + "</p>";
            msg = msg + "<p>Date completed: " + dateCompleted + "</p>";

            MimeBodyPart mimeBodyPart = new MimeBodyPart();
            mimeBodyPart.setContent(msg, "text/html");

            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(mimeBodyPart);

            message.setContent(multipart);
            messageReady = true;

            // Transport.send uses the session stored in the message, so a queued copy is later
            // retried with this same host, port and credentials.
            Transport.send(message);
            LOGGER.info("Scheduled Update Email Sent Successfully");

        } catch (MessagingException e) {
            LOGGER.warn("unable to send email.", e);
            if(null != message && messageReady) {
                mailMsgList.add(message);
            }

        } catch (Exception exp) {
            // Any other exception is handled the same way, so a fully built message is still
            // queued.
            LOGGER.warn("Exception occured unable to send email.", exp);
            if(null != message && messageReady) {
                mailMsgList.add(message);
            }
        }

    }

    /**
     * Follows the same flow as sendUpdateCompleted but has no send-update-notifications switch;
     * the body names the destination folder.
     */
    public void sendUserActionRequired() {
        final SmtpConfigDto smtpConfig = smtpService.getSmtpConfig();

        if (smtpConfig == null || smtpConfig.getEmailaddress() == null || smtpConfig.getSmtpaddress() == null || smtpConfig.getSmtpport() == null) {
            LOGGER.warn("unable to send user action required email: " + smtpConfig);
            return;
        }
        boolean messageReady = false;
        Properties prop = new Properties();
        prop.put("mail.smtp.auth", true);
        prop.put("mail.smtp.starttls.enable", "true");
        prop.put("mail.smtp.host", smtpConfig.getSmtpaddress());
        prop.put("mail.smtp.port", "" + smtpConfig.getSmtpport());

        Session session = Session.getInstance(prop, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(smtpConfig.getSmtpusername(), smtpConfig.getSmtppass());
            }
        });

        Message message = new MimeMessage(session);

        try {
            message.setFrom(new InternetAddress(smtpConfig.getSmtpusername()));
            if (smtpConfig.getEmailaddress().contains(";")) {
                String[] emailAddressList = smtpConfig.getEmailaddress().split(";");
                for (String emailAddress : emailAddressList) {
                    message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(emailAddress));
                }
            } else {
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(smtpConfig.getEmailaddress()));
            }

            message.setSubject("Your Soldenor archive");

            String msg = "Your Soldenor Archive located in '"  + destFolder + "' requires your attention.\n\n"
            		+ "Please open your Soldenor Archive and click on the 'Update' button within the Archive Manager for more details.";

            MimeBodyPart mimeBodyPart = new MimeBodyPart();
            mimeBodyPart.setContent(msg, "text/html");

            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(mimeBodyPart);

            message.setContent(multipart);
            messageReady = true;

            Transport.send(message);
            LOGGER.info("SendUserActionRequired Email Sent Successfully");

        } catch (MessagingException e) {
            LOGGER.warn("unable to send email.", e);
            if(null != message && messageReady) {
                mailMsgList.add(message);
            }

        } catch (Exception exp) {
            LOGGER.warn("Exception occured unable to send email.", exp);
            if(null != message && messageReady) {
                mailMsgList.add(message);
            }
        }

    }

    /**
     * Runs first one minute after startup, then every five minutes. Each run sends at most the
     * head of the queue and removes it only after a successful send, so a message that keeps
     * failing stays at the head and blocks those behind it. Example: three queued messages that
     * all succeed go out at one, six and eleven minutes.
     */
    @Scheduled(initialDelay = 60000, fixedRate = 1000 * 60 * 5)
    private void scheduleSendMail() {
        int totalMails = mailMsgList.size();

        if(totalMails > 0) {
            LOGGER.info("Total number of Messages need to send " + totalMails);

            try {
                message = mailMsgList.get(0);
                Transport.send(message);
                mailMsgList.remove(0);

            } catch (MessagingException msgExp) {
                LOGGER.warn("scheduleSendMail unable to send email.", msgExp);
            }
        }
    }

    /**
     * Plain-text form of sendEmail.
     */
    public boolean sendEmail(String fromEmailId, String toEmailId, String mailSubject, String mailBody) {
        return sendEmail(fromEmailId, toEmailId, mailSubject, mailBody, false);
    }

    /**
     * Returns true only when sendMessage completes. On failure it logs, returns false and queues
     * nothing.
     */
    public boolean sendEmail(String fromEmailId, String toEmailId, String mailSubject, String mailBody, boolean useHtmlContent) {
        LOGGER.info(AUDIT_MARKER, "Sending e-mail to: {}...", toEmailId);

        final SmtpConfigDto smtpConfig = smtpService.getSmtpConfig();

        // No configured recipient is needed here, because the caller supplies both addresses.
        if (smtpConfig == null || smtpConfig.getSmtpaddress() == null || smtpConfig.getSmtpport() == null) {
            LOGGER.warn(AUDIT_MARKER, "Unable to send e-mail: {}", smtpConfig);
            return false;
        }
        LOGGER.info("sending email using: " + smtpConfig.getSmtpaddress());
        Properties prop = new Properties();
        // Authentication is requested only when both the username and the password are set, so a
        // server that takes no credentials can still be used.
        prop.put("mail.smtp.auth", smtpConfig.getSmtpusername() != null && smtpConfig.getSmtppass() != null);
        prop.put("mail.smtp.starttls.enable", "true");
        prop.put("mail.smtp.host", smtpConfig.getSmtpaddress());
        prop.put("mail.smtp.port", "" + smtpConfig.getSmtpport());

        prop.put("mail.mime.charset", "iso-8859-1");
        prop.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");

        Session session = Session.getInstance(prop, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(smtpConfig.getSmtpusername(), smtpConfig.getSmtppass());
            }
        });

        InternetAddress[] fromAddress = null;
        InternetAddress[] toAddress = null;
        try {
            // Parses in non-strict mode; a comma-separated string yields several addresses.
            fromAddress = InternetAddress.parse(fromEmailId, false);
            toAddress = InternetAddress.parse(toEmailId, false);
        } catch (AddressException addressExp) {
            LOGGER.warn("AddressException send Email" + addressExp);
            return false;
        }
        // Only the first from address is used as the sender.
        if (fromAddress.length == 0 || toAddress.length == 0) {
            LOGGER.warn("AddressException send Email: no address");
            return false;
        }

        Transport trans = null;
        MimeMessage message = new MimeMessage(session);

        try {
            // The transport is chosen from the sender's address type and connected before the
            // message is built, so a bad host or login fails here and the method returns false.
            trans = session.getTransport(fromAddress[0]);
            trans.connect();
            message.setFrom(fromAddress[0]);
            message.addRecipient(Message.RecipientType.TO, toAddress[0]);
            message.setSubject(mailSubject);
            if (useHtmlContent) {
                message.setContent(mailBody, "text/html; charset=utf-8");
            } else {
                message.setText(mailBody);
            }
            trans.sendMessage(message, toAddress);
            LOGGER.warn(AUDIT_MARKER, "Sending e-mail to: {} done!", toEmailId);
            return true;
        } catch (MessagingException msgException) {
            LOGGER.warn(AUDIT_MARKER, "Problem sending e-mail to: {}", toEmailId);
            LOGGER.warn("MessagingException send email.", msgException);
        } finally {
            // Closes the connection on every path once getTransport has returned, including after
            // a successful return.
            if (trans != null) {
                try {
                    trans.close();
                } catch (MessagingException closeExp) {
                    LOGGER.warn("MessagingException closing transport.", closeExp);
                }
            }
        }
        return false;
    }

    /**
     * Applies the same four-field check the notification methods use, and logs at error level when
     * it fails.
     */
    public boolean isSMTPEnabled() {
        final SmtpConfigDto smtpConfig = smtpService.getSmtpConfig();

        if (smtpConfig != null && smtpConfig.getEmailaddress() != null && smtpConfig.getSmtpaddress() != null && smtpConfig.getSmtpport() != null) {
            return true;
        }
        LOGGER.error("Email notification not enabled: " + smtpConfig);
        return false;
    }

    /**
     * Follows the same flow as sendUserActionRequired and is not gated by the update-notification
     * switch; projectName and certExpiryDate are pasted into the body as given.
     */
    public void sendCertficateExpiryNotice(String projectName, String certExpiryDate) {
        final SmtpConfigDto smtpConfig = smtpService.getSmtpConfig();

        if (smtpConfig == null || smtpConfig.getEmailaddress() == null || smtpConfig.getSmtpaddress() == null || smtpConfig.getSmtpport() == null) {
            LOGGER.error("Email notification not enabled: " + smtpConfig);
            return;
        }
        boolean messageReady = false;

        Properties prop = new Properties();
        prop.put("mail.smtp.auth", true);
        prop.put("mail.smtp.starttls.enable", "true");
        prop.put("mail.smtp.host", smtpConfig.getSmtpaddress());
        prop.put("mail.smtp.port", "" + smtpConfig.getSmtpport());

        Session session = Session.getInstance(prop, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(smtpConfig.getSmtpusername(), smtpConfig.getSmtppass());
            }
        });

        Message message = new MimeMessage(session);

        try {
            message.setFrom(new InternetAddress(smtpConfig.getSmtpusername()));
            if (smtpConfig.getEmailaddress().contains(";")) {
                String[] emailAddressList = smtpConfig.getEmailaddress().split(";");
                for (String emailAddress : emailAddressList) {
                    message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(emailAddress));
                }
            } else {
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(smtpConfig.getEmailaddress()));
            }

            message.setSubject("Your Soldenor archive");

            String msg = "Your Scheduled Archive for " + projectName + " will stop downloading new data from " + certExpiryDate;

            MimeBodyPart mimeBodyPart = new MimeBodyPart();
            mimeBodyPart.setContent(msg, "text/html");

            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(mimeBodyPart);

            message.setContent(multipart);
            messageReady = true;

            Transport.send(message);
            LOGGER.info("CertficateExpiryNotice Email Sent Successfully");

        } catch (MessagingException e) {
            LOGGER.warn("unable to send email.", e);
            if(null != message && messageReady) {
                mailMsgList.add(message);
            }
        } catch (Exception exp) {
            LOGGER.warn("Exception occured unable to send email.", exp);
            if(null != message && messageReady) {
                mailMsgList.add(message);
            }
        }

    }

}
