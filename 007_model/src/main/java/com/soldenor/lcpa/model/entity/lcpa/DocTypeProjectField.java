/*
 * Ties a document type, given as an id and a value, to a project field identifier and field type
 * within one ProjectInfo. Each row belongs to exactly one project through a required many-to-one
 * join on PROJECTINFO_ID. The other columns are plain strings stored as given.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.fasterxml.jackson.annotation.JsonFilter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Jackson output passes through the filter registered as DocTypeProjectField. Updates list only
 * the changed columns, and each id comes from the sequence one value at a time.
 */
@JsonFilter("DocTypeProjectField")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_DOCTYPEPROJECTFIELD", allocationSize = 1)
@Table(name = "DOCTYPEPROJECTFIELD")
public class DocTypeProjectField extends BaseEntity {

    private static final long serialVersionUID = 6049842753268297326L;

    @JoinColumn(name = "PROJECTINFO_ID", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    private ProjectInfo projectId;
    
    @Column(name = "DOC_TYPE_ID")
    private String docTypeId;

    @Column(name = "DOC_TYPE_VALUE")
    private String docTypeValue;

    @Column(name = "PROJECT_FIELD_IDENTIFIER")
    private String projectFieldIdentifier;

    @Column(name = "PROJECT_FIELD_TYPE")
    private String projectFieldType;

    /**
     * @return the projectId
     */
    public ProjectInfo getProjectId() {
        return projectId;
    }

    /**
     * @param projectId
     *            the projectId to set
     */
    public void setProjectId(ProjectInfo projectId) {
        // This side owns the foreign key, so pointing the field at another ProjectInfo and
        // flushing moves the row to that project.
        this.projectId = projectId;
    }

    /**
     * @return the docTypeId
     */
    public String getDocTypeId() {
        return docTypeId;
    }

    /**
     * @param docTypeId
     *            the docTypeId to set
     */
    public void setDocTypeId(String docTypeId) {
        this.docTypeId = docTypeId;
    }

    /**
     * @return the docTypeValue
     */
    public String getDocTypeValue() {
        return docTypeValue;
    }

    /**
     * @param docTypeValue
     *            the docTypeValue to set
     */
    public void setDocTypeValue(String docTypeValue) {
        this.docTypeValue = docTypeValue;
    }

    /**
     * @return the projectFieldIdentifier
     */
    public String getProjectFieldIdentifier() {
        return projectFieldIdentifier;
    }

    /**
     * @param projectFieldIdentifier
     *            the projectFieldIdentifier to set
     */
    public void setProjectFieldIdentifier(String projectFieldIdentifier) {
        this.projectFieldIdentifier = projectFieldIdentifier;
    }

    /**
     * @return the projectFieldType
     */
    public String getProjectFieldType() {
        return projectFieldType;
    }

    /**
     * @param projectFieldType
     *            the projectFieldType to set
     */
    public void setProjectFieldType(String projectFieldType) {
        this.projectFieldType = projectFieldType;
    }

}
