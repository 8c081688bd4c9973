/*
 * Holds an archive's descriptive fields (type, user, instance, project, fulfillment id, bucket,
 * size, date range) and converts them to and from JSON with Jackson. One constructor copies these
 * values from a LocalArchivePlusStateService. bucketName is filled only through its setter or from
 * JSON. The two dates use custom serializers, and both conversions log a failure and return null.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.model.utils.CustomDateDeserializer;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveDetails {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveDetails.class);

    private String archiveType;

    private String userName;

    private String instance;

    private String projectId;

    private String projectName;

    private String fulfillmentId;

    private String bucketName;

    private String size;

    /**
     * Both dates are written and read with the custom date serializer and deserializer rather than
     * Jackson's default LocalDateTime handling.
     */
    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime dateFrom;

    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private LocalDateTime dateTo;

    /**
     * fromJson needs this no-argument constructor to create the instance before Jackson fills the
     * fields from JSON.
     */
    public ArchiveDetails() {
    }

    /**
     * Copies the state service's values, using its size string. bucketName stays null.
     */
    public ArchiveDetails(LocalArchivePlusStateService processState) {
        this(processState.getArchiveType(),
            processState.getTargetUserName(),
            processState.getInstance(),
            processState.getProjectId(),
            processState.getProjectName(),
            processState.getFulfillmentId(),
            processState.getFromDate(),
            processState.getToDate(),
            processState.getArchiveSizeString());
    }

    public ArchiveDetails(String archiveType, String userName, String instance, String projectId,
                          String projectName, String fulfillmentId,LocalDateTime dateFrom, LocalDateTime dateTo, String size) {
        this.archiveType = archiveType;
        this.userName = userName;
        this.instance = instance;
        this.projectId = projectId;
        this.projectName = projectName;
        this.fulfillmentId = fulfillmentId;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.size = size;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /**
     * Serializes through a new mapper. On a processing error it logs the exception and returns
     * null instead of throwing.
     */
    public String toJson() {
        try {
            return getMapper().writeValueAsString(this);
        } catch (JsonProcessingException exception) {
            LOGGER.error("An error occured serialising to JSON.", exception);
            return null;
        }
    }

    /**
     * Parses JSON into a new instance. Malformed input logs only the exception message and returns
     * null, so callers must handle null.
     */
    public static ArchiveDetails fromJson(String json) {
        try {
            return getMapper().readValue(json, ArchiveDetails.class);
        } catch (JsonProcessingException exception) {
            LOGGER.error("An error occured parsing the JSON. {}", exception.getMessage());
            return null;
        }
    }

    /**
     * Each call creates a new ObjectMapper without extra configuration, so nothing is shared
     * between conversions.
     */
    private static ObjectMapper getMapper() {
        return new ObjectMapper();
    }

    public String getArchiveType() {
        return archiveType;
    }

    public String getUserName() {
        return userName;
    }

    public String getInstance() {
        return instance;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getFulfillmentId() {
        return fulfillmentId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getSize() {
        return size;
    }

    public LocalDateTime getDateFrom() {
        return dateFrom;
    }

    public LocalDateTime getDateTo() {
        return dateTo;
    }
}
