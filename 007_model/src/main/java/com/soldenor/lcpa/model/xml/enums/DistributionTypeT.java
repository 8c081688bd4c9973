/*
 * Three distribution kinds, written as their constant names; fromValue rejects lowercase text such
 * as "cc".
 */
package com.soldenor.lcpa.model.xml.enums;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DistributionTypeT")
@XmlEnum
public enum DistributionTypeT {
	TO, CC, BCC;

	public String value() {
		return name();
	}

	public static DistributionTypeT fromValue(String v) {
		return valueOf(v);
	}

}
