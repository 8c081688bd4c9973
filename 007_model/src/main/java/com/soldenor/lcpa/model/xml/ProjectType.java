/*
 * JAXB holder of one project's id, read from the ProjectId element by field access; with no
 * setter, only unmarshalling fills it.
 */
package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One project of the instance.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProjectType")
public class ProjectType {
    @XmlElement(name = "ProjectId")
    protected String projectId;

    public String getProjectId() {
        return projectId;
    }
}
