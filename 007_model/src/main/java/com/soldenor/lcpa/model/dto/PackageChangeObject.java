/*
 * Element of PackageChange's list, holding a list of links and a list of change contents; Jackson
 * binds both by property name and ignores unrecognised keys.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageChangeObject {
    /**
     * Stays null, not empty, when absent from the input.
     */
    private List<PackageLink> links;
    private List<PackageChangeContent> content;

    public List<PackageLink> getLinks() {
        return links;
    }

    public void setLinks(List<PackageLink> links) {
        this.links = links;
    }

    public List<PackageChangeContent> getContent() {
        return content;
    }

    public void setContent(List<PackageChangeContent> content) {
        this.content = content;
    }
}
