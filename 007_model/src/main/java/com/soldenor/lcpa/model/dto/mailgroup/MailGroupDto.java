/*
 * A JSON bean for one mail group: its identifiers, its name, its owner as an id and as user
 * details, and its member list.
 */
package com.soldenor.lcpa.model.dto.mailgroup;

import com.soldenor.lcpa.model.xml.PackageUserType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A mail group of the project with its owner and members.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MailGroupDto {
    /**
     * There are two ids: this numeric id and the text groupId. PackageDistributor refers to a
     * group by a String groupId.
     */
    private Long id;
    private String groupId;
    private String groupName;
    /**
     * The owner as a bare id. groupOwnerUserInfo carries the details when the reply includes them,
     * so either one can be null.
     */
    private String groupOwnerUserId;
    private PackageUserType groupOwnerUserInfo;
    /**
     * Members as MailGroupUser entries. This is null when the reply has no users field.
     */
    private List<MailGroupUser> users;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public String getGroupOwnerUserId() {
        return groupOwnerUserId;
    }

    public void setGroupOwnerUserId(String groupOwnerUserId) {
        this.groupOwnerUserId = groupOwnerUserId;
    }

    public PackageUserType getGroupOwnerUserInfo() {
        return groupOwnerUserInfo;
    }

    public void setGroupOwnerUserInfo(PackageUserType groupOwnerUserInfo) {
        this.groupOwnerUserInfo = groupOwnerUserInfo;
    }

    public List<MailGroupUser> getUsers() {
        return users;
    }

    public void setUsers(List<MailGroupUser> users) {
        this.users = users;
    }
}
