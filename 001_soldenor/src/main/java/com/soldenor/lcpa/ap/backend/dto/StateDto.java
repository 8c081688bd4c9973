/*
 * Mutable bean carrying the state of an archive run: paths to an executable and to temporary,
 * destination and short folders, version and revision strings, a state label, overall progress,
 * the project and date range, product, instance URL and an offline flag. Every field is plain
 * storage behind a getter and setter. Nothing is validated or derived, and toString renders all
 * fields on one line for logging.
 */
package com.soldenor.lcpa.ap.backend.dto;

public class StateDto {
    private String exepath;
    private String temppath;
    private String destfolder;
    private String shortfolder;
    private String exeVersion;
    private String apRevision;
    /**
     * Free-form label; this class enforces no set of allowed values.
     */
    private String state;
    /**
     * Progress held as a double; it reads 0.0 until set, and no range is enforced here.
     */
    private double totalArcPercentage;
    private String projectName;
    /**
     * Primitive, so it reads false until set rather than null.
     */
    private boolean archiveIncomplete;
    private String archiveType;
    /**
     * Both ends of the range are kept as raw strings; nothing here parses them or checks that
     * fromDate comes before toDate.
     */
    private String fromDate;
    private String toDate;
    private String product;
    private String instanceUrl;
    /**
     * The field is named isOffline but is exposed through isOffline() and setOffline(), so under
     * JavaBeans naming the bean property is offline, not isOffline.
     */
    private boolean isOffline;

    public String getExepath() {
        return exepath;
    }

    public void setExepath(String exepath) {
        this.exepath = exepath;
    }

    public String getTemppath() {
        return temppath;
    }

    public void setTemppath(String temppath) {
        this.temppath = temppath;
    }

    public String getDestfolder() {
        return destfolder;
    }

    public void setDestfolder(String destfolder) {
        this.destfolder = destfolder;
    }

    public String getShortfolder() {
        return shortfolder;
    }

    public void setShortfolder(String shortfolder) {
        this.shortfolder = shortfolder;
    }

    public String getExeVersion() {
        return exeVersion;
    }

    public void setExeVersion(String exeVersion) {
        this.exeVersion = exeVersion;
    }

    public String getApRevision() {
        return apRevision;
    }

    public void setApRevision(String apRevision) {
        this.apRevision = apRevision;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public double getTotalArcPercentage() {
        return totalArcPercentage;
    }

    public void setTotalArcPercentage(double totalArcPercentage) {
        this.totalArcPercentage = totalArcPercentage;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public boolean isArchiveIncomplete() {
        return archiveIncomplete;
    }

    public void setArchiveIncomplete(boolean archiveIncomplete) {
        this.archiveIncomplete = archiveIncomplete;
    }

    public String getArchiveType() {
        return archiveType;
    }

    public void setArchiveType(String archiveType) {
        this.archiveType = archiveType;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getInstanceUrl() {
        return instanceUrl;
    }

    public void setInstanceUrl(String instanceUrl) {
        this.instanceUrl = instanceUrl;
    }

    public boolean isOffline() {
        return isOffline;
    }

    /**
     * Assigns without this., which works because the parameter is named offline and does not
     * shadow the field isOffline.
     */
    public void setOffline(boolean offline) {
        isOffline = offline;
    }

    /**
     * Joins every field into one line; null references print as the text null and the double
     * prints in Java's default form, for example 0.0.
     */
    @Override
    public String toString() {
        return "StateDto{" +
                "exepath='" + exepath + '\'' +
                ", temppath='" + temppath + '\'' +
                ", destfolder='" + destfolder + '\'' +
                ", shortfolder='" + shortfolder + '\'' +
                ", exeVersion=" + exeVersion +
                ", apRevision='" + apRevision + '\'' +
                ", state='" + state + '\'' +
                ", totalArcPercentage='" + totalArcPercentage + '\'' +
                ", projectName=" + projectName +
                ", archiveIncomplete=" + archiveIncomplete +
                ", archiveType='" + archiveType + '\'' +
                ", fromDate='" + fromDate + '\'' +
                ", toDate='" + toDate + '\'' +
                ", product=" + product + '\'' +
                ", instanceUrl=" + instanceUrl + '\'' +
                ", isOffline=" + isOffline +
                '}';
    }
}
