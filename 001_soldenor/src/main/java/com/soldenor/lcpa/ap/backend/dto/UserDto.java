/*
 * Holds the signed-in user's name, authorizations, roles and groups. The three collections are
 * final and have no setters: each getter hands out the same live collection, and callers fill or
 * read it in place.
 */
package com.soldenor.lcpa.ap.backend.dto;

import com.soldenor.lcpa.ap.backend.dto.enums.Authorization;
import com.soldenor.lcpa.ap.backend.dto.enums.Role;
import com.soldenor.lcpa.ap.backend.utils.json.RoleDeserializer;
import com.soldenor.lcpa.ap.backend.utils.json.RoleSerializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The signed-in user. The collections start empty and are filled in place by the authentication
 * provider; roles are written as their names.
 */
public class UserDto {
    private String name;
    /**
     * Being a HashSet, it keeps a repeated authorization only once, and its iteration order is not
     * defined.
     */
    private final Set<Authorization> authorizations = new HashSet<>();
    /**
     * contentUsing applies RoleSerializer and RoleDeserializer to each role element, not to the
     * set as a whole.
     */
    @JsonSerialize(contentUsing = RoleSerializer.class)
    @JsonDeserialize(contentUsing = RoleDeserializer.class)
    private final Set<Role> userRoles = new HashSet<>();
    /**
     * A LinkedList keeps the groups in insertion order and keeps duplicates.
     */
    private final List<String> userGroups = new LinkedList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<Authorization> getAuthorizations() {
        return authorizations;
    }

    public Set<Role> getUserRoles() {
        return userRoles;
    }

    public List<String> getUserGroups() {
        return userGroups;
    }
}
