/*
 * Maps a PACKAGE_EVENT_CHANGE row: an object type string, the PackageEvent it belongs to, and the
 * set of PackageChangeObject rows that refer back to it through their eventChange field. Loading a
 * change eagerly loads its event and all its change objects. Saving or deleting the change
 * cascades to those objects.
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
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import java.util.Set;

import org.hibernate.annotations.DynamicUpdate;

@JsonFilter("PackageEventChange")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PACKAGE_EVENT_CHANGE", allocationSize = 1)
@Table(name = "PACKAGE_EVENT_CHANGE")
@EntityListeners(IndexingListener.class)
public class PackageEventChange extends BaseEntity {

    @Column(name = "OBJECT_TYPE", length = 1048576)
    private String objectType;

    /**
     * Joined on PACKAGE_EVENT_ID; if the value is a Hibernate proxy, it is serialized without its
     * hibernateLazyInitializer property.
     */
    @JsonIgnoreProperties("hibernateLazyInitializer")
    @ManyToOne( fetch = FetchType.EAGER)
    @JoinColumn(name = "PACKAGE_EVENT_ID", referencedColumnName = "ID")
    private PackageEvent events;

    /**
     * The change objects own the foreign key, so an object added to this set is linked in the
     * database only after its own eventChange is set to this entity.
     */
    @OneToMany(mappedBy = "eventChange", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    private Set<PackageChangeObject> objectIds;

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public PackageEvent getEvents() {
        return events;
    }

    public void setEvents(PackageEvent events) {
        this.events = events;
    }

    public Set<PackageChangeObject> getObjectIds() {
        return objectIds;
    }

    public void setObjectIds(Set<PackageChangeObject> objectIds) {
        this.objectIds = objectIds;
    }
}
