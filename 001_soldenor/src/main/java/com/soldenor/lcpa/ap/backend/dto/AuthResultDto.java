/*
 * Carries the outcome of an authentication attempt: a success flag, a message, the user data and a
 * session timeout. It also holds a timestamp string that is fixed when the object is built. Every
 * field except sessionTimeout is final.
 */
package com.soldenor.lcpa.ap.backend.dto;

import com.soldenor.lcpa.archive.downloader.DownloadParams;

import java.time.LocalDateTime;

public class AuthResultDto {

    private final boolean authenticated;
    private final String  message;
    private final String  currentDate;
    private final UserDto userDto;
    private int           sessionTimeout;

    public AuthResultDto(boolean authenticated, String message, UserDto userDto, int sessionTimeout) {
        this.authenticated = authenticated;
        this.message = message;
        // Formatted once here with the shared message formatter, so it records when the object was
        // built, not when it is read or sent.
        this.currentDate = LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER);
        this.userDto = userDto;
        this.sessionTimeout = sessionTimeout;
    }

    /**
     * Leaves sessionTimeout at its default of 0; call setSessionTimeout afterwards if a timeout
     * must be reported.
     */
    public AuthResultDto(boolean authenticated, String message, UserDto userDto) {
        this.authenticated = authenticated;
        this.message = message;
        this.currentDate = LocalDateTime.now().format(DownloadParams.MESSAGE_DATE_FORMATTER);
        this.userDto = userDto;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public String getMessage() {
        return message;
    }

    public String getCurrentDate() {
        return currentDate;
    }

    public UserDto getUserDto() {
        return userDto;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }
}
