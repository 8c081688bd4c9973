package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A link of an API resource; rel names the target ("package-type", "user-details", "package-version" ...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageLink {
    private String rel;
    private String href;

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
