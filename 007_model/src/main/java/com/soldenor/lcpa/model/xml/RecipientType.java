package com.soldenor.lcpa.model.xml;

import com.soldenor.lcpa.model.xml.enums.DistributionTypeT;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Attributes specific to recipient
 *
 * <p>Java class for RecipientType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="RecipientType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="OrganizationId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="OrganizationName" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="Status" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="DistributionType" type="{}distributionType_T"/&gt;
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="UserId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecipientType")
public class RecipientType {

    /**
     * No propOrder is declared, so the annotation does not pin output element order; the field
     * order mirrors the schema sequence. OrganizationId and UserId are optional and stay null when
     * absent.
     */
    @XmlElement(name = "OrganizationId")
    protected String organizationId;
    @XmlElement(name = "OrganizationName", required = true)
    protected String organizationName;
    /**
     * Status is held as free text, not an enum, so any string passes through unchecked.
     */
    @XmlElement(name = "Status", required = true)
    protected String status;
    /**
     * Bound to the DistributionTypeT enum, so only its declared constants can be written.
     */
    @XmlElement(name = "DistributionType", required = true)
    protected DistributionTypeT distributionType;
    /**
     * OrganizationName, Status, DistributionType and Name are marked required, which shapes a
     * generated schema but is not checked on unmarshalling.
     */
    @XmlElement(name = "Name", required = true)
    protected String name;
    @XmlElement(name = "UserId")
    protected String userId;

    /**
     * Gets the value of the status property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     *
     * @param status allowed object is
     *               {@link String }
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Gets the value of the organizationId property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getOrganizationId() {
        return organizationId;
    }

    /**
     * Sets the value of the organizationId property.
     *
     * @param organizationId allowed object is
     *                       {@link String }
     */
    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * Gets the value of the organizationName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * Sets the value of the organizationName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setOrganizationName(String value) {
        this.organizationName = value;
    }

    /**
     * Gets the value of the distributionType property.
     *
     * @return possible object is
     * {@link DistributionTypeT }
     */
    public DistributionTypeT getDistributionType() {
        return distributionType;
    }

    /**
     * Sets the value of the distributionType property.
     *
     * @param value allowed object is
     *              {@link DistributionTypeT }
     */
    public void setDistributionType(DistributionTypeT value) {
        this.distributionType = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Retrieves the user Id
     */
    public String getUserId() {
        // Null when the recipient carried no UserId; this optional element is omitted from output
        // when null.
        return userId;
    }

    /**
     * Sets the user Id
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

}
