package com.soldenor.lcpa.model.dto;

/**
 * Tells for one package (key = Packages entity id) whether it has no children.
 */
public class PackagesLeafMetadata {
    private Long key;
    private boolean leaf;

    public Long getKey() {
        return key;
    }

    public void setKey(Long key) {
        this.key = key;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }
}
