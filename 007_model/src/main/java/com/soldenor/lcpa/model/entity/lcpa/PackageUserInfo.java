/*
 * Maps a PACKAGE_USER row that describes a user by id, name and organization, plus an optional
 * MailGroup membership. Three setters return this for chaining, as in new
 * PackageUserInfo().setUserName(n).setOrganizationId(7L). setUserId and setGroupId return nothing,
 * so a chain must end with them.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.indexing.IndexingListener;
import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonFilter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

@JsonFilter("PackageUserInfo")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PACKAGE_USER", allocationSize = 1)
@Table(name = "PACKAGE_USER")
@EntityListeners(IndexingListener.class)
public class PackageUserInfo extends BaseEntity {

    @Column(name = "USER_ID", length = 1048576)
    private String userId;

    @Column(name = "USER_NAME", length = 1048576)
    private String userName;

    /**
     * A primitive long, so it reads 0 until set, and a NULL in ORGANIZATION_ID cannot be loaded
     * into it.
     */
    @Column(name = "ORGANIZATION_ID", length = 1048576)
    private long organizationId;

    @Column(name = "ORGANIZATION_NAME", length = 1048576)
    private String organizationName;

    // the back side of MailGroup.users, a @JsonManagedReference
    @JsonBackReference
    @ManyToOne
    private MailGroup groupId;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public PackageUserInfo setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public long getOrganizationId() {
        return organizationId;
    }

    public PackageUserInfo setOrganizationId(long organizationId) {
        this.organizationId = organizationId;
        return this;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public PackageUserInfo setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
        return this;
    }

    public MailGroup getGroupId() {
        return groupId;
    }

    /**
     * Setting this is what records membership in the database, since MailGroup.users is mapped by
     * this field. Jackson skips it when writing and fills it in when it reads a group's users.
     */
    public void setGroupId(MailGroup groupId) {
        this.groupId = groupId;
    }
}
