/*
 * Proxy address, port and credentials, plus a hash whose change makes MailService rebuild its
 * clients.
 */
package com.soldenor.lcpa.archive.apiclient;

public interface ProxySettingsProvider {
	public String getProxyAddress();

	public Integer getProxyPort();
	
	public String getUserName();

	public String getPassword();

	public int lastValuesHash();
}
