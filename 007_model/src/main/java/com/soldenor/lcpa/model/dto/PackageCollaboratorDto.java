/*
 * Collaborator record that carries both a user id string and a PackageUserType object, beside role
 * and links; Jackson fills whichever keys the JSON supplies and ignores the rest.
 */
package com.soldenor.lcpa.model.dto;

import com.soldenor.lcpa.model.xml.PackageUserType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageCollaboratorDto {
    private String role;
    private String userId;
    /**
     * Independent of userId: nothing here keeps the two consistent, and either may be null.
     */
    private PackageUserType user;
    private List<PackageLink> links;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public PackageUserType getUser() {
        return user;
    }

    public void setUser(PackageUserType user) {
        this.user = user;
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
}
