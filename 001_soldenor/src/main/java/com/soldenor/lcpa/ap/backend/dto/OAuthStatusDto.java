package com.soldenor.lcpa.ap.backend.dto;

/**
 * OAuth status of an instance, as its /OAuthStatus call answers it and as it goes back to the UI.
 */
public class OAuthStatusDto {
    private String uri;
    private boolean enabled;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
