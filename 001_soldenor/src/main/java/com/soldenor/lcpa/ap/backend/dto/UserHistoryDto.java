/*
 * Bean recording a user name change: the old name, the new name and when the change happened.
 */
package com.soldenor.lcpa.ap.backend.dto;

import com.soldenor.lcpa.model.utils.CustomDateDeserializer;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

public class UserHistoryDto {
    private String username;
    private String newUserName;

    /**
     * The JSON form of this timestamp in both directions comes from CustomDateSerializer and
     * CustomDateDeserializer, not from Jackson's default LocalDateTime handling, so changing the
     * text format means changing those two classes together.
     */
    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime userNameChangeDate;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNewUserName() {
        return newUserName;
    }

    public void setNewUserName(String newUserName) {
        this.newUserName = newUserName;
    }

    public LocalDateTime getUserNameChangeDate() {
        return userNameChangeDate;
    }

    public void setUserNameChangeDate(LocalDateTime userNameChangeDate) {
        this.userNameChangeDate = userNameChangeDate;
    }
}
