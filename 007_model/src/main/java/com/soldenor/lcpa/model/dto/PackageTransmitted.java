/*
 * Groups a transmitted item id and number with a list of MailAttachment entities as children. It
 * has no ignore-unknown annotation, so how unknown keys are treated, if it is bound from JSON,
 * depends on the mapper's setup.
 */
package com.soldenor.lcpa.model.dto;

import com.soldenor.lcpa.model.entity.lcpa.MailAttachment;

import java.util.List;

public class PackageTransmitted {
    private String id;
    private String transmittedNumber;
    private List<MailAttachment> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTransmittedNumber() {
        return transmittedNumber;
    }

    public void setTransmittedNumber(String transmittedNumber) {
        this.transmittedNumber = transmittedNumber;
    }

    public List<MailAttachment> getChildren() {
        return children;
    }

    public void setChildren(List<MailAttachment> children) {
        this.children = children;
    }
}
