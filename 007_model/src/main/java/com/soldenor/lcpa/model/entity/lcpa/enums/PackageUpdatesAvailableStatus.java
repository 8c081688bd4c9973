/*
 * Four statuses for a package's update check, each carrying a readable label that is fixed in the
 * constructor and exposed through getKey.
 */
package com.soldenor.lcpa.model.entity.lcpa.enums;

public enum PackageUpdatesAvailableStatus {
    OUTDATED("Outdated"),
    UP_TO_DATE("Up To Date"),
    UNAVAILABLE("Unable to retrieve update information"),
    HIDDEN("Hidden");

    /**
     * Label text; UNAVAILABLE's is a full sentence, not a single word.
     */
    private final String key;

    PackageUpdatesAvailableStatus(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
