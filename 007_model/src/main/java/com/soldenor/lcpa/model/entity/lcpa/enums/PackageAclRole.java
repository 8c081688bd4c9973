/*
 * Lists the two roles, ADMINISTRATOR and EDITOR, with no extra data.
 */
package com.soldenor.lcpa.model.entity.lcpa.enums;

public enum PackageAclRole {
    ADMINISTRATOR,
    EDITOR,
}
