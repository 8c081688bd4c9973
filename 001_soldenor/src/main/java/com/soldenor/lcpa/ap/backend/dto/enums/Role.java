/*
 * Maps each user role to a fixed set of Authorization permissions and looks roles up by name,
 * ignoring case. The sets are built once, when the enum constants are created. The string passed
 * to each constant decides its permissions, so it must match one of the branches in the
 * constructor.
 */
package com.soldenor.lcpa.ap.backend.dto.enums;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum Role {
    LCPA_BIZNES_ADMIN("LCPA_BIZNES_ADMIN"),
    LCPA_SYSTEM_ADMIN("LCPA_SYSTEM_ADMIN"),
    LCPA_USER_ADMIN("LCPA_USER_ADMIN"),
    LCPA_AGENT("LCPA_AGENT"),
    LCPA_TEAM_MANAGER("LCPA_TEAM_MANAGER"),
    LCPA_DEPARTMENT_CHIEF("LCPA_DEPARTMENT_CHIEF"),
    LCPA_DZS_CHIEF("LCPA_DZS_CHIEF"),
    LCPA_SALES_ANALYST("LCPA_SALES_ANALYST");

    private final String name;

    @JsonIgnore
    private final Set<Authorization> authorizations;

    /**
     * Chooses the permissions by comparing the name string, not the constant; a name that no
     * branch matches gets an empty set.
     */
    Role(String name) {
        this.authorizations = new HashSet<>();
        this.name = name;
        if ("LCPA_BIZNES_ADMIN".equals(name)) {
            // Takes every Authorization value, all 18. These include the agent, product-edit,
            // rating, period and act-value permissions that no other role receives.
            this.authorizations.addAll(Arrays.asList(Authorization.values()));
        } else if ("LCPA_SYSTEM_ADMIN".equals(name)) {
            this.authorizations.add(Authorization.PERMISSION_USER_LOGIN);
            this.authorizations.add(Authorization.PERMISSION_DEPARTMENT_LIST);
            this.authorizations.add(Authorization.PERMISSION_DEPARTMENT_EDIT);
        } else if ("LCPA_USER_ADMIN".equals(name)) {
            this.authorizations.add(Authorization.PERMISSION_USER_LOGIN);
            this.authorizations.add(Authorization.PERMISSION_USER_MANAGEMENT);
            this.authorizations.add(Authorization.PERMISSION_USER_LIST);
            this.authorizations.add(Authorization.PERMISSION_DEPARTMENT_LIST);
            this.authorizations.add(Authorization.PERMISSION_DEPARTMENT_EDIT);
        } else if ("LCPA_AGENT".equals(name) || "LCPA_TEAM_MANAGER".equals(name)) {

            this.authorizations.add(Authorization.PERMISSION_USER_LOGIN);
            this.authorizations.add(Authorization.PERMISSION_PRODUCT_LIST);
            this.authorizations.add(Authorization.PERMISSION_CLIENT_LIST);
            this.authorizations.add(Authorization.PERMISSION_CLIENT_EDIT);
            this.authorizations.add(Authorization.PERMISSION_USER_LIST);
            this.authorizations.add(Authorization.PERMISSION_ACTION_LIST);
            this.authorizations.add(Authorization.PERMISSION_ACTION_EDIT);
            this.authorizations.add(Authorization.PERMISSION_LEAD_LIST);
            this.authorizations.add(Authorization.PERMISSION_LEAD_EDIT);
        } else if ("LCPA_DEPARTMENT_CHIEF".equals(name)) {

            this.authorizations.add(Authorization.PERMISSION_PRODUCT_LIST);
            this.authorizations.add(Authorization.PERMISSION_USER_LOGIN);
            this.authorizations.add(Authorization.PERMISSION_USER_LIST);
            this.authorizations.add(Authorization.PERMISSION_ACTION_LIST);
            this.authorizations.add(Authorization.PERMISSION_ACTION_EDIT);
            this.authorizations.add(Authorization.PERMISSION_LEAD_LIST);
            this.authorizations.add(Authorization.PERMISSION_LEAD_EDIT);
        } else if ("LCPA_DZS_CHIEF".equals(name)) {

            this.authorizations.add(Authorization.PERMISSION_PRODUCT_LIST);
            this.authorizations.add(Authorization.PERMISSION_USER_LOGIN);
            this.authorizations.add(Authorization.PERMISSION_USER_LIST);
            this.authorizations.add(Authorization.PERMISSION_ACTION_LIST);
            this.authorizations.add(Authorization.PERMISSION_ACTION_EDIT);
            this.authorizations.add(Authorization.PERMISSION_LEAD_LIST);
        } else if ("LCPA_SALES_ANALYST".equals(name)) {
            this.authorizations.add(Authorization.PERMISSION_USER_LOGIN);
            this.authorizations.add(Authorization.PERMISSION_PRODUCT_LIST);
            this.authorizations.add(Authorization.PERMISSION_USER_LIST);
            this.authorizations.add(Authorization.PERMISSION_LEAD_LIST);
        }

    }

    /**
     * Returns the set held by the constant itself, not a copy.
     */
    public Set<Authorization> getAuthorizations() {
        return this.authorizations;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Compares the argument with each constant's name ignoring case, so "lcpa_agent" returns
     * LCPA_AGENT. An unknown name returns null, and a null name throws NullPointerException at
     * equalsIgnoreCase.
     */
    public static Role findByName(String name) {
        for (Role role : Role.values()) {
            if (name.equalsIgnoreCase(role.getName())) {
                return role;
            }
        }
        return null;
    }
}
