/*
 * Stores one name/value pair recorded for a package event change, linked to that change and to the
 * package it concerns. Both links can be set but have no getters, so Jackson output carries only
 * name and value.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.fasterxml.jackson.annotation.JsonFilter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One changed object (name and value) of a package event change.
 */
@JsonFilter("PackageChangeObject")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PACKAGE_CHANGE_OBJECT", allocationSize = 1)
@Table(name = "PACKAGE_CHANGE_OBJECT")
public class PackageChangeObject extends BaseEntity {

    private static final long serialVersionUID = -5185004424950961623L;

    @Column(length = 1048576)
    private String name;

    /**
     * value is a plain string, so any typing of the changed object is left to whoever reads it.
     */
    @Column(length = 1048576)
    private String value;

    /**
     * The owning side of PackageEventChange.objectIds.
     */
    @ManyToOne
    @JoinColumn(name = "PACKAGE_EVENT_CHANGE_ID", referencedColumnName = "ID")
    private PackageEventChange eventChange;

    /**
     * Loaded only when accessed, unlike eventChange, which uses the ManyToOne default of eager
     * fetching. Setting this field is what writes PACKAGE_ID.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PACKAGE_ID", referencedColumnName = "ID")
    private Packages packages;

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

    public void setEventChange(PackageEventChange eventChange) {
        this.eventChange = eventChange;
    }

    public void setPackages(Packages packages) {
        this.packages = packages;
    }
}
