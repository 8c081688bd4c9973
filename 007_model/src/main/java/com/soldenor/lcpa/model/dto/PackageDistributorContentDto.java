/*
 * Distributor entry carrying a user id plus two user representations, PackageUserType from the xml
 * model and PackageUserInfo from the entity model, bound by Jackson with unknown keys skipped.
 */
package com.soldenor.lcpa.model.dto;

import com.soldenor.lcpa.model.entity.lcpa.PackageUserInfo;
import com.soldenor.lcpa.model.xml.PackageUserType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageDistributorContentDto {
    private String userId;
    private PackageUserType user;
    /**
     * Nothing here links userInfo, user or userId; each is set separately.
     */
    private PackageUserInfo userInfo;


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public PackageUserType getUser() {
        return user;
    }

    public void setUser(PackageUserType user) {
        this.user = user;
    }

    public PackageUserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(PackageUserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
