/*
 * Name plus ProjectFieldTypeSpecification pair, with the same shape as PackageProjectFieldTypes
 * but a different specification type; Jackson binds it and skips unknown keys.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectFieldType {
    /**
     * Free text; no fixed set is enforced.
     */
    private String name;
    private ProjectFieldTypeSpecification specification;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ProjectFieldTypeSpecification getSpecification() {
        return specification;
    }

    public void setSpecification(ProjectFieldTypeSpecification specification) {
        this.specification = specification;
    }
}
