/*
 * JPA entity for the PROJECT_INFO table that describes one project: its name, its logo path, an
 * external project id, a data revision number, and the times of the last update attempt and the
 * last successful one. It owns a list of DocTypeProjectField rows through a bidirectional
 * one-to-many link in which the child side holds the foreign key. Timestamps pass through the
 * custom Jackson date serializer and deserializer, and ids come from ID_SEQ_PROJECT_INFO one value
 * per insert.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.utils.CustomDateDeserializer;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "PROJECT_INFO")
@JsonFilter("ProjectInfo")
@DynamicUpdate
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PROJECT_INFO", allocationSize = 1)
public class ProjectInfo extends BaseEntity {
    private static final long serialVersionUID = -1280834087274233099L;

    /**
     * The column name differs from the field name; queries in JPQL must use projectLogoLocalPath,
     * while native SQL must use PROJECT_LOGO_PATH.
     */
    @Column(name = "PROJECT_LOGO_PATH", length = 1048576)
    private String projectLogoLocalPath;

    @Column(name = "PROJECT_NAME", length = 1048576)
    private String projectName;

    @Column(name = "PROJECT_SOLDENOR_ID", length = 1048576)
    private String projectSoldenorId;

    /**
     * Nullable Integer with no default, so it is null until a caller sets it and cannot be unboxed
     * safely before then.
     */
    private Integer dataRevision;

    /**
     * Neither timestamp is set by this class. A caller can record an attempt here without moving
     * lastSuccessfulUpdate, which changes only when a caller sets it.
     */
    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime lastUpdateTry;

    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime lastSuccessfulUpdate;

    /**
     * mappedBy makes DocTypeProjectField.projectId the owning side, so adding an element to this
     * list alone writes no link; each child's projectId must point at this project.
     * CascadeType.ALL means saving, merging or deleting the project does the same to every listed
     * field row. With the default lazy fetch, reading the list outside an open persistence context
     * fails.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "projectId")
    private List<DocTypeProjectField> documentTypeProjectField;

    public List<DocTypeProjectField> getDocumentTypeProjectField() {
        return documentTypeProjectField;
    }

    /**
     * Replaces the list reference. Because orphanRemoval is not enabled, children left out of the
     * new list are not deleted from the database.
     */
    public void setDocumentTypeProjectField(List<DocTypeProjectField> documentTypeProjectField) {
        this.documentTypeProjectField = documentTypeProjectField;
    }

    public LocalDateTime getLastUpdateTry() {
        return lastUpdateTry;
    }

    public void setLastUpdateTry(LocalDateTime lastUpdateTry) {
        this.lastUpdateTry = lastUpdateTry;
    }

    public LocalDateTime getLastSuccessfulUpdate() {
        return lastSuccessfulUpdate;
    }

    public void setLastSuccessfulUpdate(LocalDateTime lastSuccessfulUpdate) {
        this.lastSuccessfulUpdate = lastSuccessfulUpdate;
    }

    public String getProjectLogoLocalPath() {
        return projectLogoLocalPath;
    }

    public void setProjectLogoLocalPath(String projectLogoLocalPath) {
        this.projectLogoLocalPath = projectLogoLocalPath;
    }

    public String getProjectSoldenorId() {
        return projectSoldenorId;
    }

    public void setProjectSoldenorId(String projectSoldenorId) {
        this.projectSoldenorId = projectSoldenorId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Integer getDataRevision() {
        return dataRevision;
    }

    public void setDataRevision(Integer dataRevision) {
        this.dataRevision = dataRevision;
    }

}
