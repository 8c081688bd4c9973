/*
 * Converts an XML mail thread into a MailThread entity holding a tree of MailThreadItem nodes.
 * Only the top-level items are placed in the thread's mail set and reference the thread; each
 * reply is built recursively with its parent item set and a null thread reference, and is
 * reachable only through its parent's replies.
 */
package com.soldenor.lcpa.archive.converter;

import com.soldenor.lcpa.model.entity.lcpa.MailThread;
import com.soldenor.lcpa.model.entity.lcpa.MailThreadItem;
import com.soldenor.lcpa.model.xml.MailThreadItemType;
import com.soldenor.lcpa.model.xml.MailThreadType;

import java.util.HashSet;

import org.springframework.stereotype.Component;

/**
 * Converts MailThreadType to the JPA Entity MailThread
 */
@Component
public class MailThreadTypeConverter {

    public MailThread convertMailThreadType(MailThreadType mailThreadType) {
        MailThread result = new MailThread();
        result.setThreadId(mailThreadType.getThreadId());
        result.setMails(new HashSet<>());
        if (mailThreadType.getMail() != null) {
            {
                for (MailThreadItemType m : mailThreadType.getMail()) {
                    {
                        MailThreadItem mailThreadItem = createMailThreadItem(result, m, null);
                        result.getMails().add(mailThreadItem);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Recursion depth equals the reply nesting depth. Precondition: each item has an in-reference
     * block, since its mail id is read without a null check.
     */
    private MailThreadItem createMailThreadItem(MailThread result, MailThreadItemType m, MailThreadItem parent) {
        MailThreadItem mailThreadItem = new MailThreadItem();
        mailThreadItem.setMailId(m.getMailId());
        mailThreadItem.setInRefTo(m.getInRefTo().getMailId());
        mailThreadItem.setMailThread(result);
        mailThreadItem.setParent(parent);
        mailThreadItem.setReplyTypeValue(m.getReplyType());
        // Replies start as an empty set, so leaf items never hold null replies.
        mailThreadItem.setReplies(new HashSet<>());
        if (m.getReplies() != null) {
            {
                for (MailThreadItemType mailThreadItemType : m.getReplies().getMails()) {
                    mailThreadItem.getReplies().add(createMailThreadItem(null, mailThreadItemType, mailThreadItem));
                }
            }
        }
        return mailThreadItem;
    }


}
