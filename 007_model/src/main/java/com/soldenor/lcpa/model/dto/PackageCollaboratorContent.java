/*
 * Single collaborator entry as held inside PackageCollaborator: a role string and that entry's
 * links, read from JSON with extra keys ignored.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageCollaboratorContent {
    /**
     * Free text; no allowed values are checked.
     */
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
}
