/*
 * Declares the client a mail download works against; as an ApiFileWriter it is the object
 * MailDataDownloader hands to MailService.getMailAttachment. Its query methods return ids and
 * records for mails, attachments and retry data, and its *Received methods take mail, field type
 * and thread entities and return a boolean. All but linkMailData, stopProcessing, enableProcessing
 * and deleteRetryDataForMailId declare DownloadClientException.
 */
package com.soldenor.lcpa.archive.downloader.mail;

import com.soldenor.lcpa.archive.apiclient.ApiFileWriter;
import com.soldenor.lcpa.archive.exception.DownloadClientException;
import com.soldenor.lcpa.model.entity.info.RetryData;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailThread;
import com.soldenor.lcpa.model.entity.lcpa.RegisteredDocumentAttachment;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;

import java.util.List;
import java.util.Set;

public interface MailDownloadClient extends ApiFileWriter{
    Set<String> getMailIdsWithoutFiles() throws DownloadClientException;

    Set<String> getAlreadyDownloadedMetadataIds() throws DownloadClientException;

    List<LocalFileAttachment> getAttachmentIdAndFileSizeForMail(String mailId) throws DownloadClientException;

    /**
     * Receives the download result with the entity, so an implementation can read the counters and
     * flags gathered for that mail.
     */
    boolean mailMetaDataReceived(Mail mail, MailDataDownloadResult mailDataDownloadResult) throws DownloadClientException;

    boolean mailFieldTypeReceived(FieldType fieldType, FieldTypeClass fieldTypeClass) throws DownloadClientException;

    boolean mailThreadReceived(MailThread mailThread) throws DownloadClientException;

    Set<RegisteredDocumentAttachment> getNotDownloadedDocAttachmentIds() throws DownloadClientException;


    Set<String> getDownloadedLocalAttachments() throws DownloadClientException;

    Set<String> getLocalAttachments() throws DownloadClientException;

    void linkMailData();

    Set<RetryData> getRetryMetadataIds() throws DownloadClientException;

    void stopProcessing();

    void enableProcessing();

    /**
     * Declares no checked exception and reports only through its boolean.
     */
    boolean deleteRetryDataForMailId(String mailId);
}
