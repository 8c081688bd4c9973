/*
 * Holds the package relations that PackageMetadata exposes: one parent reference, a list of child
 * references and links, with parent and children as PackageObject beans.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RelatedPackage {
    /**
     * A single object that stays null when the input has no parent; the child list may likewise be
     * null rather than empty.
     */
    private PackageObject parentPackage;
    private List<PackageObject> childPackages;
    private List<PackageLink> links;

    public PackageObject getParentPackage() {
        return parentPackage;
    }

    public void setParentPackage(PackageObject parentPackage) {
        this.parentPackage = parentPackage;
    }

    public List<PackageObject> getChildPackages() {
        return childPackages;
    }

    public void setChildPackages(List<PackageObject> childPackages) {
        this.childPackages = childPackages;
    }

    public List<PackageLink> getLinks() {
        return links;
    }

    public void setLinks(List<PackageLink> links) {
        this.links = links;
    }
}
