/*
 * Mutable result holder for a certificate expiry check, filled field by field through setters.
 * Until a field is set, the flags read false, daysTillExpiry reads 0 and the date reads null, so
 * an unset value looks the same as a real zero or false.
 */
package com.soldenor.lcpa.ap.backend.dto;

public class CheckCertificateExpiryResponse {
    private boolean  notifyCertificateExpiry;
    private String   certificateExpiryDate;
    private long     daysTillExpiry;
    private boolean validCertificate;

    public boolean isValidCertificate() {
        return validCertificate;
    }

    public void setValidCertificate(boolean validCertificate) {
        this.validCertificate = validCertificate;
    }

    public long getDaysTillExpiry() {
        return daysTillExpiry;
    }

    /**
     * Stores the given count unchanged; a negative value is kept as it is.
     */
    public void setDaysTillExpiry(long difference) {
        this.daysTillExpiry = difference;
    }

    public String getCertificateExpiryDate() {
        return certificateExpiryDate;
    }

    public void setCertificateExpiryDate(String certificateExpiryDate) {
        this.certificateExpiryDate = certificateExpiryDate;
    }

    public boolean isNotifyCertificateExpiry() {
        return notifyCertificateExpiry;
    }

    public void setNotifyCertificateExpiry(boolean notifyCertificateExpiry) {
       this.notifyCertificateExpiry = notifyCertificateExpiry;
    }

}
