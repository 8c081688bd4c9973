/*
 * A bean filled from JSON. Nothing in it enforces whether the user fields or the group fields are
 * set, so a reader has to check each one for null.
 */
package com.soldenor.lcpa.model.dto;

import com.soldenor.lcpa.model.dto.mailgroup.MailGroupDto;
import com.soldenor.lcpa.model.xml.PackageUserType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A distribution-list entry of a package: a single user or a mail group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageDistributor {
    /**
     * The group as a text id; mailGroup carries the group's details when the reply includes them.
     */
    private String groupId;
    private String userId;
    /**
     * Related resources as rel and href pairs, see PackageLink.
     */
    private List<PackageLink> links;
    private MailGroupDto mailGroup;
    /**
     * The same PackageUserType is used by attachments and mail groups; userId alone may be present
     * when this is null.
     */
    private PackageUserType user;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<PackageLink> getLinks() {
        return links;
    }

    public void setLinks(List<PackageLink> links) {
        this.links = links;
    }

    public MailGroupDto getMailGroup() {
        return mailGroup;
    }

    public void setMailGroup(MailGroupDto mailGroup) {
        this.mailGroup = mailGroup;
    }

    public PackageUserType getUser() {
        return user;
    }

    public void setUser(PackageUserType user) {
        this.user = user;
    }
}
