/*
 * Maps to RETRY_DATA. The inherited id comes from the ID_SEQ_RETRY_DATA sequence, one value at a
 * time, and @DynamicUpdate makes updates write only the columns that changed. Serializing it to
 * JSON needs a filter named "RetryData" registered on the ObjectMapper; otherwise Jackson throws.
 */
package com.soldenor.lcpa.model.entity.info;

import com.soldenor.lcpa.model.entity.lcpa.BaseEntity;
import com.fasterxml.jackson.annotation.JsonFilter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * An object whose download failed and is retried on the next run: objectId is the API id,
 * objectType says what it is ('doc', 'mail', 'package').
 */
@JsonFilter("RetryData")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_RETRY_DATA", allocationSize = 1)
@Table(name = "RETRY_DATA")
public class RetryData extends BaseEntity {

    private static final long serialVersionUID = -7345210395236958021L;

    /**
     * The length of 1048576 is used only when the schema is generated; it has no effect on an
     * existing table.
     */
    @Column(length = 1048576)
    private String objectId;

    @Column(length = 1048576)
    private String objectType;

    @Column(length = 1048576)
    private String message;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
