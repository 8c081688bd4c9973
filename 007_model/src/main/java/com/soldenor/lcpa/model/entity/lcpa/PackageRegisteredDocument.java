/*
 * Maps a PACKAGE_REGISTERED_DOCUMENTS row that records a Document against a PackageVersion, with a
 * document id string and two flags for an available update and for download. Unlike the other
 * entities here it has no IndexingListener, so its lifecycle events reach no listener.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

@JsonFilter("PackageRegisteredDocument")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PACKAGE_REGISTERED_DOCUMENTS", allocationSize = 1)
@Table(name = "PACKAGE_REGISTERED_DOCUMENTS")
public class PackageRegisteredDocument extends BaseEntity {


    @JsonIgnoreProperties("hibernateLazyInitializer")
    @ManyToOne(fetch = FetchType.LAZY)
    private PackageVersion version;

    @JsonIgnoreProperties("hibernateLazyInitializer")
    @ManyToOne(fetch = FetchType.LAZY)
    private Document document;

    @Column(length = 1048576)
    private String documentId;

    /**
     * A Boolean wrapper has three states: true, false, and null for an unset column. A check such
     * as Boolean.TRUE.equals(getUpdateAvailable()) treats null as false, while unboxing a null
     * throws NullPointerException; the same holds for downloaded.
     */
    @Column(name = "UPDATE_AVAILABLE", length = 1048576)
    private Boolean updateAvailable;

    private Boolean downloaded;

    public Boolean getUpdateAvailable() {
        return updateAvailable;
    }

    public void setUpdateAvailable(Boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public Boolean getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }

    public PackageVersion getVersion() {
        return version;
    }

    public void setVersion(PackageVersion version) {
        this.version = version;
    }

}
