/*
 * Maps one PACKAGES row, the central record that the version, attachment, transmittal, event,
 * collaborator and distributor rows point back to through their packages field. Those child sets
 * are inverse sides with cascade ALL, so saving, merging or deleting a package carries the
 * operation down to them, but a child joins a package only when its own packages field is set.
 * Plain role lists for administrators, editors and distributors live in separate
 * element-collection tables. Boolean flags and two int counters are stored as independent columns;
 * nothing in this class derives them from the child sets. Hibernate updates only changed columns,
 * and IndexingListener receives lifecycle callbacks.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.entity.lcpa.enums.PackageUpdatesAvailableStatus;
import com.soldenor.lcpa.model.indexing.IndexingListener;
import com.soldenor.lcpa.model.utils.CustomDateDeserializer;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.hibernate.annotations.DynamicUpdate;

/**
 * The persistent class for the PACKAGES database table.
 * 
 */
@JsonFilter("Packages")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PACKAGE", allocationSize = 1)
@Table(name = "PACKAGES")
@EntityListeners(IndexingListener.class)
public class Packages extends BaseEntity {

	/**
	 * Column name comes from the field, since none is given.
	 */
	@Column(length = 1048576)
	private String packageId;

	private String state;

	/**
	 * Serialized to and from JSON by the custom date serializer pair, like creationTime and
	 * lastUpdatedOn.
	 */
	@JsonSerialize(using = CustomDateSerializer.class)
	@JsonDeserialize(using = CustomDateDeserializer.class)
	private LocalDateTime closingTime;

	@Column(name = "CLOSING_USER_ID", length = 1048576)
	private String closingUserId;

	@Column(name = "PROJECT_ID", length = 1048576)
	private String projectId;

	@Column(name = "VERSION", length = 1048576)
	private String version;

	@Column(name = "REVISION", length = 1048576)
	private String revision;

	@Column(name = "PACKAGE_NUMBER", length = 1048576)
	private String packageNumber;

	@JsonSerialize(using = CustomDateSerializer.class)
	@JsonDeserialize(using = CustomDateDeserializer.class)
	private LocalDateTime creationTime;

	@JsonSerialize(using = CustomDateSerializer.class)
	@JsonDeserialize(using = CustomDateDeserializer.class)
	private LocalDateTime lastUpdatedOn;

	@Column(name = "TITLE", length = 1048576)
	private String title;

	/**
	 * These flags use Boolean rather than boolean, so an unset flag is null rather than false, and
	 * callers unboxing it must handle null.
	 */
	private Boolean hasAttachment;

	private Boolean filesAreDownloaded;
	
	private Boolean isLeaf;
	
	private Boolean isRoot;
	
	private Boolean downloaded;
	
	private Boolean transmitted;
	
	/**
	 * Stored as the constant's name, so renaming an enum constant breaks rows that hold the old
	 * name, while reordering constants does not.
	 */
	@Enumerated(EnumType.STRING)
	private PackageUpdatesAvailableStatus updatesAvailable;

	/**
	 * Inverse side owned by PackageMailAttachment.packages; lazily loaded and null until assigned
	 * or loaded.
	 */
	@JsonIgnoreProperties("hibernateLazyInitializer")
	@OneToMany(mappedBy = "packages", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private Set<PackageMailAttachment> mailAttachments;
	
	@JsonIgnoreProperties("hibernateLazyInitializer")
	@OneToMany(mappedBy = "packages", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private Set<PackageTransmittal> transmittals;
	
	@JsonIgnoreProperties("hibernateLazyInitializer")
	@OneToMany(mappedBy = "packages", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private Set<PackageFileAttachment> localFileAttachments;
	
	/**
	 * Inverse of PackageVersion.packages, which writes PACKAGE_ID; adding a version here without
	 * setting that field leaves it unlinked.
	 */
	@JsonIgnoreProperties("hibernateLazyInitializer")
	@OneToMany(mappedBy = "packages", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private Set<PackageVersion> packageVersion;

	/**
	 * Optional and lazy, but cascade ALL also propagates remove, so deleting a package issues a
	 * delete for its hierarchy row as well.
	 */
	@JsonIgnoreProperties("hibernateLazyInitializer")
	@ManyToOne(fetch = FetchType.LAZY, optional = true, cascade = CascadeType.ALL)
	private PackageHierarchy packageHierarchy;

	/**
	 * Eager, so the type loads with every package; the cascade list leaves out REMOVE, so deleting
	 * a package keeps its PackageType row.
	 */
	@ManyToOne(fetch = FetchType.EAGER, optional = true, cascade = { CascadeType.PERSIST, CascadeType.MERGE,
			CascadeType.REFRESH, CascadeType.DETACH })
	private PackageType packageType;

	/**
	 * Keyed by the MAPKEY column of FieldValue, with FieldValue.packages as the owning field; the
	 * empty HashMap makes puts work on a new, unsaved package.
	 */
	@JsonIgnoreProperties("hibernateLazyInitializer")
	@OneToMany(mappedBy = "packages", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@MapKeyColumn(name = "MAPKEY", nullable = true)
	private Map<String, FieldValue> projectFields = new HashMap<String, FieldValue>();

	@JsonIgnoreProperties("hibernateLazyInitializer")
	@OneToMany(mappedBy = "packages", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private Set<PackageEvent> packageEvents;

	/**
	 * Unlike the other child sets this one is fetched eagerly, so collaborators are loaded
	 * whenever a package is.
	 */
	@JsonIgnoreProperties("hibernateLazyInitializer")
	@OneToMany(mappedBy = "packages", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	private Set<PackageCollaborator> packageCollaborators;

	@JsonIgnoreProperties("hibernateLazyInitializer")
	@OneToMany(mappedBy = "packages", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private Set<PackageDistributor> packageDistributors;
	
	/**
	 * Each string is one row in ADMINISTRATORS joined to this package; as a Set, duplicate names
	 * collapse into one entry.
	 */
	@CollectionTable(name = "ADMINISTRATORS")
	@ElementCollection(targetClass = String.class)
	private Set<String> administrators;
	
	
	/**
	 * Stored the same way as administrators, in the EDITORS table.
	 */
	@CollectionTable(name = "EDITORS")
	@ElementCollection(targetClass = String.class)
	private Set<String> editors;
	
	
	/**
	 * A list of names in the DISTRIBUTORS table, separate from the packageDistributors entity set.
	 */
	@CollectionTable(name = "DISTRIBUTORS")
	@ElementCollection(targetClass = String.class)
	private Set<String> distributors;
	
	/**
	 * Primitive int, so it defaults to 0 and can never be null; it is set only through its setter,
	 * not counted from mailAttachments.
	 */
	private int mailCount;
	
	/**
	 * Same as mailCount, kept apart from the size of localFileAttachments.
	 */
	private int localAttachementCount;
	

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public LocalDateTime getClosingTime() {
		return closingTime;
	}

	public void setClosingTime(LocalDateTime closingTime) {
		this.closingTime = closingTime;
	}

	public String getClosingUserId() {
		return closingUserId;
	}

	public void setClosingUserId(String closingUserId) {
		this.closingUserId = closingUserId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getPackageNumber() {
		return packageNumber;
	}

	public void setPackageNumber(String packageNumber) {
		this.packageNumber = packageNumber;
	}

	public LocalDateTime getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(LocalDateTime creationTime) {
		this.creationTime = creationTime;
	}

	public Map<String, FieldValue> getProjectFields() {
		return projectFields;
	}

	public void setProjectFields(Map<String, FieldValue> projectFields) {
		this.projectFields = projectFields;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Set<PackageMailAttachment> getMailAttachments() {
		return mailAttachments;
	}

	public void setMailAttachments(Set<PackageMailAttachment> mailAttachments) {
		this.mailAttachments = mailAttachments;
	}

	public Set<PackageFileAttachment> getLocalFileAttachments() {
		return localFileAttachments;
	}

	public void setLocalFileAttachments(Set<PackageFileAttachment> localFileAttachments) {
		this.localFileAttachments = localFileAttachments;
	}
	
	public Boolean getHasAttachment() {
		return hasAttachment;
	}

	public void setHasAttachment(Boolean hasAttachment) {
		this.hasAttachment = hasAttachment;
	}

	public Boolean getFilesAreDownloaded() {
		return filesAreDownloaded;
	}

	public void setFilesAreDownloaded(Boolean filesAreDownloaded) {
		this.filesAreDownloaded = filesAreDownloaded;
	}

	public PackageHierarchy getPackageHierarchy() {
		return this.packageHierarchy;
	}

	public void setPackageHierarchy(PackageHierarchy packageHierarchy) {
		this.packageHierarchy = packageHierarchy;
	}

	public Set<PackageEvent> getPackageEvents() {
		return this.packageEvents;
	}

	public void setPackageEvents(Set<PackageEvent> packageEvents) {
		this.packageEvents = packageEvents;
	}

	public Set<PackageCollaborator> getPackageCollaborators() {
		return this.packageCollaborators;
	}

	public void setPackageCollaborators(Set<PackageCollaborator> packageCollaborators) {
		this.packageCollaborators = packageCollaborators;
	}

	/**
	 * Not named as a get/is accessor, so bean-style getter detection will not pair it with
	 * setIsLeaf; it returns the raw Boolean, which may be null.
	 */
	public Boolean checkIfLeaf() {
		return this.isLeaf;
	}

	public void setIsLeaf(Boolean isLeaf) {
		this.isLeaf = isLeaf;
	}

	
	public Boolean getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(Boolean downloaded) {
		this.downloaded = downloaded;
	}
	
	public PackageType getPackageType() {
		return this.packageType;
	}

	public void setPackageType(PackageType packageType) {
		this.packageType = packageType;
	}

	/**
	 * The property name here is root while the field is isRoot, so code that works by field name
	 * and code that works by accessor see different names.
	 */
	public Boolean getRoot() {
		return isRoot;
	}

	public void setRoot(Boolean root) {
		isRoot = root;
	}

	public Set<PackageVersion> getPackageVersion() {
		return packageVersion;
	}

	public void setPackageVersion(Set<PackageVersion> packageVersion) {
		this.packageVersion = packageVersion;
	}

	public Set<PackageDistributor> getPackageDistributors() {
		return packageDistributors;
	}

	public void setPackageDistributors(Set<PackageDistributor> packageDistributors) {
		this.packageDistributors = packageDistributors;
	}

	public Boolean getTransmitted() {
		return transmitted;
	}

	public void setTransmitted(Boolean transmitted) {
		this.transmitted = transmitted;
	}

	public Set<PackageTransmittal> getTransmittals() {
		return transmittals;
	}

	public void setTransmittals(Set<PackageTransmittal> transmittals) {
		this.transmittals = transmittals;
	}

	public int getMailCount() {
		return mailCount;
	}

	public void setMailCount(int mailCount) {
		this.mailCount = mailCount;
	}

	public int getLocalAttachementCount() {
		return localAttachementCount;
	}

	public void setLocalAttachementCount(int localAttachementCount) {
		this.localAttachementCount = localAttachementCount;
	}

	public PackageUpdatesAvailableStatus getUpdatesAvailable() {
		return updatesAvailable;
	}

	public void setUpdatesAvailable(PackageUpdatesAvailableStatus updatesAvailable) {
		this.updatesAvailable = updatesAvailable;
	}

	public Set<String> getAdministrators() {
		return administrators;
	}

	public void setAdministrators(Set<String> administrators) {
		this.administrators = administrators;
	}

	public Set<String> getDistributors() {
		return distributors;
	}

	public void setDistributors(Set<String> distributors) {
		this.distributors = distributors;
	}

	public Set<String> getEditors() {
		return editors;
	}

	public void setEditors(Set<String> editors) {
		this.editors = editors;
	}

	public LocalDateTime getLastUpdatedOn() {
		return lastUpdatedOn;
	}

	public void setLastUpdatedOn(LocalDateTime lastUpdatedOn) {
		this.lastUpdatedOn = lastUpdatedOn;
	}

}
