/*
 * Names the phase of a query: one combined query, or the data or count half of a two-phase query.
 * findByName compares against the descriptive text, not the constant name, ignoring case, and
 * returns null on no match.
 */
package com.soldenor.lcpa.ap.backend.common;

public enum QueryPhase {

    QUERY_ONEPHASE("one phase query"),
    QUERY_TWOPHASE_DATA("two phase query - data"),
    QUERY_TWOPHASE_COUNT("two phase query - count");

    private final String name;

    QueryPhase(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static QueryPhase findByName(final String name) {
        for (final QueryPhase supportedProduct: values()) {
            if (name.equalsIgnoreCase(supportedProduct.getName())) {
                return supportedProduct;
            }
        }
        return null;
    }
}
