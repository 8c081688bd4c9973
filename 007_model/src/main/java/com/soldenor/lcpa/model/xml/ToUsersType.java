package com.soldenor.lcpa.model.xml;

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

    // There is no setter. The list stays null until JAXB reads a Recipient element, so callers
    // must check for null before adding.
    public List<RecipientType> getRecipient() {
        return this.recipient;
    }

}
