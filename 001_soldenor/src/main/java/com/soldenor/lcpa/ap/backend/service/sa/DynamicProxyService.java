/*
 * Every minute, when the product is LAP, reads the proxy host, port, user and password from files
 * and pushes each value into NetProxyService. Each value is read on its own, so one unreadable
 * file does not stop the others, and NetProxyService keeps its earlier value for that field. Once
 * a user and a password are both available, it installs a JVM-wide default Authenticator that
 * takes its credentials from NetProxyService. A password change is detected by comparing MD5
 * hashes and is only logged. Read failures go through a log-once helper.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.archive.apiclient.ProxySettingsProvider;
import com.soldenor.lcpa.archive.manager.ArchiveManager;
import com.soldenor.lcpa.model.xml.ProjectType;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class DynamicProxyService {

	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicProxyService.class);

	@Autowired
	private NetProxyService netProxyService;

	/**
	 * Default file paths. Each can be overridden through the named property.
	 */
	@Value("${lap_proxyHostFile:/etc/laplus-config/OB_PROXY_HOST}")
	private String proxyHostFile;
	@Value("${lap_proxyPortFile:/etc/laplus-config/OB_PROXY_PORT}")
	private String proxyPortFile;
	@Value("${lap_proxyUserFile:/etc/laplus-config/OB_PROXY_UN}")
	private String proxyUserFile;
	@Value("${lap_proxyPwdFile:/etc/egress-secret/primarySecret}")
	private String proxyPwdFile;

	@Autowired
	ArchiveManager archiveManager;

	private boolean loggingDisabled=false;
	/**
	 * MD5 hex of the last password read. It starts empty, so the first successful read always logs
	 * a rotation.
	 */
	private String lastHash="";


	/**
	 * Runs every 60 s. Products other than LAP skip the whole refresh.
	 */
	@Scheduled(fixedRate = 60000)
	public void setProxy() {
		if (!RuntimeProduct.getProduct().equals(SupportedProducts.LAP)) {
			return;
		}

		try {
			// The raw file content is passed on unchanged, including any trailing newline.
			netProxyService.setProxyAddress(new String(Files.readAllBytes(Paths.get(proxyHostFile))));
		} catch (IOException ioExp) {
			log("Failed to read the proxy Address from file: "+proxyHostFile +", message: "+ioExp.getMessage());
		}
		// proxyPort
		try {
			netProxyService.setProxyPort(new String(Files.readAllBytes(Paths.get(proxyPortFile))));
		} catch (IOException ioExp) {
			log("Failed to read the proxy Port from file: "+proxyPortFile +", message: "+ioExp.getMessage());
		}
		// userName
		try {
			netProxyService.setUserName(new String(Files.readAllBytes(Paths.get(proxyUserFile))));
		} catch (IOException ioExp) {
			log("Failed to read the proxy User from file: "+proxyUserFile +", message: "+ioExp.getMessage());
		}
		// password
		try {
			String fileValue = new String(Files.readAllBytes(Paths.get(proxyPwdFile)));
			// The hash serves only to notice a change and log it. The password itself is pushed on
			// every run, whether or not it changed.
			if (!lastHash.equals(DigestUtils.md5Hex(fileValue))) {
				LOGGER.info("--==-- proxy password rotated");
				lastHash=DigestUtils.md5Hex(fileValue);
			}
			netProxyService.setPassword(fileValue);
		} catch (IOException ioExp) {
			log("Failed to read the secret from file: "+proxyPwdFile +", message: "+ioExp.getMessage());
		}

		// When NetProxyService reports both values, a new default Authenticator replaces any
		// existing one on every run. It reads the user and password again at each challenge, so a
		// rotated password applies even before the next install.
		if (netProxyService.getPassword()!=null && netProxyService.getUserName()!=null) {
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(netProxyService.getUserName(), netProxyService.getPassword().toCharArray());
				}
			});
		}
	}

	private void test() {
		List<ProjectType> projects = null;
		try {
			projects = archiveManager.getProjects("https://api.example",
					"<APP_ID>", "impersonate=jdoe",
					"apiUser", "<PASSWORD>", new ProxySettingsProvider() {
						@Override
						public String getUserName() {
							return netProxyService.getUserName();
						}

						@Override
						public Integer getProxyPort() {
							return netProxyService.getProxyPort();
						}

						@Override
						public String getProxyAddress() {
							return netProxyService.getProxyAddress();
						}

						@Override
						public String getPassword() {
							return netProxyService.getPassword();
						}

						public int lastValuesHash() {
							return 0;
						}
					});
			LOGGER.info("projects size: " + projects.size());
		} catch (ApiException e) {
			LOGGER.error("--- error in test! ", e);
		}
	}

	/**
	 * Logs only the first failure for the life of the bean and drops every later message.
	 */
	private void log(String message) {
		if(!loggingDisabled) {
			LOGGER.error(message);
			loggingDisabled = true;
		}
	}

}
