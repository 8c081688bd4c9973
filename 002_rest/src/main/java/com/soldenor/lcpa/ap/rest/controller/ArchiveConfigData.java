/*
 * A session-scoped bean holding one user's launch and configuration values: project name, two
 * shortcut flags, instance URLs, a password as characters, and a from/to date range. Because it is
 * proxied with TARGET_CLASS, singleton controllers such as LaunchController can inject it and
 * still reach the instance bound to the current HTTP session. The accessors are plain and do no
 * validation.
 */
package com.soldenor.lcpa.ap.rest.controller;

import java.time.LocalDateTime;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Holds the archive config data on a per-session basis
 *
 */
@Component
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS) //for hold the value in session basis.
public class ArchiveConfigData {

	/**
	 * Starts as an empty string rather than null. LaunchController treats empty and null alike and
	 * fills the name on its next state request.
	 */
	private String projectName = "";
	private boolean desktop;
	private boolean startMenu;
	private String instanceUrl;
	private String oAuthInstanceUrl;
	/**
	 * The getter returns the stored array itself, and the setter keeps the caller's array without
	 * copying. Changing either array, for example clearing it with Arrays.fill, changes the stored
	 * password.
	 */
	private char[] password;
	private LocalDateTime datefrom;
	private LocalDateTime dateto;

	public boolean isDesktop() {
		return this.desktop;
	}

	public void setDesktop(boolean desktop) {
		this.desktop = desktop;
	}

	public boolean isStartMenu() {
		return startMenu;
	}

	public void setStartMenu(boolean startMenu) {
		this.startMenu = startMenu;
	}

	public String getProjectName() {
		return this.projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getInstanceUrl() {
		return this.instanceUrl;
	}

	public void setInstanceUrl(String instanceUrl) {
		this.instanceUrl = instanceUrl;
	}

	/**
	 * @return the oauthInstanceUrl
	 */
	public String getOauthInstanceUrl() {
		return oAuthInstanceUrl;
	}

	/**
	 * @param oauthInstanceUrl the oauthInstanceUrl to set
	 */
	public void setOauthInstanceUrl(final String oauthInstanceUrl) {
		this.oAuthInstanceUrl = oauthInstanceUrl;
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public LocalDateTime getDatefrom() {
		return datefrom;
	}

	public void setDatefrom(LocalDateTime datefrom) {
		this.datefrom = datefrom;
	}

	public LocalDateTime getDateto() {
		return dateto;
	}

	public void setDateto(LocalDateTime dateto) {
		this.dateto = dateto;
	}
}
