/*
 * Holds the proxy host, port and optional credentials as a plain bean.
 */
package com.soldenor.lcpa.archive.apiclient;

/**
 * The stored proxy configuration. The port stays null until set.
 */
public class ProxySettings {

	private String proxyAddress;
	/**
	 * The setter takes a primitive int, so once a port is set it cannot be put back to null
	 * through the setter.
	 */
	private Integer proxyPort;
	private String userName;
	private String password;

	public String getProxyAddress() {
		return proxyAddress;
	}

	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public Integer getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
