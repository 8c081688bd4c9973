/*
 * Marks an ApiException that needs the user to act: the account is locked or disabled, or the
 * password has expired or must be reset. isUserActionRequired checks an exception's error message
 * against that four-value set, and returns false when there is no message. The copying constructor
 * passes on only the cause and the API call URL.
 */
package com.soldenor.lcpa.archive.apiclient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Information API Client cannot proceed without user input.
 */
public class UserActionRequiredException extends ApiException {

	private static final long serialVersionUID = -7827742221899191788L;
	private static final Set<ApiErrorMessage> ERROR_MESSAGES = new HashSet<ApiErrorMessage>(Arrays.asList(
   ApiErrorMessage.USER_ACCOUNT_LOCKED,  ApiErrorMessage.USER_ACCOUNT_DISABLED,
   ApiErrorMessage.USER_PASSWORD_EXPIRED, ApiErrorMessage.USER_PASSWORD_RESET));


   public static boolean isUserActionRequired(ApiException e) {
      return  e.getApiErrorMessage() != null && ERROR_MESSAGES.contains(e.getApiErrorMessage());
   }

   public UserActionRequiredException(ApiException exception) {
      this(exception.getCause(), exception.getApiCallURL());
   }

   public UserActionRequiredException(Throwable throwable, String message) {
      super(throwable, message);
   }
}
