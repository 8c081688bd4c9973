/*
 * Maps one TRANSMITTAL_HISTORY row that records a transmitted mail id against a package id. Both
 * are plain string columns rather than JPA relations, so no join or cascade ties a row to
 * Packages. Hibernate updates only changed columns, and IndexingListener receives the entity's
 * lifecycle callbacks.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.indexing.IndexingListener;
import com.fasterxml.jackson.annotation.JsonFilter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * The persistent class for the TRANSMITTAL_HISTORY database table.
 * 
 */
@JsonFilter("TransmittalHistory")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_TRANSMITTAL_HISTORY", allocationSize = 1)
@Table(name = "TRANSMITTAL_HISTORY")
@EntityListeners(IndexingListener.class)
public class TransmittalHistory extends BaseEntity {

	/**
	 * A plain string, not a foreign-key mapping, so the value is never checked against PACKAGES by
	 * this mapping.
	 */
	@Column(name = "PACKAGE_ID", length = 1048576)
	private String packageId;

	/**
	 * The column name keeps the spelling TRASMITTED_MAIL_ID, so the Java field and database column
	 * differ by one letter.
	 */
	@Column(name = "TRASMITTED_MAIL_ID", length = 1048576)
	private String transmittedMailId;

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getTransmittedMailId() {
		return transmittedMailId;
	}

	public void setTransmittedMailId(String transmittedMailId) {
		this.transmittedMailId = transmittedMailId;
	}

}
