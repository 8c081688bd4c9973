/*
 * Mutable record of a user's stored-token state: the username, instance, creation time and several
 * flags. The flags say whether a token exists, whether the token and password are valid and
 * whether the username changed. Every field starts at its default (false or null) and is written
 * through its own setter.
 */
package com.soldenor.lcpa.ap.backend.dto;

import java.time.LocalDateTime;

public class OAuthUserDto {
    private String        username;
    private boolean tokenExists;
    private boolean       isTokenValid;
    private boolean        isPassValid;
    private String        instance;
    /**
     * Unlike the other check fields this is a String, not a flag, so it can carry text and is null
     * until set.
     */
    private String    unableToCheck;
    /**
     * Null until setCreatedOn is called; nothing in this class fills it automatically.
     */
    private LocalDateTime createdOn;
    private boolean       isUserNameChanged;

    public boolean isUserNameChanged() {
        return isUserNameChanged;
    }

    public void setUserNameChanged(boolean isUserNameChanged) {
        this.isUserNameChanged = isUserNameChanged;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isTokenExists() {
        return tokenExists;
    }

    public void setTokenExists(boolean tokenExists) {
        this.tokenExists = tokenExists;
    }

    public boolean isTokenValid() {
        return isTokenValid;
    }

    public void setIsTokenValid(boolean isTokenValid) {
        this.isTokenValid = isTokenValid;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public boolean isPassValid() {
        return isPassValid;
    }

    public void setPassValid(boolean isPassValid) {
        this.isPassValid = isPassValid;
    }

    public String getUnableToCheck() {
        return unableToCheck;
    }

    public void setUnableToCheck(String unableToCheck) {
        this.unableToCheck = unableToCheck;
    }

    public LocalDateTime getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(LocalDateTime createdOn) {
        this.createdOn = createdOn;
    }
}
