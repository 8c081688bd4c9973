/*
 * Replaces a message that equals the HTTP 500 reason phrase, in any letter case, with a fixed
 * masked string; any other message passes through unchanged.
 */
package com.soldenor.lcpa.archive.apiclient;

import org.springframework.http.HttpStatus;

public class ExceptionUtil {
    private static final String SOLDENOR_INSTANCE_MASKED_ERROR_500_MSG = "SOLDENOR_INSTANCE_ERROR";

    private static boolean isSoldenorInstanceErrorCode500(String errorMsg) {
        // A null message compares false here, so it comes back unchanged.
        return HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase().equalsIgnoreCase(errorMsg);
    }

    public static String getSoldenorInstanceMaskedError500Msg(String errorMsg) {
        return isSoldenorInstanceErrorCode500(errorMsg) ? SOLDENOR_INSTANCE_MASKED_ERROR_500_MSG : errorMsg;
    }
}
