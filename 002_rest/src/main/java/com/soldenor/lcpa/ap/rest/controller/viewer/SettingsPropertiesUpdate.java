/*
 * Carries four nullable Boolean settings flags through plain getters and setters, with no logic of
 * their own. Each flag stays null until its setter is called.
 */
package com.soldenor.lcpa.ap.rest.controller.viewer;

public class SettingsPropertiesUpdate {
	private Boolean allowRemoteConnections;
	private Boolean fullMailPreview;
	private Boolean disableArchiveShutdown;
	private Boolean isOffline;

	public Boolean getAllowRemoteConnections() {
		return allowRemoteConnections;
	}

	public void setAllowRemoteConnections(Boolean allowRemoteConnections) {
		this.allowRemoteConnections = allowRemoteConnections;
	}

	public Boolean getFullMailPreview() {
		return fullMailPreview;
	}

	public void setFullMailPreview(Boolean fullMailPreview) {
		this.fullMailPreview = fullMailPreview;
	}

	public Boolean getDisableArchiveShutdown() {
		return disableArchiveShutdown;
	}

	public void setDisableArchiveShutdown(Boolean disableArchiveShutdown) {
		this.disableArchiveShutdown = disableArchiveShutdown;
	}

	/**
	 * Because of the get prefix, bean introspection names this property isOffline, not offline.
	 */
	public Boolean getIsOffline() {
		return isOffline;
	}

	public void setIsOffline(Boolean isOffline) {
		this.isOffline = isOffline;
	}
}
