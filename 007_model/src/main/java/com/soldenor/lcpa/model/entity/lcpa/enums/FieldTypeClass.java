/*
 * Maps six field categories to string keys. findByName turns a key back into its constant by a
 * case-insensitive scan, and returns null when no key matches.
 */
package com.soldenor.lcpa.model.entity.lcpa.enums;

public enum FieldTypeClass {
    
    MAILFORMFIELD("mailFormFieldsSchema"),
    RESTRICTEDFIELD("restrictedFieldsSchema"),
    MAIL_LABEL("mail_label_prefix_"),
    DOC_LABEL("doc_label_prefix_"),
    PROJECTFIELD_TYPE("PROJECTFIELD_TYPE"),
    PACKAGE_PROJECTFIELD_TYPE("PACKAGE_PROJECTFIELD_TYPE");
   
    
    private final String name;

    FieldTypeClass(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A null name throws NullPointerException at equalsIgnoreCase. For example,
     * "mailformfieldsschema" matches MAILFORMFIELD because case is ignored.
     */
    public static FieldTypeClass findByName(String name) {
        for (FieldTypeClass status : FieldTypeClass.values()) {
            if (name.equalsIgnoreCase(status.getName())) {
                return status;
            }
        }
        
        return null;
	
    }
}
