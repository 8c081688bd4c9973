/*
 * Models one mail within a thread, with its own id as the MailId attribute and the referenced
 * mail, replies and reply type as child elements; JAXB fills these fields directly on unmarshal.
 */
package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Mail")
public class MailThreadItemType {

    @XmlAttribute(name = "MailId")
    protected String mailId;

    /**
     * Null when the XML has no InRefTo element, and a null value is omitted when marshalling.
     */
    @XmlElement(name = "InRefTo")
    protected MailThreadItemInRefToType inRefTo;
    @XmlElement(name = "Replies")
    protected RepliesType replies;
    /**
     * Kept as a free-form string, so no set of allowed values is checked here.
     */
    @XmlElement(name = "ReplyType")
    protected String replyType;

    public String getMailId() {
        return mailId;
    }

    public void setMailId(String mailId) {
        this.mailId = mailId;
    }

    public MailThreadItemInRefToType getInRefTo() {
        return inRefTo;
    }

    public void setInRefTo(MailThreadItemInRefToType inRefTo) {
        this.inRefTo = inRefTo;
    }

    public RepliesType getReplies() {
        return replies;
    }

    public void setReplies(RepliesType replies) {
        this.replies = replies;
    }

    public String getReplyType() {
        return replyType;
    }

    public void setReplyType(String replyType) {
        this.replyType = replyType;
    }
}
