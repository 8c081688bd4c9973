/*
 * Records whether a mail was registered, and the id and full name of the user who did it, as one
 * MAIL_REGISTRATION_DETAILS row with plain getters and setters.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.fasterxml.jackson.annotation.JsonFilter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Whether and by whom a mail was registered. Rows are shared between mails.
 */
@JsonFilter("MailRegistrationDetails")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_MAIL_REGISTRATION_DETAILS", allocationSize = 1)
@Table(name = "MAIL_REGISTRATION_DETAILS")
public class MailRegistrationDetails extends BaseEntity {

    private static final long serialVersionUID = -1860734455190391757L;

    /**
     * A primitive boolean, so a new instance reads as not registered until setRegistered(true) is
     * called.
     */
    private boolean registered;

    /**
     * userId and userFullName are separate columns, so nothing here keeps the name in step with
     * the id when either changes.
     */
    @Column(length = 1048576)
    private String userId;

    @Column(length = 1048576)
    private String userFullName;

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }
}
