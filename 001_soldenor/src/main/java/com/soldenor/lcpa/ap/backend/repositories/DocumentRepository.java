/*
 * Spring Data repository for Document and LocalFileAttachment rows. It offers three JPQL lookups:
 * every version sharing a document number, one document by its documentId string, and one
 * attachment by its numeric id.
 */
package com.soldenor.lcpa.ap.backend.repositories;

import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;

import java.util.Set;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DocumentRepository extends CrudRepository<Document, Long> {
	@Query("SELECT p FROM Document p WHERE p.documentNumber = :docNo ORDER BY p.versionNumber DESC")
	Set<Document> getByDocumentNumber(@Param("docNo")String uniqueName);

	/**
	 * The single-entity return type means Spring Data throws if more than one row shares the
	 * documentId, and returns null when none matches.
	 */
	@Query("SELECT p FROM Document p WHERE p.documentId = :id")
	Document getByDocumentId(@Param("id")String documentId);

	@Query("SELECT p FROM LocalFileAttachment p WHERE p.id = :id")
	LocalFileAttachment getLocalAttachment(@Param("id")Long fileId);

}
