package com.soldenor.lcpa.model.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ToUsersType", propOrder = {
    "recipient"
})
public class ToUsersType {

    @XmlElement(name = "Recipient", required = true)
    protected List<RecipientType> recipient;

    // There is no setter. The getter returns the live list, created empty on first access,
    // so callers add recipients through it.
    public List<RecipientType> getRecipient() {
        if (this.recipient == null) {
            this.recipient = new ArrayList<RecipientType>();
        }
        return this.recipient;
    }

}
