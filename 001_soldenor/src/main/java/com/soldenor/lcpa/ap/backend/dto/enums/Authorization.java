/*
 * Permission names used as Spring Security config attributes; each constant reports its name with
 * a role prefix.
 */
package com.soldenor.lcpa.ap.backend.dto.enums;

import org.springframework.security.access.ConfigAttribute;

public enum Authorization implements ConfigAttribute {
    PERMISSION_AGENT_LIST,
    PERMISSION_AGENT_EDIT,
    PERMISSION_PRODUCT_LIST,
    PERMISSION_PRODUCT_EDIT,
    PERMISSION_USER_MANAGEMENT,
    PERMISSION_USER_LIST,
    PERMISSION_DEPARTMENT_LIST,
    PERMISSION_DEPARTMENT_EDIT,
    PERMISSION_USER_LOGIN,
    PERMISSION_CLIENT_LIST,
    PERMISSION_CLIENT_EDIT,
    PERMISSION_ACTION_LIST,
    PERMISSION_ACTION_EDIT,
    PERMISSION_RATING_LIST,
    PERMISSION_PERIOD_LIST,
    PERMISSION_ACT_VALUE_LIST,
    PERMISSION_LEAD_LIST,
    PERMISSION_LEAD_EDIT;

    private static final String SPRING_ROLE_PREFIX = "ROLE_";

    @Override
    public String getAttribute() {
        // Adds the prefix to the constant name, e.g. PERMISSION_LEAD_EDIT becomes
        // "ROLE_PERMISSION_LEAD_EDIT", the prefix that Spring's role checks use by default.
        return SPRING_ROLE_PREFIX + super.name();
    }
}
