package com.soldenor.secretsmanagement.vault.common;

/**
 * The role id and secret id of an AppRole login, as decoded from "roleId:secretId".
 */
public class AppRoleCredentials {

    private final String roleId;
    private final String secretId;

    public AppRoleCredentials(final String roleId, final String secretId) {
        this.roleId = roleId;
        this.secretId = secretId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getSecretId() {
        return secretId;
    }
}
