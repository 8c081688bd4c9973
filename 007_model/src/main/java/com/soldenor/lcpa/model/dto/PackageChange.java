/*
 * Bean that Jackson fills from JSON: one object type string plus a list of change objects, with
 * unknown properties skipped by the annotation below.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageChange {
    private String objectType;
    /**
     * Each element is a PackageChangeObject; the field stays null when the JSON omits the key.
     */
    private List<PackageChangeObject> objectIds;

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public List<PackageChangeObject> getObjectIds() {
        return objectIds;
    }

    public void setObjectIds(List<PackageChangeObject> objectIds) {
        this.objectIds = objectIds;
    }
}
