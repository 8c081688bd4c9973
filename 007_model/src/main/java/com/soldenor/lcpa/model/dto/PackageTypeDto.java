/*
 * Wraps a list of PackageType entries and a list of links; Jackson binds them by name and ignores
 * other keys.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageTypeDto {
    private List<PackageType> content;

    public List<PackageLink> getLinks() {
        return links;
    }

    public void setLinks(List<PackageLink> links) {
        this.links = links;
    }

    /**
     * Declared after its accessors; placement has no effect on binding.
     */
    private List<PackageLink> links;


    public List<PackageType> getContent() {
        return content;
    }

    public void setContent(List<PackageType> content) {
        this.content = content;
    }
}
