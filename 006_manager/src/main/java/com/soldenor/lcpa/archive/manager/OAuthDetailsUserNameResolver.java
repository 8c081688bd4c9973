/*
 * Picks a user name from OAuthDetails, preferring a name found in its certificate-details JSON and
 * falling back to the stored user name. The certificate lookup parses the JSON with one shared
 * ObjectMapper. It reads the top-level "name" when the lobby flag is true and
 * "certificateUser.name" otherwise. Blank, null or unparsable values all become null, so a caller
 * gets null, never an empty string.
 */
package com.soldenor.lcpa.archive.manager;

import com.soldenor.lcpa.model.entity.lcpa.OAuthDetails;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

final class OAuthDetailsUserNameResolver {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private OAuthDetailsUserNameResolver() {
    }

    static String resolveUserName(OAuthDetails oauthDetails) {
        if (oauthDetails == null) {
            return null;
        }

        String certificateUserName = resolveUserNameFromCertificateDetails(oauthDetails);

        return certificateUserName != null ? certificateUserName : normalizeUserName(oauthDetails.getUserName());
    }

    private static String resolveUserNameFromCertificateDetails(OAuthDetails oauthDetails) {
        JsonNode certificateDetailsNode = getJsonNode(oauthDetails.getCertificateDetails());

        if (certificateDetailsNode == null) {
            return null;
        }

        // A null lobby flag counts as false and takes the certificateUser branch.
        if (Boolean.TRUE.equals(oauthDetails.getLobby())) {
            return textValue(certificateDetailsNode, "name");
        }

        // When certificateUser is absent this is null, which textValue turns into null.
        JsonNode certificateUserNode = certificateDetailsNode.get("certificateUser");

        return textValue(certificateUserNode, "name");
    }

    private static JsonNode getJsonNode(String jsonString) {
        if (jsonString == null || jsonString.isBlank()) {
            return null;
        }

        try {
            return OBJECT_MAPPER.readTree(jsonString);
        } catch (IOException e) {
            // Malformed JSON is treated like absent details, so the stored user name is used
            // instead.
            return null;
        }
    }

    private static String textValue(JsonNode jsonNode, String fieldName) {
        if (jsonNode == null) {
            return null;
        }

        JsonNode fieldNode = jsonNode.get(fieldName);

        if (fieldNode == null || fieldNode.isNull()) {
            return null;
        }

        // Blank text becomes null here, which also lets the caller fall back to the stored name.
        return normalizeUserName(fieldNode.asText(null));
    }

    private static String normalizeUserName(String userName) {
        return userName != null && !userName.isBlank() ? userName : null;
    }
}
