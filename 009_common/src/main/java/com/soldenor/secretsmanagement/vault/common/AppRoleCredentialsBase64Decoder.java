/*
 * Decodes a Base64 UTF-8 string of the form "roleId:secretId" into AppRoleCredentials.
 */
package com.soldenor.secretsmanagement.vault.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class AppRoleCredentialsBase64Decoder {

    public AppRoleCredentials decode(final String base64EncodedApproleCredentials) {
        final String decodedString
                = new String(Base64.getDecoder().decode(base64EncodedApproleCredentials), StandardCharsets.UTF_8);

        // For "abc:def" this yields "abc" and "def". Text after a second colon is dropped, and a
        // string with no colon throws ArrayIndexOutOfBoundsException at split[1].
        final String[] split = decodedString.split(":");
        final String roleId = split[0];
        final String secretId = split[1];
        return new AppRoleCredentials(roleId, secretId);
    }
}
