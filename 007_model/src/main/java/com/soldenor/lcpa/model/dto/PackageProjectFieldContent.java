/*
 * Describes one project field: id, fully qualified name, reference string, a description object
 * and a type object. Jackson binds each by name and ignores unknown keys; the class adds no
 * checks, so any of them may be null.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageProjectFieldContent {
    private String id;
    private String fullyQualifiedName;
    /**
     * Stored as given; nothing here resolves it.
     */
    private String reference;
    private PackageProjectFieldDescription description;
    /**
     * Type is a PackageProjectFieldTypes object holding a name and a specification, not a plain
     * string.
     */
    private PackageProjectFieldTypes type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFullyQualifiedName() {
        return fullyQualifiedName;
    }

    public void setFullyQualifiedName(String fullyQualifiedName) {
        this.fullyQualifiedName = fullyQualifiedName;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public PackageProjectFieldDescription getDescription() {
        return description;
    }

    public void setDescription(PackageProjectFieldDescription description) {
        this.description = description;
    }

    public PackageProjectFieldTypes getType() {
        return type;
    }

    public void setType(PackageProjectFieldTypes type) {
        this.type = type;
    }
}
