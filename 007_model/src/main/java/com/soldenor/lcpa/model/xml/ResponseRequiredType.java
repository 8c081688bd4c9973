package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for ResponseRequiredType complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="ResponseRequiredType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="ResponseRequiredDate" type="{http://www.w3.org/2001/XMLSchema}dateTime"/&gt;
 *         &lt;element name="ResponseRequiredMessage" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseRequiredType", propOrder = {
    "responseRequiredDate",
    "responseRequiredMessage"
})
public class ResponseRequiredType {

    // propOrder writes ResponseRequiredDate before ResponseRequiredMessage. The date is marked
    // required, but unmarshalling does not check that, so it can still be null.
    @XmlElement(name = "ResponseRequiredDate", required = true)
    protected XMLGregorianCalendar responseRequiredDate;
    // Optional (minOccurs 0); null when absent and then left out of the output.
    @XmlElement(name = "ResponseRequiredMessage")
    protected String responseRequiredMessage;

    /**
     * Gets the value of the responseRequiredDate property.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getResponseRequiredDate() {
        // Returns the mutable calendar itself, keeping the timezone, or lack of one, from the
        // input text.
        return responseRequiredDate;
    }

    /**
     * Sets the value of the responseRequiredDate property.
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    public void setResponseRequiredDate(XMLGregorianCalendar value) {
        this.responseRequiredDate = value;
    }

    /**
     * Gets the value of the responseRequiredMessage property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getResponseRequiredMessage() {
        return responseRequiredMessage;
    }

    /**
     * Sets the value of the responseRequiredMessage property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setResponseRequiredMessage(String value) {
        this.responseRequiredMessage = value;
    }

}
