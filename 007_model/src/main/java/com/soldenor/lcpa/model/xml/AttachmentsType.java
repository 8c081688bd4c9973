/*
 * JAXB binding for a set of attachments of three kinds. Each kind is a repeated element, bound
 * directly to its list field.
 */
package com.soldenor.lcpa.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB reads and writes the fields and ignores the getters. propOrder fixes the
 * output order: registered documents, then local files, then mails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttachmentsType", propOrder = {
    "registeredDocumentAttachment",
    "localFileAttachment",
    "mailAttachment"
})
public class AttachmentsType {

    @XmlElement(name = "RegisteredDocumentAttachment")
    protected List<RegisteredDocumentAttachmentType> registeredDocumentAttachment;
    @XmlElement(name = "LocalFileAttachment")
    protected List<LocalFileAttachmentType> localFileAttachment;
    @XmlElement(name = "MailAttachment")
    protected List<MailAttachmentType> mailAttachment;

    // No setters exist. A list stays null until unmarshalling finds a matching element, and
    // callers change its content through the returned reference.
    public List<RegisteredDocumentAttachmentType> getRegisteredDocumentAttachment() {
        return registeredDocumentAttachment;
    }

    public List<LocalFileAttachmentType> getLocalFileAttachment() {
        return localFileAttachment;
    }

    public List<MailAttachmentType> getMailAttachment() {
        return mailAttachment;
    }

}
