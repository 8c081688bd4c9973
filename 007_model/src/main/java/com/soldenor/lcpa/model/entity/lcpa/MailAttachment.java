/*
 * JPA entity for one attachment entry in MAIL_ATTACHMENT. It keeps its own columns for the mail
 * number, mailId, subject and sent date, the sender name and organisation as dictionary values,
 * flags for downloaded and confidential, and an optional lazy link to a Mail through
 * ATTACHED_MAIL_ID. The owning mail reaches these rows through Mail.mailAttachments and its
 * PARENT_MAIL_ID column, which this class does not map. Two transient strings carry sender text
 * that is never stored.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.utils.CustomDateDeserializer;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Persists Mail Attachment details.
 */
@JsonFilter("MailAttachment")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_MAIL_ATTACHMENT", allocationSize = 1)
@Table(name = "MAIL_ATTACHMENT")
public class MailAttachment extends BaseEntity {

    private static final long serialVersionUID = 2861436203972745409L;
    @Column(length = 1048576) private String mailId;
    /**
     * Persist, merge, refresh and detach cascade to the dictionary value, but remove does not, so
     * deleting an attachment leaves the shared dictionary rows untouched.
     */
    @ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.DETACH, CascadeType.REFRESH, CascadeType.MERGE })
    @JoinColumn(name = "FROMNAME_DICT", referencedColumnName = "ID")
    private DictionaryValue fromName;
    @ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.DETACH, CascadeType.REFRESH, CascadeType.MERGE })
    @JoinColumn(name = "FROMORG_DICT", referencedColumnName = "ID")
    private DictionaryValue fromOrg;
    /**
     * Transient fields are neither stored nor loaded, so they are null on every entity read from
     * the database until code sets them.
     */
    @Transient private String fromNameValue;
    @Transient private String fromOrgValue;
    @Column(length = 1048576) private String mailNo;
    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime sentDate;
    @Column(length = 1048576) private String subject;

    /**
     * Wrapper columns can hold NULL for rows never flagged. The setters below take primitives, so
     * once set a flag can no longer be null.
     */
    private Boolean downloaded;
    private Boolean confidential;   
  
    
    /**
     * When the linked mail is written to JSON, its attachment and form collections and its body
     * are skipped. This breaks the loop through mailAttachments and avoids loading lazy data. The
     * two proxy properties are left out because a lazy Hibernate proxy exposes them and Jackson
     * cannot serialize them.
     */
    @JsonIgnoreProperties({"mailAttachments", "documentAttachments", "mailFormFields", "restrictedFields",
        "mailData", "hibernateLazyInitializer", "handler" })
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(
        name = "ATTACHED_MAIL_ID", referencedColumnName = "ID", nullable = true
    )
    private Mail mail;
    
    /**
     * Returns a lazy proxy on a loaded entity; reading its fields needs an open session.
     */
    public Mail getMail() {
		return mail;
	}

	public void setMail(Mail mail) {
		this.mail = mail;
	}

	public String getMailId() {
        return mailId;
    }

    public void setMailId(String mailId) {
        this.mailId = mailId;
    }

    public DictionaryValue getFromName() {
        return fromName;
    }

    public void setFromName(DictionaryValue fromName) {
        this.fromName = fromName;
    }

    public DictionaryValue getFromOrg() {
        return fromOrg;
    }

    public void setFromOrg(DictionaryValue fromOrg) {
        this.fromOrg = fromOrg;
    }

    public String getFromNameValue() {
        return fromNameValue;
    }

    public void setFromNameValue(String fromNameValue) {
        this.fromNameValue = fromNameValue;
    }

    public String getFromOrgValue() {
        return fromOrgValue;
    }

    public void setFromOrgValue(String fromOrgValue) {
        this.fromOrgValue = fromOrgValue;
    }

    public String getMailNo() {
        return mailNo;
    }

    public void setMailNo(String mailNo) {
        this.mailNo = mailNo;
    }

    public LocalDateTime getSentDate() {
        return sentDate;
    }

    public void setSentDate(LocalDateTime sentDate) {
        this.sentDate = sentDate;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

  
    public boolean isDownloaded() {
        // an unset flag counts as false
        return Boolean.TRUE.equals(downloaded);
    }

    /**
     * Accepts a primitive, so a call here always stores TRUE or FALSE, never null.
     */
    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isConfidential() {
        // an unset flag counts as false
        return Boolean.TRUE.equals(confidential);
    }

    public void setConfidential(boolean confidential) {
        this.confidential = confidential;
    }

    /**
     * Static, so Jackson and bean introspection do not treat it as a property.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }
}
