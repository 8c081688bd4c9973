package com.soldenor.lcpa.archive.apiclient;

/**
 * Enumeration representing the Soldenor API file type, with short codes and descriptions.
 * 
 * 
 */
public enum ApiFileType {
	/**
	 * ORGANIZATION_LOGO and PROJECT_LOGO share the short code "logo", so a short code does not
	 * identify a single constant.
	 */
	DOCUMENT("document file", "df"), DOCUMENT_MARKUP("document markup file", "dmf"), MAIL_ATTACHMENT(
			"mail attachment", "ma"), MAIL_ATTACHMENT_MARKUP("mail attachment markup", "mam"), ORGANIZATION_LOGO(
			"organization logo", "logo"), PROJECT_LOGO("project logo", "logo");

	private final String name;
	private final String shortName;

	private ApiFileType(final String name, final String shortName) {
		this.name = name;
		this.shortName = shortName;
	}

	/**
	 * Return the full name
	 * 
	 * @return the full name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Return the short code.
	 * 
	 * @return the short code
	 */
	public String getShortName() {
		return this.shortName;
	}

	/**
	 * Retrieves an ApiFileType given the specified name.
	 * 
	 * @param name
	 *            The name to find one for
	 * @return Null if none found
	 */
	public static ApiFileType findByName(final String name) {
		// Matches the full name, such as "document file", not the constant or short code. A null
		// name throws NullPointerException.
		for (final ApiFileType status : values()) {
			if (name.equalsIgnoreCase(status.getName())) {
				return status;
			}
		}
		return null;
	}
}
