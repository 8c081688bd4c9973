/*
 * Contract for an object that collects cancelable queries handed to it through addQuery.
 */
package com.soldenor.lcpa.ap.backend.common;

public interface CancelableQueryContainer {
    public void addQuery(CancelableQuery query);
}
