/*
 * Maps one PACKAGE_VERSION row, a version record that belongs to a Packages row and has its own
 * document attachments and keyed project fields. The link to the parent is stored on this side in
 * PACKAGE_ID, so a version is tied to its package only after setPackages is called. Hibernate
 * updates only changed columns, IndexingListener receives the entity's lifecycle callbacks, and
 * Jackson output passes through the filter registered as PackageVersion.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.indexing.IndexingListener;
import com.soldenor.lcpa.model.utils.CustomDateDeserializer;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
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
 * The persistent class for the PACKAGE_VERSION database table.
 * 
 */
@JsonFilter("PackageVersion")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PACKAGE_VERSION", allocationSize = 1)
@Table(name = "PACKAGE_VERSION")
@EntityListeners(IndexingListener.class)
public class PackageVersion extends BaseEntity {

	/**
	 * No column name is given, so the name is derived from the field; the 1048576 length is used
	 * when the schema is generated.
	 */
	@Column(length = 1048576)
	private String versionId;

	@Column(name = "VERSION", length = 1048576)
	private String version;

	@Column(name = "REVISION", length = 1048576)
	private String revision;

	@Column(name = "PACKAGE_NUMBER", length = 1048576)
	private String packageNumber;

	@JsonSerialize(using = CustomDateSerializer.class)
	@JsonDeserialize(using = CustomDateDeserializer.class)
	private LocalDateTime creationTime;

	@Column(name = "TITLE", length = 1048576)
	private String title;

	/**
	 * Inverse side: PackageRegisteredDocument.version holds the foreign key, so adding to this set
	 * alone writes nothing, while cascade ALL carries persist, merge and remove on to the
	 * attachments.
	 */
	@JsonIgnoreProperties("hibernateLazyInitializer")
	@OneToMany(mappedBy = "version", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private Set<PackageRegisteredDocument> documentAttachments;

	/**
	 * Owning side of the link that Packages.packageVersion mirrors; it loads lazily as a proxy,
	 * which is why the proxy's initializer property is left out of JSON.
	 */
	@JsonIgnoreProperties("hibernateLazyInitializer")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PACKAGE_ID", referencedColumnName = "ID")
	private Packages packages;

	/**
	 * Each FieldValue keeps its key in MAPKEY and points back through its packageVersion field;
	 * the empty HashMap lets a new version take entries before it is saved.
	 */
	@JsonIgnoreProperties("hibernateLazyInitializer")
	@OneToMany(mappedBy = "packageVersion", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@MapKeyColumn(name = "MAPKEY", nullable = true)
	private Map<String, FieldValue> projectFields = new HashMap<String, FieldValue>();

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Set<PackageRegisteredDocument> getDocumentAttachments() {
		return documentAttachments;
	}

	public void setDocumentAttachments(Set<PackageRegisteredDocument> documentAttachments) {
		this.documentAttachments = documentAttachments;
	}

	public Packages getPackages() {
		return packages;
	}

	public void setPackages(Packages packages) {
		this.packages = packages;
	}

	public Map<String, FieldValue> getProjectFields() {
		return projectFields;
	}

	public void setProjectFields(Map<String, FieldValue> projectFields) {
		this.projectFields = projectFields;
	}
}
