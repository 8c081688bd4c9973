/*
 * Lists the products this backend can run as, each with a lowercase hyphenated identifier and a
 * readable display name. Both lookups scan values() in declaration order, compare ignoring case
 * and return null when nothing matches; for example "LOCAL-ARCHIVE" resolves to LA, while "LA"
 * resolves to nothing because constant names are never compared.
 */
package com.soldenor.lcpa.ap.backend.common;

public enum SupportedProducts {

    PA("project-archive", "Project Archive"), LA("local-archive", "Local Archive"),
    SA("scheduled-archive", "Scheduled Archive"), AA("soldenor-archive", "Soldenor Archive"),
    LAP("local-archive-plus", "Local Archive Plus");

    private final String identifier;
    private final String displayName;

    SupportedProducts(final String identifier, final String displayName) {
        this.identifier = identifier;
        this.displayName = displayName;
    }

    /**
     * A null identifier throws NullPointerException, since equalsIgnoreCase is called on it;
     * findByDisplayName behaves the same way.
     */
    public static SupportedProducts findByIdentifier(final String identifier) {
        for (final SupportedProducts supportedProduct: values()) {
            if (identifier.equalsIgnoreCase(supportedProduct.getIdentifier())) {
                return supportedProduct;
            }
        }
        return null;
    }

    public static SupportedProducts findByDisplayName(final String displayName) {
        for (final SupportedProducts supportedProduct: values()) {
            if (displayName.equalsIgnoreCase(supportedProduct.getDisplayName())) {
                return supportedProduct;
            }
        }
        return null;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDisplayName() {
        return displayName;
    }
}
