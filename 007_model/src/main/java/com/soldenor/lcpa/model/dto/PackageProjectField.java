/*
 * Wrapper around a list of ProjectFieldContent entries and a list of links, bound from JSON with
 * unknown properties ignored.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageProjectField {
    /**
     * Element type is ProjectFieldContent, not the PackageProjectFieldContent bean defined
     * alongside.
     */
    private List<ProjectFieldContent> content;
    private List<PackageLink> links;

    public List<ProjectFieldContent> getContent() {
        return content;
    }

    public void setContent(List<ProjectFieldContent> content) {
        this.content = content;
    }

    public List<PackageLink> getLinks() {
        return links;
    }

    public void setLinks(List<PackageLink> links) {
        this.links = links;
    }
}
