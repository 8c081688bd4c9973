package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RegisterSchemaType complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="RegisterSchemaType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="EntityCreationSchemaFields" type="{}EntityCreationSchemaFieldsType"/&gt;
 *         &lt;element name="SearchSchemaFields" type="{}SearchSchemaFieldsType"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="projectName" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="projectId" type="{http://www.w3.org/2001/XMLSchema}long" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegisterSchemaType", propOrder = {
    "entityCreationSchemaFields",
    "searchSchemaFields"
})
public class RegisterSchemaType {

    // propOrder lists both children, so EntityCreationSchemaFields is always written before
    // SearchSchemaFields. Their required = true is not checked on unmarshalling.
    @XmlElement(name = "EntityCreationSchemaFields", required = true)
    protected EntityCreationSchemaFieldsType entityCreationSchemaFields;
    @XmlElement(name = "SearchSchemaFields", required = true)
    protected SearchSchemaFieldsType searchSchemaFields;
    // projectName and projectId are XML attributes, not child elements, so they do not appear in
    // propOrder. Either one is omitted from output when null.
    @XmlAttribute(name = "projectName")
    protected String projectName;
    // A boxed Long, so a missing projectId attribute stays null rather than reading as 0.
    @XmlAttribute(name = "projectId")
    protected Long projectId;

    /**
     * Gets the value of the entityCreationSchemaFields property.
     *
     * @return possible object is
     * {@link EntityCreationSchemaFieldsType }
     */
    public EntityCreationSchemaFieldsType getEntityCreationSchemaFields() {
        return entityCreationSchemaFields;
    }

    /**
     * Sets the value of the entityCreationSchemaFields property.
     *
     * @param value allowed object is
     *              {@link EntityCreationSchemaFieldsType }
     */
    public void setEntityCreationSchemaFields(EntityCreationSchemaFieldsType value) {
        this.entityCreationSchemaFields = value;
    }

    /**
     * Gets the value of the searchSchemaFields property.
     *
     * @return possible object is
     * {@link SearchSchemaFieldsType }
     */
    public SearchSchemaFieldsType getSearchSchemaFields() {
        return searchSchemaFields;
    }

    /**
     * Sets the value of the searchSchemaFields property.
     *
     * @param value allowed object is
     *              {@link SearchSchemaFieldsType }
     */
    public void setSearchSchemaFields(SearchSchemaFieldsType value) {
        this.searchSchemaFields = value;
    }

    /**
     * Gets the value of the projectName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * Sets the value of the projectName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setProjectName(String value) {
        this.projectName = value;
    }

    /**
     * Gets the value of the projectId property.
     *
     * @return possible object is
     * {@link Long }
     */
    public Long getProjectId() {
        // Returns null when the attribute was absent; unboxing the result into a long then throws
        // NullPointerException.
        return projectId;
    }

    /**
     * Sets the value of the projectId property.
     *
     * @param value allowed object is
     *              {@link Long }
     */
    public void setProjectId(Long value) {
        this.projectId = value;
    }

}
