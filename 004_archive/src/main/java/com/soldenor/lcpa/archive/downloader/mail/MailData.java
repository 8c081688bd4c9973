/*
 * Carries one mail's identity and the pieces fetched for it: project id, mail id, box set,
 * metadata, thread and local attachment list. The constructor copies the mail id and box from a
 * MailSearchIntegrity. MailDataDownloader then fills the metadata, fills the thread only when it
 * is still null, and swaps a null attachment list for an empty one.
 */
package com.soldenor.lcpa.archive.downloader.mail;

import com.soldenor.lcpa.model.xml.LocalFileAttachmentType;
import com.soldenor.lcpa.model.xml.MailSearchIntegrity;
import com.soldenor.lcpa.model.xml.MailThreadType;
import com.soldenor.lcpa.model.xml.MailType;

import java.util.List;
import java.util.Set;

public class MailData {
    private String mailId;
    private String projectId;
    /**
     * Has no setter, so only the constructor assigns this reference.
     */
    private Set<String> box;
    private MailType mailMetaData;
    private MailThreadType mailThread;
    /**
     * Separate from the attachments inside mailMetaData. downloadMailFiles iterates this list, so
     * what is downloaded depends on what a caller put here.
     */
    private List<LocalFileAttachmentType> localFileAttachment;
    /**
     * Not taken from the search record; it stays null until setThreadId is called.
     */
    private String threadId;


    /**
     * mailIntegrity must be non-null. Metadata, thread, threadId and the attachment list all stay
     * null after construction.
     */
    public MailData(MailSearchIntegrity mailIntegrity, String projectId){
        this.mailId = mailIntegrity.getMailId();
        this.box = mailIntegrity.getBox();
        this.projectId = projectId;
    }

    public String getMailId() {
        return mailId;
    }

    public void setMailId(String mailId) {
        this.mailId = mailId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public MailType getMailMetaData() {
        return mailMetaData;
    }

    public void setMailMetaData(MailType mailMetaData) {
        this.mailMetaData = mailMetaData;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public MailThreadType getMailThread() {
        return mailThread;
    }

    public void setMailThread(MailThreadType mailThread) {
        this.mailThread = mailThread;
    }

    public void setLocalFileAttachment(List<LocalFileAttachmentType> localFileAttachment) {
        this.localFileAttachment = localFileAttachment;
    }

    public List<LocalFileAttachmentType> getLocalFileAttachment() {
        return localFileAttachment;
    }

    public Set<String> getBox() {
        return box;
    }
}
