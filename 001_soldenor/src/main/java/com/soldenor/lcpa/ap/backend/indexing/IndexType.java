/*
 * Lists the three index kinds, each tied to a short lowercase code that value() and toString()
 * return.
 */
package com.soldenor.lcpa.ap.backend.indexing;

public enum IndexType {
    INDEX_TYPE_DOC("doc"), INDEX_TYPE_MAIL_EML("eml"), INDEX_TYPE_MAIL_PDF("pdf");

    private String type;

    IndexType(String text) {
        this.type = text;
    }

    @Override
    public String toString() {
        return value();
    }

    public String value() {
        return this.type;
    }

    /**
     * Matches the codes ignoring case; an unknown or null argument yields null.
     */
    public static IndexType get(String type) {
        for (IndexType b : values()) {
            if (b.type.equalsIgnoreCase(type)) {
                return b;
            }
        }
        return null;
    }
}
