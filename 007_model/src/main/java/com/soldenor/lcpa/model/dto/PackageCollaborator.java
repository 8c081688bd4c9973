/*
 * Wrapper pairing a list of PackageCollaboratorContent entries with a list of links, bound from
 * JSON by Jackson with unknown properties ignored.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageCollaborator {
    /**
     * The getter hands back this same list instance, so callers that modify it change this object.
     */
    private List<PackageCollaboratorContent> content;
    private List<PackageLink> links;

    public List<PackageCollaboratorContent> getContent() {
        return content;
    }

    public void setContent(List<PackageCollaboratorContent> content) {
        this.content = content;
    }

    public List<PackageLink> getLinks() {
        return links;
    }

    public void setLinks(List<PackageLink> links) {
        this.links = links;
    }
}
