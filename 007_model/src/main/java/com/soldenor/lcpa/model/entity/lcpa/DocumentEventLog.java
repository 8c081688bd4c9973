/*
 * A JPA entity for DOCUMENT_EVENT_LOG, with ids taken from ID_SEQ_DOCUMENT_EVENT_LOG. The event,
 * its type, the organization and the user are stored as links to shared DictionaryValue rows, so a
 * text that repeats is stored once. The four @Transient strings are never saved. Serializing it
 * needs a Jackson filter named "DocumentEventLog".
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.soldenor.lcpa.model.utils.CustomDateDeserializer;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One event-log entry of a document. The *Value fields hold the raw text from the API until the
 * download client links the matching DictionaryValue.
 */
@JsonFilter("DocumentEventLog")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_DOCUMENT_EVENT_LOG", allocationSize = 1)
@Table(name = "DOCUMENT_EVENT_LOG")
public class DocumentEventLog extends BaseEntity {

    private static final long serialVersionUID = 5419771902532457290L;

    /**
     * The owning side of Document.documentEventLog.
     */
    @ManyToOne
    @JoinColumn(name = "DOCUMENT_ID", referencedColumnName = "ID")
    private Document document;

    /**
     * The cascade includes PERSIST and MERGE but not REMOVE. Saving a log entry also saves a new
     * DictionaryValue, while deleting the entry leaves the shared value for other rows.
     * DictionaryValue ids are not generated, so the id must be set before the entry is persisted.
     */
    @ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.DETACH, CascadeType.REFRESH, CascadeType.MERGE })
    @JoinColumn(name = "EVENT_DICT", referencedColumnName = "ID")
    private DictionaryValue event;

    /**
     * The same cascade set as event, joined through EVENTTYPE_DICT.
     */
    @ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.DETACH, CascadeType.REFRESH, CascadeType.MERGE })
    @JoinColumn(name = "EVENTTYPE_DICT", referencedColumnName = "ID")
    private DictionaryValue eventType;

    /**
     * The organization as a shared DictionaryValue, joined through ORGANIZATION_DICT; its raw text
     * waits in organizationValue.
     */
    @ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.DETACH, CascadeType.REFRESH, CascadeType.MERGE })
    @JoinColumn(name = "ORGANIZATION_DICT", referencedColumnName = "ID")
    private DictionaryValue organization;

    /**
     * The user as a shared DictionaryValue, joined through USER_DICT, with the same cascade rules
     * as event.
     */
    @ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.DETACH, CascadeType.REFRESH, CascadeType.MERGE })
    @JoinColumn(name = "USER_DICT", referencedColumnName = "ID")
    private DictionaryValue user;

    /**
     * Not mapped to any column, so these texts are lost when the entity is reloaded; only the
     * linked DictionaryValue remains.
     */
    @Transient private String eventValue;
    @Transient private String eventTypeValue;
    @Transient private String organizationValue;
    @Transient private String userValue;

    /**
     * The custom serializer and deserializer affect only JSON; JPA maps the column straight from
     * the LocalDateTime.
     */
    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime eventDate;

    @Column(length = 1048576)
    private String revision;

    private Long version;

    /**
     * This is the only accessor for document; there is no getter. Setting this side changes
     * DOCUMENT_ID on flush, but not the in-memory collection on Document, because JPA does not
     * keep the inverse side in step.
     */
    public void setDocument(Document document) {
        this.document = document;
    }

    public DictionaryValue getEvent() {
        return event;
    }

    public void setEvent(DictionaryValue event) {
        this.event = event;
    }

    public DictionaryValue getEventType() {
        return eventType;
    }

    public void setEventType(DictionaryValue eventType) {
        this.eventType = eventType;
    }

    public DictionaryValue getOrganization() {
        return organization;
    }

    public void setOrganization(DictionaryValue organization) {
        this.organization = organization;
    }

    public DictionaryValue getUser() {
        return user;
    }

    public void setUser(DictionaryValue user) {
        this.user = user;
    }

    public String getEventValue() {
        return eventValue;
    }

    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }

    public String getEventTypeValue() {
        return eventTypeValue;
    }

    public void setEventTypeValue(String eventTypeValue) {
        this.eventTypeValue = eventTypeValue;
    }

    public String getOrganizationValue() {
        return organizationValue;
    }

    public void setOrganizationValue(String organizationValue) {
        this.organizationValue = organizationValue;
    }

    public String getUserValue() {
        return userValue;
    }

    public void setUserValue(String userValue) {
        this.userValue = userValue;
    }

    public LocalDateTime getEventDate() {
        return eventDate;
    }

    public void setEventDate(LocalDateTime eventDate) {
        this.eventDate = eventDate;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }
}
