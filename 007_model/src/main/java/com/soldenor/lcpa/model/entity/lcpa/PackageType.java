/*
 * Stores a package type's name, code and active flag as one PACKAGE_TYPE row with plain accessors.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.fasterxml.jackson.annotation.JsonFilter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A package type of the project, looked up by name.
 */
@JsonFilter("PackageType")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PACKAGE_TYPE", allocationSize = 1)
@Table(name = "PACKAGE_TYPE")
public class PackageType extends BaseEntity {

    private static final long serialVersionUID = 1893574521309771635L;

    @Column(length = 1048576)
    private String name;

    /**
     * code is a separate column from name, and nothing here ties the two together.
     */
    @Column(length = 1048576)
    private String code;

    /**
     * A Boolean wrapper, so the flag can be null as well as true or false. Unboxing a null from
     * getActive into a boolean throws NullPointerException.
     */
    private Boolean active;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
