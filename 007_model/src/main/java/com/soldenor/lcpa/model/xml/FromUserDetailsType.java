package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 *
 *
 *         <p>
 *         Java class for FromUserDetailsType complex type.
 *         <p>
 *         <p>
 *         The following schema fragment specifies the expected content contained within this class.
 *         <p>
 *         <pre>
 * &lt;complexType name="FromUserDetailsType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="OrganizationId" minOccurs="0"/&gt;
 *         &lt;element ref="OrganizationName"/&gt;
 *         &lt;element ref="Name"/&gt;
 *         &lt;element ref="UserId" minOccurs="0"/&gt;
 *         &lt;element ref="LogoPath" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FromUserDetailsType")
public class FromUserDetailsType {
    /**
     * Fields are declared in the schema's sequence order: OrganizationId, OrganizationName, Name,
     * UserId, LogoPath. No propOrder is given, so keep this order when adding or moving fields.
     * OrganizationId is optional and may stay null.
     */
    @XmlElement(name = "OrganizationId")
    protected String        organizationId;
    /**
     * Required by the schema. The setter does not reject null, so callers must fill it before
     * marshalling.
     */
    @XmlElement(name = "OrganizationName", required = true)
    protected String        organizationName;
    /**
     * Required, like OrganizationName. A null value is not refused here.
     */
    @XmlElement(name = "Name", required = true)
    protected String        name;
    /**
     * Optional, so null simply leaves the element out.
     */
    @XmlElement(name = "UserId")
    protected String        userId;
    /**
     * Optional nested type. The accessors for it come first in the class but do not affect element
     * order.
     */
    @XmlElement(name = "LogoPath")
    protected LogoPathType  logoPath;

    /**
     * Gets the value of the logoPath property.
     *
     * @return possible object is {@link LogoPathType }
     *
     */
    public LogoPathType getLogoPath() {
        return this.logoPath;
    }

    /**
     * Sets the value of the logoPath property.
     *
     * @param value
     *            allowed object is {@link LogoPathType }
     *
     */
    public void setLogoPath(final LogoPathType value) {
        this.logoPath = value;
    }

    /**
     * Gets the value of the organizationId property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getOrganizationId() {
        return this.organizationId;
    }

    /**
     * Sets the value of the organizationId property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setOrganizationId(final String value) {
        this.organizationId = value;
    }

    /**
     * Gets the value of the organizationName property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getOrganizationName() {
        return this.organizationName;
    }

    /**
     * Sets the value of the organizationName property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setOrganizationName(final String value) {
        this.organizationName = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setName(final String value) {
        this.name = value;
    }

    /**
     * Gets the value of the userId property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getUserId() {
        return this.userId;
    }

    /**
     * Sets the value of the userId property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setUserId(final String value) {
        this.userId = value;
    }

}
