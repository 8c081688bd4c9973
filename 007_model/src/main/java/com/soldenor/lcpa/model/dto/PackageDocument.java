package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A document of a package version, by its API id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageDocument {
    private String documentId;

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }
}
