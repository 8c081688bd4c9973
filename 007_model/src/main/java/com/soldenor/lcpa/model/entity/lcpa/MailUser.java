/*
 * JPA entity for the MAIL_USER table that ties a status dictionary value and a MailUserInfo record
 * to a mail distribution type. statusValue sits next to status but is never persisted, so code
 * that loads a MailUser must fill it in itself. Each row's id comes from ID_SEQ_MAIL_USER, fetched
 * one value per insert because allocationSize is 1.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.entity.lcpa.enums.MailDistributionType;
import com.fasterxml.jackson.annotation.JsonFilter;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "MAIL_USER")
@JsonFilter("MailUser")
@DynamicUpdate
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_MAIL_USER", allocationSize = 1)
public class MailUser extends BaseEntity {

    private static final long serialVersionUID = -1280834087274233099L;

    /**
     * Persist, merge, refresh and detach carry over to the DictionaryValue, but remove does not,
     * so deleting a MailUser leaves the dictionary row in place. With no fetch type given, JPA
     * loads a ManyToOne eagerly by default.
     */
    @ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.DETACH, CascadeType.REFRESH, CascadeType.MERGE })
    @JoinColumn(name = "STATUS_DICT", referencedColumnName = "ID")
    private DictionaryValue status;

    /**
     * Transient, so it is held only in memory and in JSON and is null after every database load
     * until a caller sets it.
     */
    @Transient
    private String statusValue;

    /**
     * Loaded eagerly with every MailUser. Cascading is the same as for status, so a new
     * MailUserInfo is inserted along with the MailUser.
     */
    @ManyToOne(fetch = FetchType.EAGER, cascade = { CascadeType.PERSIST, CascadeType.DETACH, CascadeType.REFRESH, CascadeType.MERGE })
    @JoinColumn(name = "MAIL_USER_INFO_ID", referencedColumnName = "ID")
    private MailUserInfo mailUserInfo;

    /**
     * Stored by constant name, not ordinal, so reordering MailDistributionType is harmless, but
     * renaming a constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private MailDistributionType distributionType;

    public MailDistributionType getDistributionType() {
        return distributionType;
    }

    public void setDistributionType(MailDistributionType distributionType) {
        this.distributionType = distributionType;
    }

    public DictionaryValue getStatus() {
        return status;
    }

    public void setStatus(DictionaryValue status) {
        this.status = status;
    }

    public MailUserInfo getMailUserInfo() {
        return mailUserInfo;
    }

    public void setMailUserInfo(MailUserInfo mailUserInfo) {
        this.mailUserInfo = mailUserInfo;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public void setStatusValue(String statusValue) {
        this.statusValue = statusValue;
    }

}
