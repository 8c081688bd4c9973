/*
 * Wraps a list of PackageTransmittalContent entries with no links list; Jackson fills it and
 * ignores other keys.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageTransmittal {
    /**
     * Null when absent.
     */
    private List<PackageTransmittalContent> content;

    public List<PackageTransmittalContent> getContent() {
        return content;
    }

    public void setContent(List<PackageTransmittalContent> content) {
        this.content = content;
    }
}
