/*
 * Maps one PACKAGE_ACL row that ties a package and a user to a PackageAclRole. Both links load
 * lazily. Jackson is told to skip the property Hibernate adds to lazy proxies, so serializing a
 * reference that was never loaded does not write proxy internals. Writing JSON also needs a filter
 * registered under the id PackageAcl, or Jackson fails on this type.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.entity.lcpa.enums.PackageAclRole;
import com.soldenor.lcpa.model.indexing.IndexingListener;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

@JsonFilter("PackageAcl")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PACKAGE_ACL", allocationSize = 1)
@Table(name = "PACKAGE_ACL")
@EntityListeners(IndexingListener.class)
public class PackageAcl extends BaseEntity {
        @JsonIgnoreProperties("hibernateLazyInitializer")
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "PACKAGE_ID", referencedColumnName = "ID")
        private Packages packageId;

        /**
         * The userId column is left out of INSERT and UPDATE, so setUser only changes the loaded
         * object; the stored value has to be written by something outside this mapping.
         */
        @JsonIgnoreProperties("hibernateLazyInitializer")
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "userId", referencedColumnName = "ID", insertable = false, updatable = false)
        private PackageUserInfo user;

        /**
         * Stored as the constant's name, so renaming a PackageAclRole constant leaves existing
         * rows unreadable.
         */
        @Enumerated(EnumType.STRING)
        private PackageAclRole role;

        public Packages getPackageId() {
                return packageId;
        }

        public void setPackageId(Packages packageId) {
                this.packageId = packageId;
        }

        public PackageUserInfo getUser() {
                return user;
        }

        public void setUser(PackageUserInfo user) {
                this.user = user;
        }

        public com.soldenor.lcpa.model.entity.lcpa.enums.PackageAclRole getRole() {
                return role;
        }

        public void setRole(com.soldenor.lcpa.model.entity.lcpa.enums.PackageAclRole role) {
                this.role = role;
        }
}
