/*
 * A JSON bean for one mail group member: the user and the organization, each by numeric id and by
 * name, plus the user's details.
 */
package com.soldenor.lcpa.model.dto.mailgroup;

import com.soldenor.lcpa.model.xml.PackageUserType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A member of a mail group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MailGroupUser {
    private Long id;
    /**
     * A Long here, while PackageDistributor and PackageEventContent keep userId as a String, so
     * comparing across them needs a conversion.
     */
    private Long userId;
    private String userName;
    private Long orgId;
    private String orgName;
    /**
     * The same PackageUserType as elsewhere; it may be null when the reply sends only ids.
     */
    private PackageUserType packageUserInfo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public PackageUserType getPackageUserInfo() {
        return packageUserInfo;
    }

    public void setPackageUserInfo(PackageUserType packageUserInfo) {
        this.packageUserInfo = packageUserInfo;
    }
}
