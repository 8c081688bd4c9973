package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p/>
 * Java class for MailSchemaType complex type.
 * </p>
 * <p/>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * </p>
 * <p/>
 * 
 * <pre>
 * &lt;complexType name="MailSchemaType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="EntityCreationSchemaFields" type="EntityCreationSchemaFieldsType"/>
 *         &lt;element name="SearchSchemaFields" type="SearchSchemaFieldsType"/>
 *       &lt;/sequence>
 *       &lt;attribute name="projectName" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="projectId" type="{http://www.w3.org/2001/XMLSchema}long" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MailSchemaType", propOrder = { "entityCreationSchemaFields", "searchSchemaFields" })
public class MailSchemaType {

    // propOrder lists only the two elements. The projectName and projectId attributes need no
    // entry there, and the two elements are written in the order given.
    @XmlElement(name = "EntityCreationSchemaFields", required = true)
    protected EntityCreationSchemaFieldsType entityCreationSchemaFields;
    // Marked required, but unmarshalling without schema validation leaves this null when
    // SearchSchemaFields is missing. The same holds for EntityCreationSchemaFields.
    @XmlElement(name = "SearchSchemaFields", required = true)
    protected SearchSchemaFieldsType searchSchemaFields;
    @XmlAttribute(name = "projectName")
    protected String projectName;
    // Boxed Long, so a missing projectId attribute stays null instead of reading as 0. A null
    // value is left out of the output.
    @XmlAttribute(name = "projectId")
    protected Long projectId;

    /**
     * Gets the value of the entityCreationSchemaFields property.
     * 
     * @return possible object is {@link EntityCreationSchemaFieldsType }
     */
    public EntityCreationSchemaFieldsType getEntityCreationSchemaFields() {
        return this.entityCreationSchemaFields;
    }

    /**
     * Sets the value of the entityCreationSchemaFields property.
     * 
     * @param value
     *            allowed object is {@link EntityCreationSchemaFieldsType }
     */
    public void setEntityCreationSchemaFields(EntityCreationSchemaFieldsType value) {
        this.entityCreationSchemaFields = value;
    }

    /**
     * Gets the value of the searchSchemaFields property.
     * 
     * @return possible object is {@link SearchSchemaFieldsType }
     */
    public SearchSchemaFieldsType getSearchSchemaFields() {
        return this.searchSchemaFields;
    }

    /**
     * Sets the value of the searchSchemaFields property.
     * 
     * @param value
     *            allowed object is {@link SearchSchemaFieldsType }
     */
    public void setSearchSchemaFields(SearchSchemaFieldsType value) {
        this.searchSchemaFields = value;
    }

    /**
     * Gets the value of the projectName property.
     * 
     * @return possible object is {@link String }
     */
    public String getProjectName() {
        return this.projectName;
    }

    /**
     * Sets the value of the projectName property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setProjectName(String value) {
        this.projectName = value;
    }

    /**
     * Gets the value of the projectId property.
     * 
     * @return possible object is {@link Long }
     */
    public Long getProjectId() {
        // May return null when the attribute was absent, so callers that unbox it must check
        // first.
        return this.projectId;
    }

    /**
     * Sets the value of the projectId property.
     * 
     * @param value
     *            allowed object is {@link Long }
     */
    public void setProjectId(Long value) {
        this.projectId = value;
    }

}
