/*
 * Maps a paged JSON reply of package events and ignores any unknown fields.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One page of the package events.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageChangeDto {
    private List<PackageEventContent> content;
    /**
     * This reuses Packages.Page, so both list replies expose size and totalPages the same way.
     */
    private Packages.Page page;

    public List<PackageEventContent> getContent() {
        return content;
    }

    public void setContent(List<PackageEventContent> content) {
        this.content = content;
    }

    public Packages.Page getPage() {
        return page;
    }

    public void setPage(Packages.Page page) {
        this.page = page;
    }
}
