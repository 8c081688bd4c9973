package com.soldenor.lcpa.archive.message;

import org.springframework.stereotype.Component;

/**
 * The ids of the current download run that every log message carries. One shared bean: the
 * archive manager sets the values at the start of a run.
 */
@Component
public class LcpaLogMessageContext {

    private volatile String salesforceID;
    private volatile String projectID;
    private volatile String orgID;

    public String getSalesforceID() {
        return salesforceID;
    }

    public void setSalesforceID(String salesforceID) {
        this.salesforceID = salesforceID;
    }

    public String getProjectID() {
        return projectID;
    }

    public void setProjectID(String projectID) {
        this.projectID = projectID;
    }

    public String getOrgID() {
        return orgID;
    }

    public void setOrgID(String orgID) {
        this.orgID = orgID;
    }
}
