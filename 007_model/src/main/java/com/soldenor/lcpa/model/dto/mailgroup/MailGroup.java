/*
 * Jackson binds a JSON object's mailingGroups array into this list of MailGroupDto; any other keys
 * are skipped rather than failing deserialization.
 */
package com.soldenor.lcpa.model.dto.mailgroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MailGroup {
    private List<MailGroupDto> mailingGroups;

    public List<MailGroupDto> getMailingGroups() {
        return mailingGroups;
    }

    public void setMailingGroups(List<MailGroupDto> mailingGroups) {
        this.mailingGroups = mailingGroups;
    }
}
