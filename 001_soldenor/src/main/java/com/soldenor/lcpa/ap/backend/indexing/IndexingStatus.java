/*
 * Holds the progress of one indexing run as mutable state: counts, a running flag, error and
 * warning flags with their text, and a file name. Only setMessage derives values, building the
 * message text and percentage from the counts, so set the counts before calling it.
 */
package com.soldenor.lcpa.ap.backend.indexing;

public class IndexingStatus {
    private String message;
    private String filename;
    private boolean error;
    private int currentCount;
    private int totalCount;
    private int percentage;
    private boolean running;
    private int indexType;
    private boolean warn;
    private String warningMessage;

    /**
     * Only the flags and counts are set here; message, filename, percentage and warningMessage
     * keep Java defaults, null or zero.
     */
    public IndexingStatus(int type) {
        error = false;
        running = false;
        warn = false;
        currentCount = 0;
        totalCount = 0;
        indexType = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String statusMessage) {
        // Messages containing "Complete" or "Writing to file" are kept as given; others get the
        // counts appended, so "Parsing" at 3 of 8 becomes "Parsing - 3/8".
        if(statusMessage.contains("Complete") || statusMessage.contains("Writing to file")) {
            this.message = statusMessage;
        }else{
            this.message = statusMessage + " - " + currentCount + "/" + totalCount;
        }
        // A zero total drops the counts again and gives zero percent, which also avoids dividing
        // by zero below.
        if(totalCount == 0) {
            this.message = statusMessage;
            setPercentage(0);
        }else{
            // Float division is truncated, so 3 of 8 gives 37.5 and stores 37.
            setPercentage((int)(((float)currentCount/(float)totalCount)*100));
        }
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getPercentage() {
        return percentage;
    }

    /**
     * The next setMessage call overwrites any value set here.
     */
    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public int getIndexType() {
        return indexType;
    }

    public void setIndexType(int indexType) {
        this.indexType = indexType;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public boolean isWarn() {
        return warn;
    }

    public void setWarn(boolean warn) {
        this.warn = warn;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    public void setWarningMessage(String warningMessage) {
        this.warningMessage = warningMessage;
    }
}
