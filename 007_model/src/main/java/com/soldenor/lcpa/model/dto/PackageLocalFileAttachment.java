/*
 * Holds a list of PackageFileAttachmentDto entries and a list of links, as a Jackson-bound bean
 * that ignores properties it does not declare.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageLocalFileAttachment {
    /**
     * Returned by reference from getContent; callers share the list.
     */
    private List<PackageFileAttachmentDto> content;
    private List<PackageLink> links;

    public List<PackageFileAttachmentDto> getContent() {
        return content;
    }

    public void setContent(List<PackageFileAttachmentDto> content) {
        this.content = content;
    }

    public List<PackageLink> getLinks() {
        return links;
    }

    public void setLinks(List<PackageLink> links) {
        this.links = links;
    }
}
