/*
 * Keeps OAuth callback data in the HTTP session between the request that receives it and the one
 * that processes it. storeCallback validates code and state and writes them under attribute keys
 * specific to the flow. hasCallback checks for them without creating a session. consumeCallback
 * reads and removes them, so each stored callback comes back at most once. Lobby error responses
 * follow the same store, check and consume pattern under their own two attributes. Values are
 * length-checked both when stored and when read back.
 */
package com.soldenor.lcpa.ap.rest.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class OAuthCallbackAccess {
    public static final String SOLDENOR_CALLBACK_PATH = "/sa/rest/config/getoauthtoken";
    public static final String REST_SOLDENOR_CALLBACK_PATH = "/rest/sa/config/getoauthtoken";
    public static final String LOBBY_CALLBACK_PATH = "/sa/rest/config/getlobbytoken";
    public static final String REST_LOBBY_CALLBACK_PATH = "/rest/sa/config/getlobbytoken";
    public static final String REST_LOBBY_ERROR_PATH = "/rest/sa/config/getlobbyerror";

    /**
     * Limits count UTF-16 chars as String.length reports them; a 513-character state is rejected.
     */
    private static final int MAX_CODE_LENGTH = 8192;
    private static final int MAX_STATE_LENGTH = 512;
    private static final int MAX_ERROR_LENGTH = 128;
    private static final int MAX_ERROR_DESCRIPTION_LENGTH = 2048;
    /**
     * Keys start with this class's full name. For example, codeAttribute(SOLDENOR) gives that name
     * followed by ".SOLDENOR.code".
     */
    private static final String ATTRIBUTE_PREFIX = OAuthCallbackAccess.class.getName();
    private static final String LOBBY_ERROR_ATTRIBUTE = ATTRIBUTE_PREFIX + ".lobby.error";
    private static final String LOBBY_ERROR_DESCRIPTION_ATTRIBUTE = ATTRIBUTE_PREFIX + ".lobby.errorDescription";

    private OAuthCallbackAccess() {
    }

    /**
     * Reads the code and state request parameters. A missing parameter is null and fails
     * validation.
     */
    public static boolean storeCallback(HttpServletRequest request, Flow flow) {
        return storeCallback(request, flow, request.getParameter("code"), request.getParameter("state"));
    }

    public static boolean storeCallback(HttpServletRequest request, Flow flow, String code, String state) {
        if (!isValid(code, MAX_CODE_LENGTH) || !isValid(state, MAX_STATE_LENGTH)) {
            return false;
        }

        // The session is created only after validation passes, so a rejected callback never
        // creates one.
        HttpSession session = request.getSession(true);
        // Keys include the flow name, so SOLDENOR and LOBBY callbacks never overwrite each other. A
        // second callback for the same flow replaces the first.
        session.setAttribute(codeAttribute(flow), code);
        session.setAttribute(stateAttribute(flow), state);
        return true;
    }

    /**
     * getSession(false) avoids creating a session just to answer no.
     */
    public static boolean hasCallback(HttpServletRequest request, Flow flow) {
        HttpSession session = request.getSession(false);
        return session != null
                && isValid(session.getAttribute(codeAttribute(flow)), MAX_CODE_LENGTH)
                && isValid(session.getAttribute(stateAttribute(flow)), MAX_STATE_LENGTH);
    }

    public static Callback consumeCallback(HttpServletRequest request, Flow flow) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }

        Object code = session.getAttribute(codeAttribute(flow));
        Object state = session.getAttribute(stateAttribute(flow));
        // Both attributes are removed before validation, so invalid leftovers are cleared too, and
        // a second consume returns null.
        session.removeAttribute(codeAttribute(flow));
        session.removeAttribute(stateAttribute(flow));

        if (!isValid(code, MAX_CODE_LENGTH) || !isValid(state, MAX_STATE_LENGTH)) {
            return null;
        }

        return new Callback((String) code, (String) state);
    }

    public static boolean storeLobbyError(HttpServletRequest request) {
        String error = request.getParameter("error");
        String errorDescription = request.getParameter("error_description");
        // A missing description becomes empty so that it passes isValidOptional, while a missing
        // error still fails isValid.
        if (errorDescription == null) {
            errorDescription = "";
        }

        if (!isValid(error, MAX_ERROR_LENGTH) || !isValidOptional(errorDescription, MAX_ERROR_DESCRIPTION_LENGTH)) {
            return false;
        }

        // Both lobby error attributes are overwritten together, so a newer error replaces an older
        // one completely.
        HttpSession session = request.getSession(true);
        session.setAttribute(LOBBY_ERROR_ATTRIBUTE, error);
        session.setAttribute(LOBBY_ERROR_DESCRIPTION_ATTRIBUTE, errorDescription);
        return true;
    }

    public static boolean hasLobbyError(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session != null
                && isValid(session.getAttribute(LOBBY_ERROR_ATTRIBUTE), MAX_ERROR_LENGTH)
                && isValidOptional(session.getAttribute(LOBBY_ERROR_DESCRIPTION_ATTRIBUTE), MAX_ERROR_DESCRIPTION_LENGTH);
    }

    public static CallbackError consumeLobbyError(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }

        Object error = session.getAttribute(LOBBY_ERROR_ATTRIBUTE);
        Object errorDescription = session.getAttribute(LOBBY_ERROR_DESCRIPTION_ATTRIBUTE);
        session.removeAttribute(LOBBY_ERROR_ATTRIBUTE);
        session.removeAttribute(LOBBY_ERROR_DESCRIPTION_ATTRIBUTE);

        if (!isValid(error, MAX_ERROR_LENGTH) || !isValidOptional(errorDescription, MAX_ERROR_DESCRIPTION_LENGTH)) {
            return null;
        }

        return new CallbackError((String) error, (String) errorDescription);
    }

    private static String codeAttribute(Flow flow) {
        return ATTRIBUTE_PREFIX + "." + flow.name() + ".code";
    }

    private static String stateAttribute(Flow flow) {
        return ATTRIBUTE_PREFIX + "." + flow.name() + ".state";
    }

    /**
     * The pattern match rejects null and non-String values. Blank text and text longer than
     * maxLength are rejected as well.
     */
    private static boolean isValid(Object value, int maxLength) {
        return value instanceof String text && !text.isBlank() && text.length() <= maxLength;
    }

    /**
     * Like isValid, but empty and blank text pass; null still fails.
     */
    private static boolean isValidOptional(Object value, int maxLength) {
        return value instanceof String text && text.length() <= maxLength;
    }

    /**
     * Separate from OAuthTransaction.Flow. Only these two names can become part of the callback
     * attribute keys.
     */
    public enum Flow {
        SOLDENOR,
        LOBBY
    }

    public record Callback(String code, String state) {
    }

    public record CallbackError(String error, String description) {
    }
}
