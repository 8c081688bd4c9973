/*
 * Builds an OCI configuration text from mounted files every minute when the runtime product is
 * LAP, and hands the latest one out as a stream through getOCIConfigStream. The text has two
 * bracketed profiles, LAP_UPLOAD from /etc/oss-secret and LAP_PAR from /etc/ossro-secret, both
 * sharing the compartment and bucket prefix from /etc/laplus-secret. If any file cannot be read,
 * the user's ~/.oci/config is used instead when it exists. The scheduled method writes the shared
 * ociConfigString and using fields, and getOCIConfigStream reads them.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class DynamicOCIConfigService {

	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicOCIConfigService.class);

	/**
	 * Maps a three-letter region code to an OCI region identifier, e.g. "PHX" to "us-phoenix-1".
	 * Lookups use the exact string, and a code that is not listed gives null.
	 */
	Map<String, String> regions= Stream.of(new String[][] { {"PHX","us-phoenix-1"},{"IAD","us-ashburn-1"},{"SYD","ap-sydney-1"},{"LHR","uk-london-1"},{"YUL","ca-montreal-1"}, {"YYZ","ca-toronto-1"} }).collect(Collectors.toMap(data -> data[0], data -> data[1]));

	/**
	 * Last config text that was built or read. It is null until a read succeeds and is replaced
	 * only on success, so a failed run keeps the previous text.
	 */
	private String ociConfigString;
	/**
	 * After the first error is logged, every later failure is silent for the life of the bean.
	 */
	private boolean loggingDisabled=false;
	/**
	 * Names the source of the current text for the info log in getOCIConfigStream. It stays empty
	 * until a read succeeds.
	 */
	private String using="";

	/**
	 * Runs every 60000 ms, so changed files are picked up within about a minute. For any product
	 * other than LAP it returns at once and leaves the stored text untouched.
	 */
	@Scheduled(fixedRate = 60000)
	public void readOCIConfig() {
		if (!RuntimeProduct.getProduct().equals(SupportedProducts.LAP)) {
			return;
		}
		StringBuilder sb = new StringBuilder();

		sb.append("[LAP_UPLOAD]\n");
		try {
			// Each value is the whole file content, decoded with the platform default charset and
			// not trimmed. An IOException from any one file abandons the whole builder, so a
			// partly built config is never stored.
			sb.append("auth-token=" + new String(Files.readAllBytes(Paths.get("/etc/oss-secret/auth-token"))) + "\n");
			sb.append("user=" + new String(Files.readAllBytes(Paths.get("/etc/oss-secret/user"))) + "\n");

			sb.append("fingerprint=" + new String(Files.readAllBytes(Paths.get("/etc/oss-secret/fingerprint"))) + "\n");
			// Only the path is written here. The key file itself is not read, so a missing key
			// does not fail this run.
			sb.append("key_file=/etc/oss-secret/key\n");

			sb.append("tenancy=" + new String(Files.readAllBytes(Paths.get("/etc/oss-secret/tenant"))) + "\n");

			sb.append("compartment=" + new String(Files.readAllBytes(Paths.get("/etc/laplus-secret/oss_compartment_id")))+ "\n");
			sb.append("bucket_name_prefix=" + new String(Files.readAllBytes(Paths.get("/etc/laplus-secret/oss_bucket_name_prefix")))+ "\n");

			sb.append("region-code=" + new String(Files.readAllBytes(Paths.get("/etc/oss-secret/region-code"))) + "\n");
			// The region-code file is read a second time and used as the map key. Only content
			// that exactly equals a listed code, such as "IAD", gives a region; anything else is
			// appended as the text "null".
			sb.append("region=" + regions.get(new String(Files.readAllBytes(Paths.get("/etc/oss-secret/region-code")))) + "\n");

			sb.append("[LAP_PAR]\n");
			sb.append("auth-token=" + new String(Files.readAllBytes(Paths.get("/etc/ossro-secret/auth-token"))) + "\n");
			sb.append("user=" + new String(Files.readAllBytes(Paths.get("/etc/ossro-secret/user"))) + "\n");

			sb.append("fingerprint=" + new String(Files.readAllBytes(Paths.get("/etc/ossro-secret/fingerprint"))) + "\n");
			sb.append("key_file=/etc/ossro-secret/key\n");

			sb.append("tenancy=" + new String(Files.readAllBytes(Paths.get("/etc/ossro-secret/tenant"))) + "\n");

			// Both profiles take their compartment and bucket prefix from the same laplus-secret
			// files.
			sb.append("compartment=" + new String(Files.readAllBytes(Paths.get("/etc/laplus-secret/oss_compartment_id")))+ "\n");
			sb.append("bucket_name_prefix=" + new String(Files.readAllBytes(Paths.get("/etc/laplus-secret/oss_bucket_name_prefix")))+ "\n");

			sb.append("region-code=" + new String(Files.readAllBytes(Paths.get("/etc/ossro-secret/region-code"))) + "\n");
			// map the region code to the OCI region name
			sb.append("region=" + regions.get(new String(Files.readAllBytes(Paths.get("/etc/ossro-secret/region-code")))) + "\n");

			// This is reached only after every file above has been read, so the config is replaced
			// as a whole.
			ociConfigString = sb.toString();
			using="pod OCI settings from /etc";
		} catch (IOException e) {
			// Fallback: the user's ~/.oci/config is used verbatim. When it is absent, the field
			// keeps whatever it held before.
			File localOciConfig = new File(System.getProperty("user.home") + File.separator + ".oci" + File.separator + "config");
			if (localOciConfig.exists()) {
				try {
					ociConfigString = new String(Files.readAllBytes(Paths.get(System.getProperty("user.home") + File.separator + ".oci" + File.separator + "config")));
					using="local OCI settings from user home" ;
				} catch (IOException e1) {
					LOGGER.error("unable to read OCI config file", e1);
				}
			}
			// This is logged even when the fallback succeeded, and only if nothing has been logged
			// before.
			log("unable to read OCIConfig: " + e.getMessage());
		}
	}

	/**
	 * Wraps the most recently stored text in a new stream on each call, encoded with the platform
	 * default charset.
	 */
	public InputStream getOCIConfigStream() {
		LOGGER.info("Using {}", using);
		return IOUtils.toInputStream(ociConfigString, Charset.defaultCharset());
	}

	private void log(String message) {
		if(!loggingDisabled) {
			LOGGER.error(message);
			loggingDisabled = true;
		}
	}
}
