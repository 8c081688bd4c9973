/*
 * Response body for REST calls: a result code, where the callers shown use "0" for success and "1"
 * for failure, plus an optional message, message id, global message and per-field messages. The
 * four-argument constructor stores its fourth argument as the global message. Public getters
 * expose every field, including the nested field entries, to the JSON serialiser.
 */
package com.soldenor.lcpa.ap.rest.controller.common;

import java.util.ArrayList;
import java.util.List;

public class RestResponse {
    private String resultCode;
    private String message;
    private String globalMessage;
    private String messageId;
    /**
     * Starts as an empty list, so addFieldInfo works at once and a response without field messages
     * carries an empty list rather than null.
     */
    private List<FieldInfo> fieldInfo = new ArrayList<FieldInfo>();

    /**
     * Sets only the code; the text fields stay null and fieldInfo stays empty.
     */
    public RestResponse(String resultCode) {
        this.resultCode = resultCode;
    }

    public RestResponse(String resultCode, String message) {
        // Leaves messageId and globalMessage null.
        this(resultCode, message, null, null);
    }

    public RestResponse(String resultCode, String message, String messageId, String fatalError) {
        this.resultCode = resultCode;
        this.message = message;
        this.messageId = messageId;
        this.globalMessage = fatalError;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Entries keep the order of the calls, and the same field id may appear more than once.
     */
    public void addFieldInfo(String fieldId, String fieldMessage){
        fieldInfo.add(new FieldInfo(fieldId, fieldMessage));
    }

    /**
     * Pairs a field id with its message; its public getters are what the serialiser reads through
     * getFieldInfo.
     */
    private static class FieldInfo {

        private String fieldId;
        private String fieldMessage;

        public FieldInfo(String id, String message) {
            this.fieldId = id;
            this.fieldMessage = message;
        }

        public String getFieldId() {
            return fieldId;
        }

        public void setFieldId(String fieldId) {
            this.fieldId = fieldId;
        }

        public String getFieldMessage() {
            return fieldMessage;
        }

        public void setFieldMessage(String fieldMessage) {
            this.fieldMessage = fieldMessage;
        }
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }


    public String getGlobalMessage() {
        return globalMessage;
    }

    public void setGlobalMessage(String globalMessage) {
        this.globalMessage = globalMessage;
    }

    public List<FieldInfo> getFieldInfo() {
        return fieldInfo;
    }

    public void setFieldInfo(List<FieldInfo> fieldInfo) {
        this.fieldInfo = fieldInfo;
    }
}
