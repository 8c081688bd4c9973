/*
 * JAXB binding for an EntityField element: a MandatoryStatus attribute plus an optional
 * MandatoryRules child, both exposed read-only. MultiValueSchemaField and SingleValueSchemaField
 * compare the status with equals against MANDATORY or CONDITIONAL, so any other spelling or case
 * counts as neither.
 */
package com.soldenor.lcpa.sa.backend.dto.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityField")
public class EntityField {
	public static final String MANDATORY = "MANDATORY";
	public static final String NOT_MANDATORY = "NOT_MANDATORY";
	public static final String CONDITIONAL = "CONDITIONAL";
    /**
     * Bound to an XML attribute, not a child element; when it is absent it stays null, and equals
     * called on it throws NullPointerException.
     */
    @XmlAttribute(name = "MandatoryStatus")
    protected String mandatoryStatus;
    @XmlElement(name = "MandatoryRules")
    protected MandatoryRules mandatoryRules;

   

    /**
     * Gets the value of the mandatoryStatus property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getMandatoryStatus() {
        return mandatoryStatus;
    }


    /**
     * Gets the value of the mandatoryRules property.
     */
    public MandatoryRules getMandatoryRules() {
        return mandatoryRules;
    }

}
