package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p/>
 * Java class for ProjectField complex type.
 * <p/>
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="ProjectField"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="ProjectField" type="{}ProjectFieldType"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProjectField")
public class ProjectField {

    /**
     * Binds a single ProjectField child despite the plural field name. It is null when the child
     * is absent, and then nothing is written.
     */
    @XmlElement(name = "ProjectField")
    protected DocumentFormFieldType projectFields;

    /**
     * Gets the value of the projectFields property.
     *
     * @return possible object is
     * {@link DocumentFormFieldType }
     */
    public DocumentFormFieldType getProjectFields() {
        return projectFields;
    }

    /**
     * Sets the value of the projectFields property.
     *
     * @param projectFields allowed object is
     *                      {@link DocumentFormFieldType }
     */
    public void setProjectFields(DocumentFormFieldType projectFields) {
        this.projectFields = projectFields;
    }

}
