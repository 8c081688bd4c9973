/*
 * Wrapper with a single list of PackageProjectFieldContent entries; unlike PackageProjectField it
 * has no links list, and unknown keys are ignored.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageProjectFieldType {
    private List<PackageProjectFieldContent> content;

    public List<PackageProjectFieldContent> getContent() {
        return content;
    }

    public void setContent(List<PackageProjectFieldContent> content) {
        this.content = content;
    }
}
