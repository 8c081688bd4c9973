/*
 * Tags a mail user as sender or recipients. toString and value both return the stored code, such
 * as TOUSERS.
 */
package com.soldenor.lcpa.model.entity.lcpa.enums;

public enum MailUserType {
	
	TO_USERS("TOUSERS"),
	FROM_USER("FROMUSER");

	private String type;

	MailUserType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return value();
	}

	public String value() {
		return type;
	}
}
