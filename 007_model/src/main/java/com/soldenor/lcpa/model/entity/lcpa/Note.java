/*
 * JPA entity for the NOTE table that stores the sender's user id, the note text as a CLOB and the
 * creation time. Jackson reads and writes the creation time through the project's custom date
 * serializer and deserializer. Ids come from ID_SEQ_NOTE one value per insert.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.utils.CustomDateDeserializer;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "NOTE")
@JsonFilter("Note")
@DynamicUpdate
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_NOTE", allocationSize = 1)
public class Note extends BaseEntity {
    private static final long serialVersionUID = -5242929705634403350L;

    /**
     * The length only shapes generated DDL and is not checked when the value is set, so an
     * oversized string fails only at the database.
     */
    @Column(length = 1048576)
    private String fromUserId;

    /**
     * Nothing in this class checks for null, so the NOT NULL CLOB definition makes an insert with
     * null notesContent fail at the database. JPQL still uses the field name notesContent, not
     * NOTE_CONTENT.
     */
    @Column(name = "NOTE_CONTENT", columnDefinition = "CLOB NOT NULL")
    @Lob
    private String notesContent;

    /**
     * Not filled in automatically; callers must set it before saving or the column stays null.
     */
    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime timeCreated;

    public String getNotesContent() {
        return notesContent;
    }

    public void setNotesContent(String notesContent) {
        this.notesContent = notesContent;
    }

    public LocalDateTime getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(LocalDateTime timeCreated) {
        this.timeCreated = timeCreated;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }
}
