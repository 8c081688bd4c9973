/*
 * Recipient kinds for a mail. toString and value both return the stored code, which equals the
 * constant's own name.
 */
package com.soldenor.lcpa.model.entity.lcpa.enums;

public enum MailDistributionType {
	
	TO("TO"),
	CC("CC"),
	BCC("BCC");

	private String type;

	MailDistributionType(String type){
		this.type = type;
	}

	@Override
	public String toString() {
		return value();
	}

	public String value () {
		return type;
	}
}
