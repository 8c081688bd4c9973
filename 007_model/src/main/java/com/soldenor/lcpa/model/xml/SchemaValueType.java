package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents one of the predefined values for a Multi or Single Schema field.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SchemaValueType", propOrder = {
                "id",
                "link",
                "value"
})
public class SchemaValueType {

    // A boxed Integer, so a missing Id stays null instead of reading as 0. propOrder writes Id,
    // Link and Value in that order.
    @XmlElement(name = "Id")
    protected Integer id;
    @XmlElement(name = "Link")
    protected Link link;
    // Value is the only required element; Id and Link are optional and omitted when null.
    @XmlElement(name = "Value", required = true)
    protected String value;

    public Integer getId() {
        return id;
    }

    public Link getLink() {
		return link;
	}

	public void setLink(Link link) {
		this.link = link;
	}

	public void setId(Integer value) {
        this.id = value;
    }

    /**
     * Gets the value of the value property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setValue(String value) {
        this.value = value;
    }

}
