package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.indexing.IndexingListener;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Set;

import org.hibernate.annotations.DynamicUpdate;

/**
 * The filter id and the id sequence are the same ones PackageUserInfo uses, so a filter registered
 * as "PackageUserInfo" also applies here, and ids never repeat across the two tables.
 */
@JsonFilter("PackageUserInfo")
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

    @Column(name = "GROUP_OWNER_USER_ID", length = 1048576)
    private PackageUserInfo groupUserInfo;

    /**
     * PackageUserInfo.groupId owns this link, so adding to this set alone never writes the foreign
     * key. All operations, including remove, cascade to the members, and the members load together
     * with the group.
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

    public PackageUserInfo getGroupOwnerUserId() {
        return groupUserInfo;
    }

    public void setGroupOwnerUserId(PackageUserInfo groupOwnerUserId) {
        this.groupUserInfo = groupOwnerUserId;
    }

    public Set<PackageUserInfo> getUsers() {
        return users;
    }

    public void setUsers(Set<PackageUserInfo> users) {
        this.users = users;
    }
}
