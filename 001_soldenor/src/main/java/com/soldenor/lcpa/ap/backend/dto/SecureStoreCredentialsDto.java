package com.soldenor.lcpa.ap.backend.dto;

/**
 * Credentials kept in the secure store. lastUpdated is kept as a String and is not parsed or
 * checked here.
 */
public class SecureStoreCredentialsDto {
    private String password;
    private String lastUpdated;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
