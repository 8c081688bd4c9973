package com.soldenor.lcpa.sa.backend.dto.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Schema type SearchResults. Each Project element becomes one ProjectType entry, in document
 * order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchResults")
public class SearchResultsType {

    @XmlElement(name = "Project")
    protected List<ProjectType> project;

    /**
     * Gets the value of the project property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot, or null if none was set.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProjectType }
     *
     *
     */
    public List<ProjectType> getProject() {
        return project;
    }


    /**
     * Stores the reference as given, so callers share the list with this object.
     */
    public void setProject(List<ProjectType> project) {
        this.project = project;
    }

}
