/*
 * JPA entity naming a thread by its threadId and holding the MailThreadItem rows that belong to
 * it. The items own the link through their mailThread field, so an item joins the thread only when
 * that field is set. Merge and remove cascade, which means deleting a thread deletes its items.
 * Persist does not cascade, so new items must be saved on their own.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Stores mail to thread mapping.
 *
 */
@JsonFilter("MailThread")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_MAIL_THREAD", allocationSize = 1)
@Table(name = "MAIL_THREAD")
public class MailThread extends BaseEntity {
 
    private static final long serialVersionUID = 2535775430100202811L;
    @Column(length = 1048576) private String threadId;
    /**
     * Pairs with the unnamed back reference on MailThreadItem.mailThread. Jackson writes the items
     * here, leaves out the link back, and restores it when reading.
     */
    @OneToMany(mappedBy = "mailThread", fetch = FetchType.EAGER,
               cascade = {CascadeType.MERGE, CascadeType.REMOVE})
    @JsonManagedReference
    private Set<MailThreadItem> mails;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public Set<MailThreadItem> getMails() {
        return mails;
    }

    public void setMails(Set<MailThreadItem> mails) {
        this.mails = mails;
    }
}
