package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

/**
 *
 *
 *         <p>
 *         Java class for EntityFieldType complex type.
 *         <p>
 *         <p>
 *         The following schema fragment specifies the expected content contained within this class.
 *         <p>
 *         <pre>
 * &lt;complexType name="EntityFieldType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;any /&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="MandatoryStatus" use="required" type="MandatoryStatusType" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityFieldType", propOrder = { "any" })
public class EntityFieldType {

    // Holds the single child element as a DOM node, whatever its name. The schema allows exactly
    // one element in this sequence.
    @XmlAnyElement
    protected Element any;
    // Kept as a plain string, so values outside MandatoryStatusType are not rejected here. The
    // attribute is marked required, but a null value is not refused by the setter.
    @XmlAttribute(name = "MandatoryStatus", required = true)
    protected String  mandatoryStatus;

    /**
     * Gets the value of the any property.
     *
     * @return possible object is {@link Element }
     *
     */
    public Element getAny() {
        return this.any;
    }

    /**
     * Sets the value of the any property.
     *
     * @param value
     *            allowed object is {@link Element }
     *
     */
    public void setAny(final Element value) {
        this.any = value;
    }

    /**
     * Gets the value of the mandatoryStatus property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getMandatoryStatus() {
        return this.mandatoryStatus;
    }

    /**
     * Sets the value of the mandatoryStatus property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setMandatoryStatus(final String value) {
        this.mandatoryStatus = value;
    }

}
