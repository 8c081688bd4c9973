/*
 * Mutable, fluent holder for the optional fields read by LcpaLogMessage. All fields except
 * destinationFolder start as an empty string, so their getters never return null unless a setter
 * was given null. destinationFolder stays null until destFolder sets it. Each setter returns this,
 * which allows chains such as new LcpaLogMessageData("done").contentID(id).success("true").
 */
package com.soldenor.lcpa.archive.message;

import com.soldenor.lcpa.archive.apiclient.ApiException;

public class LcpaLogMessageData {

    private String appMessage = "";
    private String contentID = "";
    private String duration = "";
    private String filesize = "";
    private String filepath = "";
    private String success = "";
    private String contentType = "";
    private String startDate = "";
    private String finishDate = "";
    private String contentCount = "";
    private String apiURL = "";
    /**
     * No initializer, so this field is null by default.
     */
    private String destinationFolder;

    /**
     * Leaves every field at its default, including an empty appMessage.
     */
    public LcpaLogMessageData() {
        // default message
    }

    public LcpaLogMessageData(String message) {
        this.appMessage = message;
    }

    /**
     * Joins both messages: "Upload failed" with an exception message "timeout" gives "Upload
     * failed - timeout". A null exception message appears as the text "null". The API URL is taken
     * from the exception.
     */
    public LcpaLogMessageData(String message, ApiException e) {
        this(message + " - " + e.getMessage());
        this.apiURL = e.getApiCallURL();
    }

    public String getAppMessage() {
        return appMessage;
    }

    /**
     * Overwrites any message set by a constructor, including one built from an exception.
     */
    public LcpaLogMessageData msg(String appMessage) {
        this.appMessage = appMessage;
        return this;
    }

    public String getContentID() {
        return contentID;
    }

    public LcpaLogMessageData contentID(String contentID) {
        this.contentID = contentID;
        return this;
    }

    public String getDuration() {
        return duration;
    }

    public LcpaLogMessageData duration(String duration) {
        this.duration = duration;
        return this;
    }

    public String getFilesize() {
        return filesize;
    }

    public LcpaLogMessageData fSize(String filesize) {
        this.filesize = filesize;
        return this;
    }

    public String getFilepath() {
        return filepath;
    }

    public LcpaLogMessageData fPath(String filepath) {
        this.filepath = filepath;
        return this;
    }

    public String getSuccess() {
        return success;
    }

    public LcpaLogMessageData success(String success) {
        this.success = success;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public LcpaLogMessageData contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public String getStartDate() {
        return startDate;
    }

    public LcpaLogMessageData sDate(String startDate) {
        this.startDate = startDate;
        return this;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public LcpaLogMessageData fDate(String finishDate) {
        this.finishDate = finishDate;
        return this;
    }

    public String getContentCount() {
        return contentCount;
    }

    public LcpaLogMessageData contentCount(String contentCount) {
        this.contentCount = contentCount;
        return this;
    }

    public String getApiURL() {
        return apiURL;
    }

    public LcpaLogMessageData url(String apiURL) {
        this.apiURL = apiURL;
        return this;
    }

    public String getDestinationFolder() {
        return destinationFolder;
    }

    /**
     * Passing null here gives the same result as never calling this setter.
     */
    public LcpaLogMessageData destFolder(String destFolder) {
        this.destinationFolder = destFolder;
        return this;
    }
}
