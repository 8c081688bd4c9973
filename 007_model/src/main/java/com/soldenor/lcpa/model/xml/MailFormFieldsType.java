package com.soldenor.lcpa.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MailFormFieldsType")
public class MailFormFieldsType {

    /**
     * Stays null, not empty, when the document holds no MailFormField elements.
     */
    @XmlElement(name = "MailFormField")
    protected List<MailFormFieldType> mailFormField;

    /**
     * Gets the value of the mailFormField property.
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link MailFormFieldType }
     * 
     * 
     */
    public List<MailFormFieldType> getMailFormField() {
        // Returns the live list rather than a copy, so entries the caller adds are marshalled with
        // this object.
        return mailFormField;
    }

    public void setMailFormField(List<MailFormFieldType> mailFormField) {
        this.mailFormField = mailFormField;
    }

}
