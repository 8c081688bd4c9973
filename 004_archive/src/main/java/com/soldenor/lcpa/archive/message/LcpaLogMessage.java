/*
 * Builds a log message whose printed text is only the app message, while publishing the context
 * and data fields, JSON-escaped, into the Log4j ThreadContext map so a layout can emit them as
 * separate keys. The constructor writes to the current thread's ThreadContext and keeps raw copies
 * in fields. Nothing here removes those entries, so they remain on the thread until the next
 * message overwrites them.
 */
package com.soldenor.lcpa.archive.message;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.ThreadContext;

public class LcpaLogMessage {

    private String appMessage;
    private String contentID;
    private String duration;
    private String filesize;
    private String filepath;
    private String success;
    private String contentType;
    private String startDate;
    private String finishDate;
    private String contentCount;
    private String apiURL;
    private String salesForceID;
    private String projectID;
    private String destinationFolder;

    public LcpaLogMessage(LcpaLogMessageContext context, LcpaLogMessageData data) {
        // std context values
        ThreadContext.put("salesForceID", StringEscapeUtils.escapeJson(context.getSalesforceID()));
        ThreadContext.put("projectid", StringEscapeUtils.escapeJson(context.getProjectID()));

        //optional values
        ThreadContext.put("destinationfolder", StringEscapeUtils.escapeJson(data.getDestinationFolder()));
        ThreadContext.put("contentid", StringEscapeUtils.escapeJson(data.getContentID()));
        ThreadContext.put("duration", StringEscapeUtils.escapeJson(data.getDuration()));
        ThreadContext.put("filesize", StringEscapeUtils.escapeJson(data.getFilesize()));
        ThreadContext.put("filepath", StringEscapeUtils.escapeJson(data.getFilepath()));
        ThreadContext.put("success", StringEscapeUtils.escapeJson(data.getSuccess()));
        ThreadContext.put("contenttype", StringEscapeUtils.escapeJson(data.getContentType()));
        ThreadContext.put("startdate", StringEscapeUtils.escapeJson(data.getStartDate()));
        ThreadContext.put("finishdate", StringEscapeUtils.escapeJson(data.getFinishDate()));
        ThreadContext.put("contentcount", StringEscapeUtils.escapeJson(data.getContentCount()));
        ThreadContext.put("apiurl", StringEscapeUtils.escapeJson(data.getApiURL()));

        // store original values
        this.salesForceID = context.getSalesforceID();
        this.projectID = context.getProjectID();
        this.destinationFolder = data.getDestinationFolder();
        this.appMessage = data.getAppMessage();
        this.contentID = data.getContentID();
        this.duration = data.getDuration();
        this.filesize = data.getFilesize();
        this.filepath = data.getFilepath();
        this.success = data.getSuccess();
        this.contentType = data.getContentType();
        this.startDate = data.getStartDate();
        this.finishDate = data.getFinishDate();
        this.contentCount = data.getContentCount();
        this.apiURL = data.getApiURL();
    }

    @Override
    public String toString() {
        // Only appMessage reaches the message text. Every other value shows up in output only
        // through ThreadContext.
        return appMessage;
    }

}
