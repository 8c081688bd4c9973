package com.soldenor.lcpa.ap.backend.dto;

/**
 * Reply of the licence server: a type ("clientkey", "token") and the message text it carries.
 */
public class MessageDto {
    private String type;
    private String message;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
