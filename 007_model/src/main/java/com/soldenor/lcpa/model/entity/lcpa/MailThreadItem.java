/*
 * JPA entity placing one mail inside a thread. It links the Mail, keeps its mailId and inRefTo
 * strings and a reply type from the dictionary, and points both to its MailThread and to a parent
 * item. The parent and reply links form a tree of replies under the thread. The named Jackson
 * reference "replyParent" ties replies to parent, and the unnamed one ties mailThread to
 * MailThread.mails, so JSON output nests downward without looping back.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Stores data about the mail to thread mapping
 *
 */
@JsonFilter("MailThreadItem")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_MAIL_THREAD_ITEM", allocationSize = 1)
@Table(name = "MAIL_THREAD_ITEM")
public class MailThreadItem extends BaseEntity {

    private static final long serialVersionUID = 2535775430100202811L;
    @Column(length = 1048576) private String mailId;
    /**
     * No cascade, so the Mail must already be persisted when this item is flushed; Hibernate
     * rejects a reference to an unsaved entity.
     */
    @ManyToOne
    @JoinColumn(name = "MAIL", referencedColumnName = "ID")
    private Mail mail;
    private String inRefTo;

    /**
     * Owned by the child's parent field and loaded eagerly, so loading one item pulls in its whole
     * reply subtree. With cascade ALL, removing an item also removes every reply beneath it.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy="parent" )
    @JsonManagedReference("replyParent")
    private Set<MailThreadItem> replies;
    /**
     * Not stored; null on every loaded entity until code sets it.
     */
    @Transient private String replyTypeValue;
    /**
     * The column name REPLAYTYPE_DICT is what the database uses. Remove does not cascade to the
     * dictionary value.
     */
    @ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.DETACH, CascadeType.REFRESH, CascadeType.MERGE })
    @JoinColumn(name = "REPLAYTYPE_DICT", referencedColumnName = "ID")
    private DictionaryValue replyType;
    /**
     * The foreign key column takes Hibernate's default name; a null parent marks a top-level item
     * in its thread.
     */
    @ManyToOne
    @JsonBackReference("replyParent")
    private MailThreadItem parent;
    /**
     * This side holds the thread foreign key. Jackson omits it on output and fills it from the
     * enclosing MailThread when reading.
     */
    @ManyToOne
    @JsonBackReference
    private MailThread mailThread;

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

    public Set<MailThreadItem> getReplies() {
        return replies;
    }

    public void setReplies(Set<MailThreadItem> replies) {
        this.replies = replies;
    }

    public String getReplyTypeValue() {
        return replyTypeValue;
    }

    public void setReplyTypeValue(String replyTypeValue) {
        this.replyTypeValue = replyTypeValue;
    }

    public DictionaryValue getReplyType() {
        return replyType;
    }

    public void setReplyType(DictionaryValue replyType) {
        this.replyType = replyType;
    }

    public MailThread getMailThread() {
        return mailThread;
    }

    public void setMailThread(MailThread mailThread) {
        this.mailThread = mailThread;
    }

    public MailThreadItem getParent() {
        return parent;
    }

    public void setParent(MailThreadItem parent) {
        this.parent = parent;
    }

    public String getInRefTo() {
        return inRefTo;
    }

    public void setInRefTo(String inRefTo) {
        this.inRefTo = inRefTo;
    }
}
