/*
 * A project entry read from and written to the instance's project list XML by JAXB, through its
 * fields. JAXB handles only the three XmlElement fields; the fields marked XmlTransient are left
 * out of the XML and are filled in through their setters. Equality and hashing use only projectId,
 * productName and certId, so one project listed under two certificates gives two distinct entries,
 * while entries that differ only in name, Active flag, dates or content type count as the same in
 * sets and maps.
 */
package com.soldenor.lcpa.sa.backend.dto.xml;

import com.soldenor.lcpa.model.utils.CustomDateSerializer;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A project of the instance's project list (ProjectId, ProjectName, Active), completed with the
 * certificate that covers it for the UI. Two entries are equal when project, product and
 * certificate match.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Project")
public class ProjectType {

    @XmlElement(name = "ProjectId")
    protected String projectId;
    @XmlElement(name = "ProjectName")
    protected String projectName;
    /**
     * "true" for a project that is not hidden.
     */
    @XmlElement(name = "Active")
    protected String active;

    /**
     * XmlTransient keeps this and the fields below out of the XML, so after unmarshalling they
     * hold their Java defaults (false or null) until a setter is called.
     */
    @XmlTransient
    private boolean enabled;
    @XmlTransient
    private String certId;
    @XmlTransient
    private String productName;
    /**
     * When Jackson serializes this object, the date is written through CustomDateSerializer
     * instead of Jackson's default LocalDateTime form; toDate is handled the same way.
     */
    @XmlTransient
    @JsonSerialize(using = CustomDateSerializer.class)
    private LocalDateTime fromDate;
    @XmlTransient
    @JsonSerialize(using = CustomDateSerializer.class)
    private LocalDateTime toDate;
    @XmlTransient
    private String contentType;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getActive() {
        return active;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getCertId() {
        return certId;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public LocalDateTime getFromDate() {
        return fromDate;
    }

    public void setFromDate(LocalDateTime fromDate) {
        this.fromDate = fromDate;
    }

    public LocalDateTime getToDate() {
        return toDate;
    }

    public void setToDate(LocalDateTime toDate) {
        this.toDate = toDate;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps the equals/hashCode contract; adding a
        // field to one of them requires adding it to the other.
        return Objects.hash(projectId, productName, certId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ProjectType other = (ProjectType) obj;
        // Objects.equals treats two nulls as equal, so entries with no certificate and no product
        // still match on projectId alone.
        return Objects.equals(projectId, other.projectId) && Objects.equals(productName, other.productName)
                && Objects.equals(certId, other.certId);
    }
}
