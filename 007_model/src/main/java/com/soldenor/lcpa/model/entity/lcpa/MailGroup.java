/*
 * Maps a mail group row in MAIL_GROUP_USER: a group id and name, an owning PackageUserInfo, and
 * the set of PackageUserInfo members that point back to it through their groupId field. When
 * Jackson writes a group it includes the member set and skips each member's pointer back to the
 * group. Persistence operations on a group cascade to its members.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.indexing.IndexingListener;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import java.util.Set;

import org.hibernate.annotations.DynamicUpdate;

/**
 * The id sequence is the one PackageUserInfo uses, so ids never repeat across the two tables.
 */
@JsonFilter("MailGroup")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PACKAGE_USER", allocationSize = 1)
@Table(name = "MAIL_GROUP_USER")
@EntityListeners(IndexingListener.class)
public class MailGroup extends BaseEntity {
    @Column(name = "GROUP_ID", length = 1048576)
    private String groupId;

    @Column(name = "GROUP_NAME", length = 1048576)
    private String groupName;

    /**
     * Stored in GROUP_OWNER_USER_ID; the accessors call it groupOwner, so bean-based tools see
     * that name rather than the field's.
     */
    @ManyToOne
    @JoinColumn(name = "GROUP_OWNER_USER_ID", referencedColumnName = "ID")
    private PackageUserInfo groupUserInfo;

    /**
     * The member side owns the link: a user joins the group in the database only when its own
     * groupId is set, so adding it to this set alone stores nothing. Eager loading brings every
     * member along with each group.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "groupId")
    @JsonManagedReference
    private Set<PackageUserInfo> users;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public PackageUserInfo getGroupOwner() {
        return groupUserInfo;
    }

    public void setGroupOwner(PackageUserInfo groupOwner) {
        this.groupUserInfo = groupOwner;
    }

    public Set<PackageUserInfo> getUsers() {
        return users;
    }

    public void setUsers(Set<PackageUserInfo> users) {
        this.users = users;
    }
}
