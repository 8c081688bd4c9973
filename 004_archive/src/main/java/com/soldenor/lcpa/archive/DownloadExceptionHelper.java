package com.soldenor.lcpa.archive;

import com.soldenor.lcpa.archive.apiclient.ApiErrorMessage;
import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.ClosedChannelException;
import java.nio.file.FileSystemException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.ResourceAccessException;

/**
 * This class is simple utility class to determine if an exception needs to be turned into a UserActionRequiredException.
 *
 */
public class DownloadExceptionHelper {
    /**
     * Kept in lower case because it is matched against messages lowered with toLowerCase().
     */
    private static final String IO_PROXY_ERROR_MESSAGE_PART = "unable to tunnel through proxy";

    private static final Logger LOGGER = LoggerFactory.getLogger(DownloadExceptionHelper.class);

    /**
     * Shared by all callers and threads, so it counts recent network failures for the whole
     * process, not per download.
     */
    private static TimeToLiveList timeToLiveList = new TimeToLiveList();

    /**
     * Matched as the whole message, ignoring case, for plain IOExceptions, but as a case-sensitive
     * prefix of the root cause under a ResourceAccessException.
     */
    private static final String IO_ERROR_MESSAGE_PART = "Premature EOF";

    private DownloadExceptionHelper() {
    }

    private static final Set<ApiErrorMessage> API_ERROR_STOP_DOWNLOAD_ACX = new HashSet<>(
            Arrays.asList(ApiErrorMessage.ACCESS_FAILED_FOR_ORG,
                    ApiErrorMessage.ACCESS_FAILED_FOR_PROJECT,
                    ApiErrorMessage.API_NOT_ENABLED_FOR_PROJECT,
                    ApiErrorMessage.PROJECT_DISCONNECTED,
                    ApiErrorMessage.PROJECT_NOT_ACTIVE,
                    ApiErrorMessage.ACCESS_FAILED_FOR_USER,
                    ApiErrorMessage.USER_NOT_ON_PROJECT));

    private static final Set<ApiErrorMessage> API_ERROR_STOP_DOWNLOAD_USER = new HashSet<>(
            Arrays.asList(ApiErrorMessage.USER_ACCOUNT_DISABLED,
                    ApiErrorMessage.USER_ACCOUNT_LOCKED,
                    ApiErrorMessage.USER_PASSWORD_EXPIRED,
                    ApiErrorMessage.USER_PASSWORD_RESET));

    /**
     * This method determines if the input exception might contain a root cause UserActionRequiredException.
     *
     * @param exception the exception to check, if any cause is a UserActionRequiredException, this method throws it
     * @throws UserActionRequiredException the UserActionRequiredException does not need to be wrapped
     */
    public static void checkUserActionRequiredException(Exception exception) throws UserActionRequiredException {
        // This check runs first, so a premature-EOF or proxy-tunnel IOException returns quietly
        // even when a UserActionRequiredException sits further down its cause chain.
        if (checkForNonUserErrorsIOException(exception)) {
            return;
        }

        //if root cause is UserActionRequiredException, throw this exception as-is
        if (exception instanceof UserActionRequiredException) {
            // Only the exception and two levels of cause are searched; a
            // UserActionRequiredException nested deeper is not rethrown by these branches.
            throw (UserActionRequiredException) exception;
        } else if (exception.getCause() instanceof UserActionRequiredException) {
            throw (UserActionRequiredException) exception.getCause();
        } else if (exception.getCause() != null && exception.getCause().getCause() instanceof UserActionRequiredException) {
            throw (UserActionRequiredException) exception.getCause().getCause();
        } else if (exception.getCause() instanceof FileSystemException) {
            //FileSystemException is a subclass of IOException for file system related failures
            final Exception ex = new Exception("Unable to write to storage.(-=-)"
                    + exception.getCause().getMessage(), exception.getCause());

            //the second argument "error" is just a placeholder
            throw new UserActionRequiredException(ex, "error");
        } else if (exception.getCause() instanceof ResourceAccessException) {

            // Transient transport errors (EOF, crypto, socket timeout, premature EOF,
            // SSLException) return before anything is counted or thrown.
            if (checkForNonUserErrorsResourceAccessException(exception))
                return;
            // The cast holds because this branch has checked the type; raCause is expected to
            // carry a nested cause.
            ResourceAccessException raCause = (ResourceAccessException) exception.getCause();
            Throwable cause = raCause.getRootCause();
            // Storage errors are wrapped in a plain Exception, so they skip the network test below
            // and are always thrown at the end of this branch.
            if (raCause.getRootCause().getClass().getName().startsWith("java.nio.file")) {
                cause = new Exception("Unable to write to storage." + "(-=-)" + cause.getMessage(), cause);
            }
            /* if socket exception or class path begins with java.net or javax.net */
            if ((cause instanceof SocketException) ||
                    cause.getClass().getName().startsWith("java.net")
                    || cause.getClass().getName().startsWith("javax.net")) {
                // 5 min + 10 sec we add
                timeToLiveList.add(310000);
                // Each network error stays counted for 310 s. Nine errors within that window are
                // skipped; the tenth brings the size to 10 and is thrown.
                if (timeToLiveList.getSize() < 10) {//.. count how many exceptions are still within their time to live
                	LOGGER.info("Skipping network related exception class: " + cause.getClass().getName() + " buffer: "
                            + timeToLiveList.getSize());
                    return;
                }
                LOGGER.info("Network related exception class: " + cause.getClass().getName()
                        + " causing UserActionRequiredException because of too many exceptions already. "
                        + timeToLiveList.getSize());
                // Reset after escalating, so the next network error starts a new count from one.
                timeToLiveList.clear();

            }
            // Any other nested cause, including a wrapped storage error, stops the download.
            throw new UserActionRequiredException(cause, "error");
        } else if (exception.getCause() instanceof ResourceAccessException &&
                exception.getCause().getClass().getName().startsWith("java.net")) {
            throw new UserActionRequiredException(((ResourceAccessException) exception.getCause()).getRootCause(), "error");
        } else if (exception instanceof ApiException && ((ApiException) exception).getApiErrorMessage() != null &&
                (API_ERROR_STOP_DOWNLOAD_ACX.contains(((ApiException) exception).getApiErrorMessage()) ||
                        API_ERROR_STOP_DOWNLOAD_USER.contains(((ApiException) exception).getApiErrorMessage()))) {
            // Only error messages in the two stop sets escalate; other API errors fall through and
            // the method returns normally.
            throw new UserActionRequiredException(((ApiException) exception));
        } else if (getRootCause(exception) instanceof ClosedChannelException) {
            // Checked last and against the deepest cause, so a ClosedChannelException inside a
            // type matched above is handled by that earlier branch instead.
            throw new UserActionRequiredException(new Exception("Unable to access the archive storage.(-=-)The archive downloader cannot access the selected storage. Please check that the storage is connected and restart the application."), "");
        }
    }

    /**
     * Check for errors that should not break our download by throwing UserActionRequiredException
     *
     * @param exception Exception
     * @return if exception is considered non-user caused issue, we return true.
     */
    private static boolean checkForNonUserErrorsResourceAccessException(Exception exception) {
        /* if this is EOFException */
        if (exception instanceof EOFException) {
            return true;
        }

        /* if this is Crypto exception */
        if (exception.getClass().getName().startsWith("javax.crypto") || exception.getCause().getClass().getName().startsWith("javax.crypto") ||
                ((ResourceAccessException) exception.getCause()).getRootCause().getClass().getName().startsWith("javax.crypto")) {
            return true;
        }
        
		/* if this is caused by java.net.SocketTimeoutException or a premature EOF */
        if (((ResourceAccessException) exception.getCause()).getRootCause().getClass().getName().startsWith("java.net.SocketTimeoutException") ||
                (((ResourceAccessException) exception.getCause()).getRootCause().getMessage() != null &&
                        ((ResourceAccessException) exception.getCause()).getRootCause().getMessage().startsWith(IO_ERROR_MESSAGE_PART))) {
            // Matched by class-name prefix, so only SocketTimeoutException itself is treated as
            // transient here, not other socket errors.
            return true;
        }
        
        /* if the root cause is SSLException (should catch errors like unexpected_message, bad_record_mac, ...)*/
        if (((ResourceAccessException) exception.getCause()).getRootCause().getClass().getName().startsWith("javax.net.ssl.SSLException")) {
            // The name prefix matches SSLException itself but not subclasses such as
            // SSLHandshakeException, which go on to the network error counter.
            return true;
        }

        return false;
    }

    /**
     * Check for errors that should not break our download by throwing UserActionRequiredException
     *
     * @param exception Exception
     * @return if exception is considered non-user caused issue, we return true.
     */
    private static boolean checkForNonUserErrorsIOException(Exception exception) {
        // equalsIgnoreCase returns false for a null message, so no null check is needed in this
        // test.
        if ((exception instanceof IOException && IO_ERROR_MESSAGE_PART.equalsIgnoreCase(exception.getMessage())) ||
                (exception.getCause() instanceof IOException && IO_ERROR_MESSAGE_PART.equalsIgnoreCase(exception.getCause().getMessage()))) {
            return true;
        }
        // Logged at info level for every exception that is not a premature EOF, on each call.
        LOGGER.info("checkForNonUserErrorsIOException, class:" + exception.getClass() + " / message: " + exception.getMessage());
		/* if this is java.io.IOException caused by unable to tunnel through proxy
		 * java.io.IOException: Unable to tunnel through proxy. Proxy returns "HTTP/1.1 503 Service Unavailable"
		 */
        if ((exception instanceof IOException && exception.getMessage() != null && exception.getMessage().toLowerCase().contains(IO_PROXY_ERROR_MESSAGE_PART)) ||
                (exception.getCause() instanceof IOException && exception.getCause().getMessage() != null && exception.getCause().getMessage().toLowerCase().contains(IO_PROXY_ERROR_MESSAGE_PART))) {
            // Any message containing the proxy text, in any case, counts as a transient error.
            return true;
        }
        return false;
    }

    /**
     * Returns the shared set itself, not a copy; a change made by a caller alters which errors
     * stop downloads.
     */
    public static Set<ApiErrorMessage> getApiErrorStopDownloadAcx() {
        return API_ERROR_STOP_DOWNLOAD_ACX;
    }

    public static Set<ApiErrorMessage> getApiErrorStopDownloadUser() {
        return API_ERROR_STOP_DOWNLOAD_USER;
    }

    /**
     * Walks getCause() to the end of the chain; returns the exception itself when it has no cause.
     */
    public static Throwable getRootCause(final Exception exception) {
        Throwable rootCause = exception;
        while (rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }
        return rootCause;
    }
}
