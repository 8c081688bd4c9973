package com.soldenor.lcpa.model.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The SearchResults container
 * 
 * <p>
 * Java class for SearchResultsType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SearchResultsType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Document" type="{}DocumentType" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="Project" type="{}ProjectType" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchResultsType", propOrder = {
                "document", "project"
})
public class SearchResultsType implements Serializable {

    // Starts null, unlike project below; null and an empty list both write no Document elements.
    // Java serialization of this object succeeds only if every list entry is itself serializable.
    @XmlElement(name = "Document")
    protected List<DocumentType> document;

    public void setDocument(List<DocumentType> document) {
		this.document = document;
	}

	public List<DocumentType> getDocument() {
        return document;
    }    
    
    // Starts as an empty ArrayList, so getProjects is non-null unless setProjects(null) is called.
    // propOrder names this field, not the getProjects accessor, and writes all Document elements
    // before any Project.
    @XmlElement(name = "Project")
    protected List<ProjectType> project = new ArrayList<ProjectType>();

    public void setProjects(List<ProjectType> project) {
		this.project = project;
	}

	public List<ProjectType> getProjects() {
        return project;
    }

}
