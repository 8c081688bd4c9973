/*
 * Holds one nullable Boolean with a getter and setter; it stays null until set.
 */
package com.soldenor.lcpa.ap.rest.controller.viewer;

public class OptInPackageUpdate {
	private Boolean optInPackage;

	public Boolean getOptInPackage() {
		return optInPackage;
	}

	public void setOptInPackage(Boolean optInPackage) {
		this.optInPackage = optInPackage;
	}
}
