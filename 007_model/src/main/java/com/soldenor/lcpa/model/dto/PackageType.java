/*
 * A JSON bean for a package type with its name, code and active flag.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One package type. active is text ("true"/"false"), not a boolean.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageType {
    private String name;
    private String code;
    /**
     * "true".equals(active) gives false for null or any other text, so a missing flag reads as
     * inactive.
     */
    private String active;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }
}
