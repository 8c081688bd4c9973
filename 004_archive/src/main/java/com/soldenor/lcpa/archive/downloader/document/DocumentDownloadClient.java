package com.soldenor.lcpa.archive.downloader.document;

import com.soldenor.lcpa.archive.apiclient.ApiFileWriter;
import com.soldenor.lcpa.archive.downloader.ArchiveDownloadResult;
import com.soldenor.lcpa.archive.downloader.document.dto.AlreadyDownloadedDocInfo;
import com.soldenor.lcpa.archive.exception.DownloadClientException;
import com.soldenor.lcpa.model.entity.lcpa.ConfidentialUser;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;

import java.util.Set;

/**
 * Storage side of a document download. As an ApiFileWriter it is handed to
 * DocumentService.getDocumentFile, which receives both the document file and the markup file
 * through it.
 */
public interface DocumentDownloadClient extends ApiFileWriter {

    /**
     * @return info about the documents already downloaded
     */
    AlreadyDownloadedDocInfo getAlreadyDownloadedDocumentInfo() throws DownloadClientException;

    /**
     * Writes the metadata document to local storage
     *
     * @return true if the metadata object is saved successfully
     */
    boolean documentMetaDataReceived(Document document, DocumentDataDownloadResult downloadResult) throws DownloadClientException;

    /**
     * Writes the confidential user metadata to local storage.
     *
     * @param user confidential user metadata object
     * @return true if the object was saved
     */
    boolean documentConfidentialUserReceived(ConfidentialUser user) throws DownloadClientException;

    /**
     * Links attachments (e.g. doc file) for document to object.
     */
    void linkDocumentAttachments(ArchiveDownloadResult archiveDownloadResult);

    /**
     * Schema is changed, rename or remove columns for documents.
     */
    void schemaModifiedFieldNameReceived(FieldType renamedField);

    /**
     * Unknown field type received. New fields are created.
     */
    boolean documentFieldTypeReceived(FieldType fieldType, FieldTypeClass classHint) throws DownloadClientException;

    Set<String> getRetryMetadataIds() throws DownloadClientException;
}
