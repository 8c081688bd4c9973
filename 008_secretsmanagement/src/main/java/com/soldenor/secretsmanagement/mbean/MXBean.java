/*
 * Exposes a refresh delay, in seconds, as an attribute that can be read and written.
 */
package com.soldenor.secretsmanagement.mbean;

public interface MXBean {

    long getRefreshDelaySeconds();

    void setRefreshDelaySeconds(long newRefreshDelay);

}
