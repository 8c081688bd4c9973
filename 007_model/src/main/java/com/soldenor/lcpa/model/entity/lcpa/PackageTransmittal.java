/*
 * Maps a PACKAGE_TRANSMITTAL row that ties a transmittal id to a package, an optional mail and an
 * optional PackageVersion. Every link loads eagerly, so reading a transmittal also pulls in its
 * package, mail and version. Version data is kept both as strings (a version id, a revision and a
 * version label) and as an entity link, and nothing here syncs them.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.indexing.IndexingListener;
import com.fasterxml.jackson.annotation.JsonFilter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

@JsonFilter("PackageTransmittal")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PACKAGE_TRANSMITTAL", allocationSize = 1)
@Table(name = "PACKAGE_TRANSMITTAL")
@EntityListeners(IndexingListener.class)
public class PackageTransmittal extends BaseEntity {

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "PACKAGE_ID", referencedColumnName = "ID")
    private Packages packages;

    /**
     * Free-form text; the mapping sets no uniqueness, so two rows can share a transmittal id.
     */
    @Column(name = "TRANSMITTAL_ID", length = 1048576)
    private String transmittalId;

    /**
     * Optional, because the column is nullable, so getMail may return null.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "MAIL_TABLE_ID", referencedColumnName = "ID", nullable = true)
    private Mail mail;

    @Column(name = "PACKAGE_VERSION_ID", length = 1048576)
    private String packageVersionId;

    @Column(name = "REVISION", length = 1048576)
    private String revision;

    /**
     * Stored in the VERSION column. The names cross over: getPackageVersion returns this String,
     * while getVersion returns the PackageVersion entity.
     */
    @Column(name = "VERSION", length = 1048576)
    private String packageVersion;

    /**
     * Joined on PACKAGE_VERSION_TABLE_ID, which may be null; the PACKAGE_VERSION_ID string above
     * is a separate column, and nothing makes the two match.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "PACKAGE_VERSION_TABLE_ID", referencedColumnName = "ID", nullable = true)
    private PackageVersion version;

    public Mail getMail() {
        return mail;
    }

    public void setMail(Mail mail) {
        this.mail = mail;
    }

    public Packages getPackages() {
        return packages;
    }

    public void setPackages(Packages packages) {
        this.packages = packages;
    }


    public String getTransmittalId() {
        return transmittalId;
    }

    public void setTransmittalId(String transmittalId) {
        this.transmittalId = transmittalId;
    }

    public String getPackageVersionId() {
        return packageVersionId;
    }

    public void setPackageVersionId(String packageVersionId) {
        this.packageVersionId = packageVersionId;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    public PackageVersion getVersion() {
        return version;
    }

    public void setVersion(PackageVersion version) {
        this.version = version;
    }
}
