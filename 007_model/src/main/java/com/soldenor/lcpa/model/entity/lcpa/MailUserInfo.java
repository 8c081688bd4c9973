/*
 * Describes one party on a mail by user id and name, organization id and name, and the local path
 * of that organization's logo, as one MAIL_USER_INFO row. Fields are independent optional strings,
 * set and read through plain accessors. Updates write only the changed columns.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.fasterxml.jackson.annotation.JsonFilter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A mail sender or recipient: user and organization, and the local copy of the organization logo.
 */
@JsonFilter("MailUserInfo")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_MAIL_USER_INFO", allocationSize = 1)
@Table(name = "MAIL_USER_INFO")
public class MailUserInfo extends BaseEntity {

    private static final long serialVersionUID = 4462917325020633514L;

    @Column(length = 1048576) private String name;
    /**
     * Ids and display names are stored side by side, so each name is a stored copy; nothing in
     * this entity refreshes it when the source changes.
     */
    @Column(length = 1048576) private String userId;
    @Column(length = 1048576) private String organizationId;
    @Column(length = 1048576) private String organizationName;
    /**
     * Holds a local file path string only; the logo bytes are not part of this row.
     */
    @Column(length = 1048576) private String logoFileLocalPath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getLogoFileLocalPath() {
        return logoFileLocalPath;
    }

    public void setLogoFileLocalPath(String logoFileLocalPath) {
        this.logoFileLocalPath = logoFileLocalPath;
    }
}
