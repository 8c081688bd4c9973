/*
 * Maps a PACKAGE_DISTRIBUTOR row that attaches a PackageUserInfo, a MailGroup, or both to a
 * package; the mapping requires neither. The package is stored both as an eager Packages link in
 * PACKAGE_ID and as a separate PACKAGEID string. All three links load with every row.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.indexing.IndexingListener;
import com.fasterxml.jackson.annotation.JsonFilter;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

@JsonFilter("PackageDistributor")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PACKAGE_DISTRIBUTOR", allocationSize = 1)
@Table(name = "PACKAGE_DISTRIBUTOR")
@EntityListeners(IndexingListener.class)
public class PackageDistributor extends BaseEntity {

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "PACKAGE_ID", referencedColumnName = "ID")
    private Packages packages;

    @Column(name = "PACKAGEID", length = 1048576)
    private String packageId;

    /**
     * Cascades every operation, so saving or deleting the distributor does the same to this user.
     */
    @OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @JoinColumn(name = "USER_ID", referencedColumnName = "ID")
    private PackageUserInfo userId;

    /**
     * All operations cascade here, and MailGroup cascades to its users. Persisting a distributor
     * with a new group therefore saves the group and then each member, and removing a distributor
     * removes the group and its members too.
     */
    @OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @JoinColumn(name = "GROUP_ID", referencedColumnName = "ID")
    private MailGroup groupId;

    public Packages getPackages() {
        return packages;
    }

    public void setPackages(Packages packages) {
        this.packages = packages;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public PackageUserInfo getUserId() {
        return userId;
    }

    public void setUserId(PackageUserInfo userId) {
        this.userId = userId;
    }

    public MailGroup getGroupId() {
        return groupId;
    }

    public void setGroupId(MailGroup groupId) {
        this.groupId = groupId;
    }
}
