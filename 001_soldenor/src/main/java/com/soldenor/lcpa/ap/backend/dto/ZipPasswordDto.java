/*
 * Holds a zip password and a last-updated string; both are null until set and neither is checked.
 */
package com.soldenor.lcpa.ap.backend.dto;

public class ZipPasswordDto {
    private String zipPassword;
    private String lastUpdated;

    public String getZipPassword() {
        return zipPassword;
    }

    public void setZipPassword(String zipPassword) {
        this.zipPassword = zipPassword;
    }

    public String getLastUpdated() {
        return this.lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

}
