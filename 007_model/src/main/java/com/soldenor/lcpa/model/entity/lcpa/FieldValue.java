package com.soldenor.lcpa.model.entity.lcpa;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * The value of a project, mail form or restricted field. It belongs to one owner: a document, a
 * mail, a package or a package version, whose map keys it through the MAPKEY column.
 */
@JsonFilter("FieldValue")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_FIELD_VALUE", allocationSize = 1)
@Table(name = "FIELD_VALUE")
public class FieldValue extends BaseEntity {

    private static final long serialVersionUID = -3355920125311386305L;

    @Column(length = 1048576)
    private String value;

    /**
     * Merging a value also saves a field type that is not stored yet.
     */
    @ManyToOne(fetch = FetchType.EAGER, cascade = { CascadeType.MERGE })
    @JoinColumn(name = "FIELD_TYPE_ID", referencedColumnName = "ID")
    private FieldType fieldType;

    /**
     * Left out of JSON: documents serialize their project fields, so this would cycle.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOCUMENT_ID", referencedColumnName = "ID")
    private Document document;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MAIL_ID", referencedColumnName = "ID")
    private Mail mail;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PACKAGE_ID", referencedColumnName = "ID")
    private Packages packages;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PACKAGE_VERSION_ID", referencedColumnName = "ID")
    private PackageVersion packageVersion;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public void setMail(Mail mail) {
        this.mail = mail;
    }

    public void setPackages(Packages packages) {
        this.packages = packages;
    }

    public void setPackageVersion(PackageVersion packageVersion) {
        this.packageVersion = packageVersion;
    }
}
