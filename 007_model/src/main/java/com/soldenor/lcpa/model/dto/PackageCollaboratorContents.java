/*
 * Same shape as PackageCollaboratorContent plus a user id string: role, links and user id are
 * plain properties that Jackson fills, skipping unknown keys.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageCollaboratorContents {

    /**
     * Jackson binds by name, so its accessors sitting after the others has no effect.
     */
    private String userId;
    private String role;
    private List<PackageLink> links;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public List<PackageLink> getLinks() {
        return links;
    }

    public void setLinks(List<PackageLink> links) {
        this.links = links;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
