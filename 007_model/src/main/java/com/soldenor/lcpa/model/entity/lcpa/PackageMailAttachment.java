/*
 * Maps a PACKAGE_MAIL row that links a package to a mail, loading both eagerly with the row. The
 * mail appears twice, as a MAIL_ID string and as an optional Mail link in ATTACHED_MAIL_ID, and
 * nothing here keeps the two in step.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.indexing.IndexingListener;
import com.fasterxml.jackson.annotation.JsonFilter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

@JsonFilter("PackageMailAttachment")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PACKAGE_MAILS", allocationSize = 1)
@Table(name = "PACKAGE_MAIL")
@EntityListeners(IndexingListener.class)
public class PackageMailAttachment extends BaseEntity {

    /**
     * Joined on PACKAGE_ID and fetched eagerly with each attachment.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "PACKAGE_ID", referencedColumnName = "ID")
    private Packages packages;

    @Column(name = "MAIL_ID", length = 1048576)
    private String mailId;

    /**
     * The column may be null, so getMail can return null even when mailId is set; check it before
     * following the link.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ATTACHED_MAIL_ID", referencedColumnName = "ID", nullable = true)
    private Mail mail;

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

    public Packages getPackages() {
        return packages;
    }

    public void setPackages(Packages packages) {
        this.packages = packages;
    }
}
