/*
 * Maps a PACKAGE_COLLABORATOR row that links a package to a PackageUserInfo with a free-text role.
 * The package is held twice, as a lazy Packages reference in PACKAGE_TABLE_ID and as a plain
 * PACKAGEID string, and nothing here keeps the two consistent.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.indexing.IndexingListener;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

@JsonFilter("PackageCollaborator")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PACKAGE_COLLABORATOR", allocationSize = 1)
@Table(name = "PACKAGE_COLLABORATOR")
@EntityListeners(IndexingListener.class)
public class PackageCollaborator extends BaseEntity {

    /**
     * Lazy, so reading it outside an open session can throw LazyInitializationException; Jackson
     * skips the proxy's hibernateLazyInitializer property.
     */
    @JsonIgnoreProperties("hibernateLazyInitializer")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PACKAGE_TABLE_ID", referencedColumnName = "ID")
    private Packages packages;

    @Column(name = "PACKAGEID", length = 1048576)
    private String packageId;

    /**
     * Any string is accepted; no enum or check constrains the value.
     */
    @Column(name = "ROLE", length = 1048576)
    private String role;

    /**
     * Loaded with every collaborator. Because all operations cascade, removing a collaborator also
     * removes the referenced PackageUserInfo, and persisting one with a new user saves that user
     * too.
     */
    @ManyToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @JoinColumn(name = "USER_ID", referencedColumnName = "ID")
    private PackageUserInfo userId;

    public PackageUserInfo getUserId() {
        return userId;
    }

    public void setUserId(PackageUserInfo userId) {
        this.userId = userId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public Packages getPackages() {
        return packages;
    }

    public void setPackages(Packages packages) {
        this.packages = packages;
    }
}
