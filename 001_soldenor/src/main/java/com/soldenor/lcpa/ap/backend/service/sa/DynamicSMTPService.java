/*
 * Every minute, when the product is LAP, builds a fresh SMTP config and hands it to SmtpService.
 * The host and port come from files, and the user and password come from properties. A read
 * failure leaves that field unset without stopping the push. Errors are logged only once per bean.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.ap.backend.dto.SmtpConfigDto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class DynamicSMTPService {

	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicSMTPService.class);

	@Autowired
	private SmtpService smtpService;

	private boolean loggingDisabled=false;

	@Value("${lap_smtpHostFile:/etc/laplus-config/SMTP_HOST}")
	private String smtpHostFile;
	@Value("${lap_smtpPortFile:/etc/laplus-config/SMTP_PORT}")
	private String smtpPortFile;
	/**
	 * Empty when not set, so no user or password is pushed.
	 */
	@Value("${lap_smtp_user:}")
	private String smtpUser;
	@Value("${lap_smtp_pass:}")
	private String smtpPass;

	/**
	 * Runs every 60 s. Products other than LAP skip it.
	 */
	@Scheduled(fixedRate = 60000)
	public void setSmtpConfig() {
		if (!RuntimeProduct.getProduct().equals(SupportedProducts.LAP)) {
			return;
		}

		// A new DTO is built on each run. A field whose read fails stays at the DTO default rather
		// than keeping the previous value, and the DTO is still pushed.
		SmtpConfigDto smtp = new SmtpConfigDto();
		// smtp address
		try {
			smtp.setSmtpaddress(new String(Files.readAllBytes(Paths.get(smtpHostFile))));
		} catch (IOException e) {
			log("Failed to read the smtp host from file: "+smtpHostFile +", message: "+e.getMessage());
		}
		// smtp port
		try {
			// parseInt accepts only an optional sign followed by digits, e.g. "587". Any
			// whitespace, including a trailing newline, throws NumberFormatException and leaves
			// the port unset.
			smtp.setSmtpport(Integer.parseInt(new String(Files.readAllBytes(Paths.get(smtpPortFile)))));
		} catch (NumberFormatException | IOException e) {
			log("Failed to read the smtp port from file: "+smtpPortFile +", message: "+e.getMessage());
		}
		// smtp user
		if (this.smtpUser!=null && !this.smtpUser.isEmpty()) {
			smtp.setSmtpusername(this.smtpUser);
		}
		// smtp pass
		if (this.smtpPass!=null && !this.smtpPass.isEmpty()) {
			smtp.setSmtppass(this.smtpPass);
		}
		// Pushed on every run, even when both file reads failed.
		smtpService.setSmtpConfig(smtp);
	}

	private void log(String message) {
		if(!loggingDisabled) {
			LOGGER.error(message);
			loggingDisabled = true;
		}
	}

}
