/*
 * Describes a path together with a list of child items and a last-updated string.
 */
package com.soldenor.lcpa.ap.backend.dto;

import java.util.ArrayList;
import java.util.List;

public class SecureStorePathDto {

    String path;
    /**
     * Starts as an empty list, so getChildren returns a list rather than null until setChildren
     * replaces it; path and children have package access.
     */
    List<SecureStorePathItemDto> children = new ArrayList<SecureStorePathItemDto>();
    private String lastUpdated;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<SecureStorePathItemDto> getChildren() {
        return children;
    }

    public void setChildren(List<SecureStorePathItemDto> children) {
        this.children = children;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
