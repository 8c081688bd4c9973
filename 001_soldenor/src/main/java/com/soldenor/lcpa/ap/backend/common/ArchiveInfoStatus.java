/*
 * Lists the stages of an archive info record, each paired with a name equal to its constant.
 * findByName matches that name ignoring case, so "downloaded" gives DOWNLOADED, and returns null
 * when nothing matches.
 */
package com.soldenor.lcpa.ap.backend.common;

public enum ArchiveInfoStatus {

    STARTED("STARTED"), DOWNLOADED("DOWNLOADED"), COMPLETE("COMPLETE");

    private final String name;

    ArchiveInfoStatus(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static ArchiveInfoStatus findByName(final String name) {
        for (final ArchiveInfoStatus supportedProduct: values()) {
            if (name.equalsIgnoreCase(supportedProduct.getName())) {
                return supportedProduct;
            }
        }
        return null;
    }
}
