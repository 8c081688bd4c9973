/*
 * Type descriptor for a project field, pairing a name with a PackageProjectFieldSpecification;
 * held by PackageProjectFieldContent and bound by Jackson with unknown keys skipped.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageProjectFieldTypes {
    /**
     * Kept as free text; not checked against any fixed set.
     */
    private String name;
    private PackageProjectFieldSpecification specification;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PackageProjectFieldSpecification getSpecification() {
        return specification;
    }

    public void setSpecification(PackageProjectFieldSpecification specification) {
        this.specification = specification;
    }
}
