/*
 * Wraps a list of PackageVersionContent entries with a list of links, the same element type
 * PackageMetadata uses for its versions; unknown keys are ignored.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageVersionDto {
   /**
    * Null, not empty, when the key is missing.
    */
   private List<PackageVersionContent> content;
   private List<PackageLink> links;

    public List<PackageVersionContent> getContent() {
        return content;
    }

    public void setContent(List<PackageVersionContent> content) {
        this.content = content;
    }

    public List<PackageLink> getLinks() {
        return links;
    }

    public void setLinks(List<PackageLink> links) {
        this.links = links;
    }
}
