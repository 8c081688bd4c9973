/*
 * A JPA entity that stores one folder value with an optional timestamp in PROJECT_FOLDER_HISTORY,
 * and uses Jackson for its JSON form.
 */
package com.soldenor.lcpa.ap.backend.entity;

import com.soldenor.lcpa.model.entity.lcpa.BaseEntity;
import com.soldenor.lcpa.model.utils.CustomDateDeserializer;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Jackson can only write this entity when a filter provider registers this filter id; otherwise
 * serialization fails.
 */
@JsonFilter("ProjectFolderHistory")
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_PROJECT_FOLDER_HISTORY", allocationSize = 1)
@Table(name = "PROJECT_FOLDER_HISTORY")
public class ProjectFolderHistory extends BaseEntity {

  private static final long serialVersionUID = 73476854653L;

  @Basic(optional = true)
  @Column(name = "FOLDER", length = 1024 * 1024)
  private String folder;

  @Basic(optional = true)
  @Column(name = "FOLDER_DATE")
  @JsonSerialize(using = CustomDateSerializer.class)
  @JsonDeserialize(using = CustomDateDeserializer.class)
  private LocalDateTime folderDate;

  public String getFolder() {
    return folder;
  }

  public void setFolder(String folder) {
    this.folder = folder;
  }

  public LocalDateTime getFolderDate() {
    return folderDate;
  }

  public void setFolderDate(LocalDateTime folderDate) {
    this.folderDate = folderDate;
  }


}
