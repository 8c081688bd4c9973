/*
 * Represents a mail thread as a ThreadId attribute and a list of Mail child elements, each a
 * MailThreadItemType.
 */
package com.soldenor.lcpa.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Thread")
public class MailThreadType {

    @XmlAttribute(name = "ThreadId")
    protected String threadId;

    /**
     * Each list entry becomes one Mail element in list order; the getter returns this list as is,
     * which stays null until set or filled on unmarshal.
     */
    @XmlElement(name = "Mail")
    protected List<MailThreadItemType> mail;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public List<MailThreadItemType> getMail() {
        return mail;
    }

    public void setMail(List<MailThreadItemType> mail) {
        this.mail = mail;
    }

}
