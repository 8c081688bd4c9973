package com.soldenor.lcpa.ap.backend.service.sa;

/**
 * Outcome of an OAuth code exchange: response tells whether the new code was taken, and
 * userNameChange whether it was refused because it belongs to another user than the
 * certificate's.
 */
public class UpdateOauthCodeResponse {
    private boolean response;
    private boolean userNameChange;

    public boolean isResponse() {
        return response;
    }

    public void setResponse(boolean response) {
        this.response = response;
    }

    public boolean isUserNameChange() {
        return userNameChange;
    }

    public void setUserNameChange(boolean userNameChange) {
        this.userNameChange = userNameChange;
    }
}
