/*
 * Three package states, each paired with a display key that getKey returns.
 */
package com.soldenor.lcpa.model.entity.lcpa.enums;

public enum PackageState {
    OPEN("Open"),
    CLOSED ("Closed"),
    DEACTIVATED("Deactivated");
    
    /**
     * Set once per constant; CLOSED, for example, holds "Closed".
     */
    private final String key;
    
    PackageState(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
