/*
 * Holds one certificate entry: instance, user, project, product, org id, expiry and from/to dates,
 * API key, content type, selsforceID and a validation flag. The fields are plain values with
 * getters and setters and no checks.
 */
package com.soldenor.lcpa.ap.backend.dto;

import java.time.LocalDateTime;

/**
 * Details of one certificate entry for a project and product, as read from the stored certificate
 * JSON. validationResult is 1 while the certificate has not expired, else 0.
 */
public class CertificateDetailsDto {
    private String instance;
    private String username;
    private String projectId;
    private String product;
    private String orgId;
    /**
     * expiryDate, fromDate and toDate are LocalDateTime values with no zone or offset. This class
     * attaches none and never compares them.
     */
    private LocalDateTime expiryDate;
    private LocalDateTime fromDate;
    private LocalDateTime toDate;
    private String apiKey;
    private String contentType;
    /**
     * The getter and setter keep this exact spelling, so a bean-based JSON mapping sees the
     * property as selsforceID.
     */
    private String selsforceID;
    /**
     * This is a primitive int, so a new object reads 0, the expired value, until
     * setValidationResult is called. Nothing here derives it from expiryDate.
     */
    private int validationResult;
    private String apiCallExtraParams;

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public LocalDateTime getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(LocalDateTime expiryDate) {
        this.expiryDate = expiryDate;
    }

    public LocalDateTime getFromDate() {
        return fromDate;
    }

    public void setFromDate(LocalDateTime fromDate) {
        this.fromDate = fromDate;
    }

    public LocalDateTime getToDate() {
        return toDate;
    }

    public void setToDate(LocalDateTime toDate) {
        this.toDate = toDate;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getSelsforceID() {
        return selsforceID;
    }

    public void setSelsforceID(String selsforceID) {
        this.selsforceID = selsforceID;
    }

    public int getValidationResult() {
        return validationResult;
    }

    /**
     * Any int is accepted, although only 1 and 0 carry meaning.
     */
    public void setValidationResult(int validationResult) {
        this.validationResult = validationResult;
    }

    public String getApiCallExtraParams() {
        return apiCallExtraParams;
    }
}
