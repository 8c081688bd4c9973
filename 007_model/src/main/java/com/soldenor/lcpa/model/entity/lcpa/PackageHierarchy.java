/*
 * Maps a PACKAGE_HIERARCHY row holding three package id strings, named for the package, its parent
 * and its top parent, plus a PackageState. The ids are plain columns rather than entity links. The
 * mapping therefore creates no foreign keys, and loading a row loads no packages, so walking the
 * hierarchy means querying on these strings.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.entity.lcpa.enums.PackageState;
import com.soldenor.lcpa.model.indexing.IndexingListener;
import com.fasterxml.jackson.annotation.JsonFilter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

@JsonFilter("PackageHierarchy")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PACKAGE_HIERARCHY", allocationSize = 1)
@Table(name = "PACKAGE_HIERARCHY")
@EntityListeners(IndexingListener.class)
public class PackageHierarchy extends BaseEntity {

    @Column(name = "PACKAGE_ID", length = 1048576)
    private String packageId;

    /**
     * Nothing in the mapping marks this column not-null, so a row may have no parent id.
     */
    @Column(name = "PARENT_PACKAGE_ID", length = 1048576)
    private String parentPackageId;

    @Column(name = "TOP_PARENT_PACKAGE_ID", length = 1048576)
    private String topParentPackageId;

    @Enumerated(EnumType.STRING)
    private PackageState state;

    public String getParentPackageId() {
        return parentPackageId;
    }

    public void setParentPackageId(String parentPackageId) {
        this.parentPackageId = parentPackageId;
    }



    public PackageState getState() {
        return state;
    }

    public void setState(com.soldenor.lcpa.model.entity.lcpa.enums.PackageState state) {
        this.state = state;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getTopParentPackageId() {
        return topParentPackageId;
    }

    public void setTopParentPackageId(String topParentPackageId) {
        this.topParentPackageId = topParentPackageId;
    }
}
