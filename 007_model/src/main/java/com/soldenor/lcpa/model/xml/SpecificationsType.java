package com.soldenor.lcpa.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SpecificationsType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpecificationsType")
public class SpecificationsType {

    /**
     * Without a propOrder, the single element's position is unaffected. When no Specification
     * element is read, the field stays null rather than becoming an empty list.
     */
    @XmlElement(name = "Specification")
    protected List<SpecificationType> specification;

    /**
     * Gets the value of the specification property.
     * 
     * <p>
     * Returns the stored list itself, which may be null.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SpecificationType }
     * 
     * 
     */
    public List<SpecificationType> getSpecification() {
        return this.specification;
    }

	/**
	 * The caller's list is stored as is, so later changes to it show up here and in marshalled
	 * output.
	 */
	public void setSpecification(List<SpecificationType> specification) {
		this.specification = specification;
	}

}
