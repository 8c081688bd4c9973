/*
 * Maps the error keywords that the web API returns to constants that carry a readable description.
 * ApiException takes the ErrorCode text from an XML error body, or uses GENERIC_INSTANCE_ERROR's
 * keyword for a listed HTTP status whose body is not XML, and resolves it through findByName.
 * Every constant passes its own constant name as its keyword, so the lookup string and the enum
 * name match. A keyword with no matching constant resolves to null.
 */
package com.soldenor.lcpa.archive.apiclient;

/**
 * Wrapper for an API error message, based on errors in the Soldenor Web API.
 * 
 */
public enum ApiErrorMessage {
	LOGIN_FAILED(
			"LOGIN_FAILED",
			"Your login name or password is incorrect. Login names and passwords are case sensitive so check that \"Caps Lock\" is not on."),
	LOGIN_LAST_CHANCE(
			"LOGIN_LAST_CHANCE",
			"Login failed - username or password incorrect. If this happens again, your account will be locked for security reasons. Consider resetting your password."),
	ACCESS_FAILED_FOR_ORG(
			"ACCESS_FAILED_FOR_ORG",
			"The organization of the user performing the request has not been provided with access to the Web Services API"),
	ACCESS_FAILED_FOR_PROJECT(
			"ACCESS_FAILED_FOR_PROJECT",
			"The user performing the request has not been provided with access to the Web Services API on the specified project"),
	API_NOT_ENABLED_FOR_PROJECT("API_NOT_ENABLED_FOR_PROJECT",
			"The Web Services API has not been enabled for the project specified"),
	PROJECT_DISCONNECTED("PROJECT_DISCONNECTED", "The project specified in the request has been disconnected"),
	PROJECT_NOT_ACTIVE("PROJECT_NOT_ACTIVE", "The project specified in the request has been de-activated"),
	ACCESS_FAILED_FOR_USER("ACCESS_FAILED_FOR_USER",
			"The user performing the request has not been provided with access to the Web Services API"),
	USER_NOT_ON_PROJECT("USER_NOT_ON_PROJECT", "The user performing the request is not on the specified project"),
	USER_ACCOUNT_LOCKED("USER_ACCOUNT_LOCKED",
			"Your account has been locked for security reasons. To unlock it, you need to reset your password."),
	USER_ACCOUNT_DISABLED("USER_ACCOUNT_DISABLED",
			"Your account has been disabled. Please contact the administrator at your organization and they can enable your account."),
	USER_PASSWORD_EXPIRED("USER_PASSWORD_EXPIRED",
			"Your password has expired. Please go to www.soldenor.com to reset your password."),
	USER_PASSWORD_RESET("USER_PASSWORD_RESET",
			"Your password has been manually reset by an admin. Please go to www.soldenor.com to reset your password."),
	NO_SUITABLE_AUTHENTICATION_METHOD("NO_SUITABLE_AUTHENTICATION_METHOD",
			"No suitable authentication method was found in the request, i.e. basic authentication headers were not present"),
	TWO_STEP_VERIFICATION_REQUIRED_FOR_ACCESS("TWO_STEP_VERIFICATION_REQUIRED_FOR_ACCESS",
			"User requires 2-step verification to access Soldenor."),
	SSO_REQUIRED_FOR_ACCESS("SSO_REQUIRED_FOR_ACCESS", "User requires SSO to login. 403"),
	INVALID_PARAMETER_VALUE("INVALID_PARAMETER_VALUE",
			"A value provided for one of the query or path parameters was not valid"),
	INTERNAL_ERROR("INTERNAL_ERROR", "An internal system error has occurred which was not expected"),
	OPERATION_NOT_SUPPORTED("OPERATION_NOT_SUPPORTED", "The operation targeted by the request could not be found"),
	OPERATION_DEPRECATED("OPERATION_DEPRECATED", "The version of this operation is no longer available"),
	PROJECT_NOT_FOUND("PROJECT_NOT_FOUND", "The project specified in the path of the request was not found"),
	UNEXPECTED_PARAMETER("UNEXPECTED_PARAMETER",
			"A parameter provided in the request was not expected by the service being targeted"),
	ENTITY_NOT_FOUND("ENTITY_NOT_FOUND", "The thread id specified does not correspond to an actual thread"),
	ENTITY_NOT_VISIBLE("ENTITY_NOT_VISIBLE", "The thread trying to be viewed is not visible to the requesting user"),
	ENTITY_NOT_FOUND_FOR_PROJECT("ENTITY_NOT_FOUND_FOR_PROJECT",
			"The thread trying to be viewed does not exist on the specified project"),
	CANNOT_DOWNLOAD_MAIL_ATTACHMENT("CANNOT_DOWNLOAD_MAIL_ATTACHMENT", "Cannot download an attachment which is a mail."),
	CONCURRENCY_THROTTLE_LIMIT_REACHED("CONCURRENCY_THROTTLE_LIMIT_REACHED",
			"The maximum number of concurrent requests the user can perform has been reached."),
	MAX_FREQUENCY_THROTTLE_LIMIT_REACHED(
			"MAX_FREQUENCY_THROTTLE_LIMIT_REACHED",
			"The frequency at which you are making requests to the web services API has exceeded the limit imposed by the server. You should make requests less frequently."),
	/**
	 * ApiException falls back to this constant when the status is in its list but the response
	 * body is not XML, so this can stand for any of those statuses.
	 */
	GENERIC_INSTANCE_ERROR("GENERIC_INSTANCE_ERROR", "Soldenor is currently unavailable, please try again later."),
	LOGO_NOT_FOUND("LOGO_NOT_FOUND", "Organization does not have an associated logo file");

	/**
	 * The keyword used by the service to represent the message.
	 */
	private final String name;
	/**
	 * The human readable form of the message.
	 */
	private final String desc;

	/**
	 * The second argument is stored as the description, not as a short name. It is the text that
	 * getDescription returns.
	 */
	private ApiErrorMessage(final String name, final String shortName) {
		this.name = name;
		this.desc = shortName;
	}

	/**
	 * Returns the service keyword that findByName compares against. In every constant here it
	 * equals name(), but lookups go through this field.
	 */
	public String getName() {
		return this.name;
	}

	public String getDescription() {
		return this.desc;
	}

	/**
	 * Takes a name and retrieves the ApiErrorMessage which corresponds to the
	 * name.
	 * 
	 * @param name
	 *            A keyword representation of the Api error message
	 * @return an ApiErrorMessage which is associated with the name passed in,
	 *         null if it doesn't exist
	 */
	public static ApiErrorMessage findByName(final String name) {
		// ApiException passes null when it found no ErrorCode element or the status was not in its
		// list. Without this guard, name.equalsIgnoreCase would throw a NullPointerException.
		if (name == null) {
			return null;
		}

		// Linear scan in declaration order. Each keyword is distinct, so the first match is the
		// only possible match.
		for (final ApiErrorMessage status : values()) {
			// The comparison ignores case but not whitespace. For example, "login_failed" resolves
			// to LOGIN_FAILED, while " LOGIN_FAILED" with a leading space matches nothing.
			if (name.equalsIgnoreCase(status.getName())) {
				return status;
			}
		}

		// Unknown codes end up here. Callers of ApiException.getApiErrorMessage must therefore
		// handle null.
		return null;
	}
}
