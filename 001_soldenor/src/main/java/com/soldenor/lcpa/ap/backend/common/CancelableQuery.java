/*
 * Contract for a running query that can be cancelled and reports when it started.
 */
package com.soldenor.lcpa.ap.backend.common;

public interface CancelableQuery {
    public void cancel();

    public long getStartTime();
}
