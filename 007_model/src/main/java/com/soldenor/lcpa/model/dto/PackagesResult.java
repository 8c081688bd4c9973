/*
 * Holds one page of viewer results, with a hasMore flag and a total count so the client can keep
 * paging.
 */
package com.soldenor.lcpa.model.dto;

import java.util.List;

/**
 * A page of packages for the viewer, with the leaf flags of the packages on it.
 */
public class PackagesResult {
    /**
     * The entries are untyped Objects. Their leaf flags are in metadata, where each entry names
     * its package by key.
     */
    private List<Object> data;
    private boolean hasMore;
    private List<PackagesLeafMetadata> metadata;
    /**
     * An int field, so an unset total reads as 0.
     */
    private int totalSize;

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public List<PackagesLeafMetadata> getMetadata() {
        return metadata;
    }

    public void setMetadata(List<PackagesLeafMetadata> metadata) {
        this.metadata = metadata;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }
}
