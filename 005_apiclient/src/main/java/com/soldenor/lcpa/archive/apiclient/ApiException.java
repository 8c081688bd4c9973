package com.soldenor.lcpa.archive.apiclient;

import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Wrapper for Soldenor API Exceptions.
 * 
 * <p>
 * Main purpose is to extract the {@link #apiErrorMessage} from the XML
 * response.
 * 
 */
public class ApiException extends Exception {
	private static final Logger LOGGER = LoggerFactory.getLogger(ApiException.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so it is not serialized and is null on a deserialized copy.
	 */
	private final transient LocalDateTime dateTime;
	private final String apiCallURL;
	private final ApiErrorMessage apiErrorMessage;
	private final boolean elementExcludedFromProject;

	/**
	 * Only these statuses are examined. Any other status leaves apiErrorMessage null.
	 */
	private final List<Integer> httpStatusCodes = Arrays.asList(HttpStatus.BAD_REQUEST.value(), HttpStatus.UNAUTHORIZED.value(),
            HttpStatus.FORBIDDEN.value(), HttpStatus.INTERNAL_SERVER_ERROR.value(), HttpStatus.SERVICE_UNAVAILABLE.value());

	/**
	 * Constructor.
	 * 
	 * <p>
	 * Extracts the {@link ApiErrorMessage} from the Soldenor Exception.
	 * 
	 * @param throwable
	 *            Exception cause.
	 * @param apiCallURL
	 *            URL that was being called when the exception occurred
	 */
	public ApiException(final Throwable throwable, final String apiCallURL) {
		this(throwable, apiCallURL, false);
	}

	public ApiException(final Throwable throwable, final String apiCallURL, final boolean excludedFromProject) {
		// getMessage reads the cause's message, so a null cause makes getMessage throw
		// NullPointerException.
		this.initCause(throwable);
		this.elementExcludedFromProject = excludedFromProject;
		this.apiCallURL = apiCallURL;
		this.dateTime = LocalDateTime.now();
		String messageErrorCode = null;

		if (throwable instanceof HttpStatusCodeException) {
			final HttpStatusCodeException hsee = (HttpStatusCodeException) throwable;

			// Only bodies starting with an XML declaration are parsed. Other bodies with a listed
			// status fall to the generic error below.
			if (this.httpStatusCodes.contains(hsee.getStatusCode().value()) && hsee.getResponseBodyAsString() != null
					&& hsee.getResponseBodyAsString().startsWith("<?xml")) {
				
				try {
					final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					String FEATURE = null;
					// These settings reject DOCTYPE declarations and turn off external entities
					// and DTD loading, so parsing the response body never fetches outside
					// resources or expands entities.
					FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
					dbf.setFeature(FEATURE, true);

					FEATURE = "http://xml.org/sax/features/external-general-entities";
					dbf.setFeature(FEATURE, false);

					FEATURE = "http://xml.org/sax/features/external-parameter-entities";
					dbf.setFeature(FEATURE, false);

					FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
					dbf.setFeature(FEATURE, false);

					dbf.setXIncludeAware(false);
					dbf.setExpandEntityReferences(false);
					
					NodeList elementsByTagName = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(hsee.getResponseBodyAsString()))).getElementsByTagName("ErrorCode");
					// Only the first ErrorCode element is used. With none, the code stays null.
					if (elementsByTagName.getLength() > 0) {
						messageErrorCode = elementsByTagName.item(0).getTextContent();
					}
				} catch (final ParserConfigurationException | SAXException | IOException xmlException) {
					// A parse failure is only logged, and apiErrorMessage ends up null rather than
					// the generic error.
					LOGGER.warn("unable to read api error message xml ", xmlException);
				}
			} else if (this.httpStatusCodes.contains(hsee.getStatusCode().value())) {
				messageErrorCode = ApiErrorMessage.GENERIC_INSTANCE_ERROR.getName();
			}
		}
		// A null or unrecognised code leaves apiErrorMessage null.
		this.apiErrorMessage = ApiErrorMessage.findByName(messageErrorCode);
	}

	/**
	 * Get the system date/time of the API exception.
	 * 
	 * @return the time this exception was created
	 */
	public final LocalDateTime getDateTime() {
		return this.dateTime;
	}

	/**
	 * Returns the API call url.
	 * 
	 * @return the URL that was being called
	 */
	public final String getApiCallURL() {
		return this.apiCallURL;
	}

	/**
	 * Overridden {@link java.lang.Throwable#getMessage() } Message is taken
	 * from the cause.
	 * 
	 * @return The Message from the Exception that caused this error.
	 */
	@Override
	public final String getMessage() {
		// Overrides the message with the cause's message. This depends on a non-null cause.
		return this.getCause().getMessage();
	}

	/**
	 * Retrieve the ApiError message.
	 * 
	 * @return Assigned ApiError message, null if not found.
	 */
	public ApiErrorMessage getApiErrorMessage() {
		return this.apiErrorMessage;
	}

	/**
	 * Was the API call url involving a project where no access was given to the Soldenor API?
	 * 
	 * @return if True then the API call url involved a search of a project with no access to the Soldenor API.
	 */
	public boolean isElementExcludedFromProject() {
		return this.elementExcludedFromProject;
	}

}
