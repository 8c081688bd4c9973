/*
 * Persists a named specification with a single value and a set of allowed options, mapped to
 * FIELD_SPECIFICATION with its own ID sequence. Hibernate writes only changed columns on update,
 * and Jackson needs a filter registered under "FieldSpecification" to serialize it.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.fasterxml.jackson.annotation.JsonFilter;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One specification of a FieldType (for example "unitName"). FieldType.specifications owns the
 * link through the FIELD_TYPE column.
 */
@JsonFilter("FieldSpecification")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_FIELD_SPECIFICATION", allocationSize = 1)
@Table(name = "FIELD_SPECIFICATION")
public class FieldSpecification extends BaseEntity {

    private static final long serialVersionUID = 7163025587640950211L;

    @Column(length = 1048576)
    private String name;

    @Column(length = 1048576)
    private String value;

    /**
     * Options live in a separate collection table and load together with the specification. Being
     * a Set, they drop duplicates and keep no order. The length applies to that table's element
     * column.
     */
    @Column(length = 1048576)
    @ElementCollection(targetClass = String.class, fetch = FetchType.EAGER)
    private Set<String> options;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Set<String> getOptions() {
        return options;
    }

    public void setOptions(Set<String> options) {
        this.options = options;
    }
}
