/*
 * Stores a field type definition in the FIELD_TYPE table as a JPA entity, with matching JSON
 * through Jackson. It holds three text columns, an enum class stored by name, and a set of
 * FieldSpecification children that is loaded and saved together with it. Serializing it needs a
 * FilterProvider that defines the id FieldType.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;
import com.fasterxml.jackson.annotation.JsonFilter;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "FIELD_TYPE")
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_FIELD_TYPE", allocationSize = 1)
@JsonFilter("FieldType")
@DynamicUpdate
public class FieldType extends BaseEntity {

    private static final long serialVersionUID = 2535775430100202811L;

    @Column(length = 1048576)
    private String type;

    @Column(length = 1048576)
    private String identifier;

    @Column(length = 1048576)
    private String label;

    /**
     * A one-way link in which the FIELD_TYPE column in FieldSpecification's table references this
     * row's ID. EAGER loads every specification with each field type, and cascade ALL persists and
     * removes them with it.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name="FIELD_TYPE", referencedColumnName = "ID")
    private Set<FieldSpecification> specifications = new HashSet<>();

    /**
     * Stored as the constant's name, so reordering constants is harmless but renaming one leaves
     * existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private FieldTypeClass fieldTypeClass;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Set<FieldSpecification> getSpecifications() {
        return specifications;
    }

    public void setSpecifications(Set<FieldSpecification> specifications) {
        this.specifications = specifications;
    }

    /**
     * A static accessor that returns the serialization version constant.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public FieldTypeClass getFieldTypeClass() {
        return fieldTypeClass;
    }

    public void setFieldTypeClass(FieldTypeClass fieldTypeClass) {
        this.fieldTypeClass = fieldTypeClass;
    }
}
