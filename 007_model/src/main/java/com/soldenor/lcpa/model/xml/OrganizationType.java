/*
 * JAXB fills the field from the OrganizationName element through field access, and the Jackson
 * annotation makes unknown JSON properties be skipped instead of failing the read.
 */
package com.soldenor.lcpa.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An organization as the package API returns it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrganizationType")
public class OrganizationType {
    @XmlElement(name = "OrganizationName")
    protected String organizationName;

    public String getOrganizationName() {
        return organizationName;
    }
}
