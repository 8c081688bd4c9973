/*
 * Wrapper holding a list of PackageDistributor entries and a list of links, filled by Jackson from
 * JSON with unrecognised properties ignored.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageDistributorDto {
    /**
     * Element type is PackageDistributor, not the PackageDistributorContentDto defined alongside.
     */
    private List<PackageDistributor> content;
    private List<PackageLink> links;

    public List<PackageDistributor> getContent() {
        return content;
    }

    public void setContent(List<PackageDistributor> content) {
        this.content = content;
    }

    public List<PackageLink> getLinks() {
        return links;
    }

    public void setLinks(List<PackageLink> links) {
        this.links = links;
    }
}
