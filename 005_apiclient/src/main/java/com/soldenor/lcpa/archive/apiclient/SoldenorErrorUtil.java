package com.soldenor.lcpa.archive.apiclient;

import org.springframework.http.HttpStatus;

/**
 * See documentation of {@link #getSoldenorHttpStatusFiveZeroZeroMaskedMsg(String)}.
 */
public final class SoldenorErrorUtil {

    /**
     * Built from the enum: 500 and "Internal Server Error" give "500 Internal Server Error".
     */
    private static final String HTTP_500_REASON_PHRASE_MESSAGE = HttpStatus.INTERNAL_SERVER_ERROR.value() + " " + HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase();
    private static final String HTTP_500_STATUS_NAME_MESSAGE = HttpStatus.INTERNAL_SERVER_ERROR.toString();

    private SoldenorErrorUtil() {
    }

    /**
     * Replaces an error message that carries HTTP 500 information with a fixed short message.
     * <li> A {@link HttpStatus} which value is 500 will result as a string as follow: "500 Internal Server Error", "INTERNAL_SERVER_ERROR"
     *
     * @param errorMsg the message to check, may be null
     * @return the same string passed as param or a standard short error message if the passed string was found to contain 500 related information
     */
    public static String getSoldenorHttpStatusFiveZeroZeroMaskedMsg(String errorMsg) {
        // Matching is by substring, so a longer message that merely contains either form is
        // replaced whole. Null skips both checks and is returned as null.
        if (errorMsg != null && (errorMsg.contains(HTTP_500_REASON_PHRASE_MESSAGE) || errorMsg.contains(HTTP_500_STATUS_NAME_MESSAGE))) {
            return "5000 IInternal SServer EError";
        }
        return errorMsg;
    }

}
