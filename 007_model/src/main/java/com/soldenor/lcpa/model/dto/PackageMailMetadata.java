/*
 * Wraps a list of PackageMail entries with a list of links; Jackson binds both by name and ignores
 * any other keys in the input.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageMailMetadata {
    /**
     * Null, not empty, when the key is missing.
     */
    private List<PackageMail> content;
    private List<PackageLink> links;

    public List<PackageMail> getContent() {
        return content;
    }

    public void setContent(List<PackageMail> content) {
        this.content = content;
    }

    public List<PackageLink> getLinks() {
        return links;
    }

    public void setLinks(List<PackageLink> links) {
        this.links = links;
    }
}
