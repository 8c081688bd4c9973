/*
 * Calls the archive's mail REST API for one configured instance and returns the parsed results or
 * writes downloaded files. configure must run first, because it sets the header provider, the base
 * URL, the query string, the response buffer and both HTTP clients. JSON/XML calls go through a
 * Spring RestTemplate, while binary downloads (attachments, logos) use a raw Apache HttpClient so
 * the entity can be streamed to an ApiFileWriter. Both clients are rebuilt lazily whenever the
 * proxy settings hash changes. Every failure is wrapped in ApiException, after the header
 * provider's checkExclusionAndReAuth has seen it.
 */
package com.soldenor.lcpa.archive.apiclient;

import com.soldenor.lcpa.model.xml.MailFormFieldsType;
import com.soldenor.lcpa.model.xml.MailIntegrity;
import com.soldenor.lcpa.model.xml.MailIntegrityResult;
import com.soldenor.lcpa.model.xml.MailSearchSchemaType;
import com.soldenor.lcpa.model.xml.MailSearchType;
import com.soldenor.lcpa.model.xml.MailThreadType;
import com.soldenor.lcpa.model.xml.MailType;
import com.soldenor.lcpa.model.xml.RestrictedFieldsType;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MailService {
	private static final Logger LOGGER = LoggerFactory.getLogger(MailService.class);

	/**
	 * Connect timeout in milliseconds (60 s), applied only to the RestTemplate's request factory.
	 */
	private static final int CONNECTION_TIMEOUT = 60000;

	/**
	 * Read timeout of 120000 ms (2 minutes), also set only on the RestTemplate; the raw HttpClient
	 * gets no timeouts here.
	 */
	private static final int READ_TIMEOUT = 2 * 60000;

	/**
	 * Sent as accessReason when an attachment is fetched on behalf of a parent mail.
	 */
	private static final String MAIL_ATTACHMENT_REASON = "ATTACHED_MAIL_FILE_ATTACHMENT";

	private RestTemplate restTemplateDirect;

	private HttpHeadersProvider httpHeadersProvider;

	private String instanceUrl;

	private String queryParams;

	private CloseableHttpClient httpClientDirect = null;

	private ProxySettingsProvider proxySettingsProvider;

	/**
	 * Proxy hash the RestTemplate was last built for; it is kept apart from
	 * lastHttpClientProxyHash so each client is refreshed on its own next use.
	 */
	private int lastProxyHash = 0;

	/**
	 * Both hash fields start at 0, so unless the provider's hash happens to be 0, the first use
	 * after configure rebuilds the client that configure already built.
	 */
	private int lastHttpClientProxyHash = 0;

	private APIResponseBuffer apiResponseBuffer;

	/**
	 * Returns the raw client, first replacing it when the provider's lastValuesHash differs from
	 * the one it was built for; with no provider, the client from configure is returned unchanged.
	 */
	private CloseableHttpClient getHttpClient() {
		// when called, make sure we have the right configuration
		if (proxySettingsProvider != null && lastHttpClientProxyHash != proxySettingsProvider.lastValuesHash()) {
			httpClientDirect = createHttpClient(proxySettingsProvider);
			lastHttpClientProxyHash = proxySettingsProvider.lastValuesHash();
		}

		return httpClientDirect;
	}

	/**
	 * Same lazy refresh as getHttpClient, but for the RestTemplate used by the typed GET calls.
	 */
	private RestTemplate getRestTemplate() {
		// when called, make sure we have the right configuration
		if (proxySettingsProvider != null && lastProxyHash != proxySettingsProvider.lastValuesHash()) {
			restTemplateDirect = createRestTemplate(proxySettingsProvider);
			lastProxyHash = proxySettingsProvider.lastValuesHash();
		}

		return restTemplateDirect;
	}

	/**
	 * Starts from a system-properties client; only when both proxy address and port are set is a
	 * second builder used, with that proxy and, if a user name exists, Basic credentials scoped to
	 * the proxy host and port.
	 */
	private CloseableHttpClient createHttpClient(ProxySettingsProvider proxySettingsProvider) {
		CloseableHttpClient result = HttpClientBuilder.create().useSystemProperties().build();

		if (proxySettingsProvider != null && proxySettingsProvider.getProxyAddress() != null
				&& proxySettingsProvider.getProxyPort() != null) {
			LOGGER.debug("Using proxy(HttpClient): " + proxySettingsProvider.getProxyAddress() + ":"
					+ proxySettingsProvider.getProxyPort());

			HttpClientBuilder httpBuilder = HttpClientBuilder.create().useSystemProperties().setProxy(
					new HttpHost(proxySettingsProvider.getProxyAddress(), proxySettingsProvider.getProxyPort()));

			if (proxySettingsProvider.getUserName() != null) {
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider
						.setCredentials(
								new AuthScope(proxySettingsProvider.getProxyAddress(),
										proxySettingsProvider.getProxyPort()),
								new UsernamePasswordCredentials(proxySettingsProvider.getUserName(),
										proxySettingsProvider.getPassword())

				);

				httpBuilder.setDefaultCredentialsProvider(credsProvider);
			}

			result = httpBuilder.build();
		}

		return result;
	}

	/**
	 * Wraps a fresh HttpClient (from createHttpClient) in a request factory so that the
	 * RestTemplate also honours the proxy, then adds the timeouts.
	 */
	private RestTemplate createRestTemplate(final ProxySettingsProvider proxySettingsProvider) {

		HttpComponentsClientHttpRequestFactory rf = new HttpComponentsClientHttpRequestFactory(
				createHttpClient(proxySettingsProvider));
		rf.setConnectTimeout(CONNECTION_TIMEOUT);
		rf.setReadTimeout(READ_TIMEOUT);

		RestTemplate result = new RestTemplate(rf);

		// Put at index 0 so that String responses are decoded as UTF-8 before any default String
		// converter gets to them.
		result.getMessageConverters().add(0, new StringHttpMessageConverter(Charset.forName("UTF-8")));

		return result;
	}

	/**
	 * Must be called before any API method; every call reads the fields set here, and getListMails
	 * relies on the new APIResponseBuffer, which also discards anything cached by an earlier
	 * configuration.
	 */
	public void configure(HttpHeadersProvider httpHeadersProvider, String instanceUrl, String queryParams,
			ProxySettingsProvider proxySettingsProvider) {

		this.proxySettingsProvider = proxySettingsProvider;
		this.httpClientDirect = createHttpClient(proxySettingsProvider);

		this.httpHeadersProvider = httpHeadersProvider;
		this.restTemplateDirect = createRestTemplate(proxySettingsProvider);

		this.instanceUrl = instanceUrl;
		this.queryParams = queryParams;

		apiResponseBuffer = new APIResponseBuffer();
	}

	private static final String URL_PROJECTS_PART = "/api/projects/";

	private static final String URL_MAIL_PART = "/mail/";

	/**
	 * Fetches the creation schema as raw XML and groups its Link elements by the value of their
	 * second attribute, collecting the first attribute's value. For example, two Link elements
	 * whose second attribute is X and first attributes are a and b give {X=[a, b]} in document
	 * order.
	 */
	public Map<String, List<String>> getCustomLinks(String projectId) throws ApiException {
		String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_MAIL_PART + "schema/creation?"
				+ queryParams;
		LOGGER.debug("Making MailCreationSchema api call: {}", apiCallURL);

		ResponseEntity<String> response = null;
		try {
			response = getRestTemplate().exchange(apiCallURL, HttpMethod.GET,
					new HttpEntity<Object>(httpHeadersProvider.getHttpHeadersV2()), String.class);
		} catch (RestClientException e) {
			throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
		}

		// The DTD and entity features below are set before the builder is created; the body comes
		// from the remote server, so entity expansion and external loads are switched off.
		try {
			// parser hardened against XML external entity attacks
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			String FEATURE = null;

			// Disallow DTDs completely
			FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
			dbf.setFeature(FEATURE, true);

			// Disable external general entities
			FEATURE = "http://xml.org/sax/features/external-general-entities";
			dbf.setFeature(FEATURE, false);

			// Disable external parameter entities
			FEATURE = "http://xml.org/sax/features/external-parameter-entities";
			dbf.setFeature(FEATURE, false);

			// Disable external DTDs as well
			FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
			dbf.setFeature(FEATURE, false);

			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);

			DocumentBuilder builder = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(response.getBody()));
			Document document = builder.parse(is);
			NodeList elementsByTagName = document.getElementsByTagName("Link");

			Map<String, List<String>> results = new HashMap<>();
			for (int i = 0; i < elementsByTagName.getLength(); i++) {
				// Attributes are read by position in the node map, not by name, so the map key
				// depends on attribute order in the parsed element.
				String type = elementsByTagName.item(i).getAttributes().item(1).getNodeValue();
				// A key seen for the first time gets a new list; later Links with the same key
				// append to it.
				if (!results.containsKey(type)) {
					results.put(type, new LinkedList<String>());
				}
				results.get(type).add(elementsByTagName.item(i).getAttributes().item(0).getNodeValue());
			}
			return results;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
		}
	}

	public MailSearchSchemaType getMailSearchSchemaFields(final String projectId) throws ApiException {
		String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_MAIL_PART + "schema/search?"
				+ queryParams;
		LOGGER.debug("Making getMailSchemaFields api call: {}", apiCallURL);

		ResponseEntity<MailSearchSchemaType> response = null;
		try {
			response = getRestTemplate().exchange(apiCallURL, HttpMethod.GET,
					new HttpEntity<Object>(httpHeadersProvider.getHttpHeadersV2()), MailSearchSchemaType.class);
		} catch (RestClientException e) {
			throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
		}

		return response.getBody();
	}

	/**
	 * Requests the same creation-schema URL as getCustomLinks but lets the RestTemplate bind it to
	 * MailSearchSchemaType.
	 */
	public MailSearchSchemaType getMailCreationSchemaFields(final String projectId) throws ApiException {
		String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_MAIL_PART + "schema/creation?"
				+ queryParams;
		LOGGER.debug("Making getMailSchemaFields api call: {}", apiCallURL);

		ResponseEntity<MailSearchSchemaType> response = null;
		try {
			response = getRestTemplate().exchange(apiCallURL, HttpMethod.GET,
					new HttpEntity<Object>(httpHeadersProvider.getHttpHeadersV2()), MailSearchSchemaType.class);
		} catch (RestClientException e) {
			throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
		}

		return response.getBody();
	}

	/**
	 * The schema URL is appended directly to instanceUrl, so it must be a path that starts with a
	 * slash and carries no query string of its own.
	 */
	public RestrictedFieldsType getRestrictedFieldsSchema(final String restrictedFieldSchemaUrl) throws ApiException {
		String apiCallURL = instanceUrl + restrictedFieldSchemaUrl + "?" + queryParams;
		LOGGER.debug("Making RestrictedFieldsSchema api call: {}", apiCallURL);

		ResponseEntity<RestrictedFieldsType> response = null;
		try {
			response = getRestTemplate().exchange(apiCallURL, HttpMethod.GET,
					new HttpEntity<Object>(httpHeadersProvider.getHttpHeadersV2()), RestrictedFieldsType.class);
		} catch (RestClientException e) {
			throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
		}

		return response.getBody();
	}

	public MailFormFieldsType getMailFormFieldsSchema(final String formFieldSchemaUrl) throws ApiException {
		String apiCallURL = instanceUrl + formFieldSchemaUrl + "?" + queryParams;
		LOGGER.debug("Making MailFormFieldsSchema api call: {}", apiCallURL);

		ResponseEntity<MailFormFieldsType> response = null;
		try {
			response = getRestTemplate().exchange(apiCallURL, HttpMethod.GET,
					new HttpEntity<Object>(httpHeadersProvider.getHttpHeadersV2()), MailFormFieldsType.class);
		} catch (RestClientException e) {
			throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
		}

		return response.getBody();
	}

	/**
	 * Asks the integrity endpoint for one mailbox; the mailbox value is appended without URL
	 * encoding.
	 */
	public List<com.soldenor.lcpa.model.xml.MailIntegrity> getMailsLastUpdated(String projectId, String mailbox)
			throws ApiException {
		String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_MAIL_PART + "integrity?" + queryParams
				+ "&mail_box=" + mailbox;
		LOGGER.debug("Making MailsLastUpdated api call: {}", apiCallURL);

		ResponseEntity<MailIntegrityResult> response = null;
		try {
			response = getRestTemplate().exchange(apiCallURL, HttpMethod.GET,
					new HttpEntity<Object>(httpHeadersProvider.getHttpHeadersV2()), MailIntegrityResult.class);
		} catch (RestClientException e) {
			throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
		}

		// When the server reports zero results, an empty list is returned instead of whatever
		// getMails holds.
		return (response.getBody().getTotalResults() == 0) ? new LinkedList<MailIntegrity>()
				: response.getBody().getMails();
	}

	// <instanceUrl>/api/projects/{projectid}/mail/?<queryParams>&mail_box={mailbox}<searchQuery>
	public MailSearchType getListMails(final String projectId, final String mailbox, final String searchQuery)
			throws ApiException {
		String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_MAIL_PART + "?" + queryParams
				+ "&mail_box=" + mailbox + searchQuery;
		LOGGER.debug("Making ListMails api call: {}", apiCallURL);

		// Called with null first and the non-null result is used as a cached response; on a miss,
		// the same method is called again below with the fetched body so the buffer holds it.
		MailSearchType response = apiResponseBuffer.getMailList(projectId, searchQuery, mailbox, null);

		if (response != null) {
			LOGGER.info("Making ListMails api call - cached response used!: {}", apiCallURL);
		} else {
			try {
				response = getRestTemplate().exchange(apiCallURL, HttpMethod.GET,
						new HttpEntity<Object>(httpHeadersProvider.getHttpHeadersV2()), MailSearchType.class).getBody();
				apiResponseBuffer.getMailList(projectId, searchQuery, mailbox, response);
			} catch (RestClientException e) {
				throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
			}
		}

		return response;
	}

	/**
	 * Fetches one mail's metadata as MailType. If binding fails because the XML is malformed, it
	 * retries through getMailMetadataIgnoreIncorrectXML.
	 */
	public MailType getMailMetadata(String projectId, String mailId) throws ApiException {
		String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_MAIL_PART + mailId + "?" + queryParams;
		LOGGER.debug("Making MailMetadata api call: {}", apiCallURL);

		ResponseEntity<MailType> response = null;
		try {
			response = getRestTemplate().exchange(apiCallURL, HttpMethod.GET,
					new HttpEntity<Object>(httpHeadersProvider.getHttpHeadersV2()), MailType.class);
		} catch (RestClientException | HttpMessageConversionException e) {
			// Only a binding failure two causes deep, an UnmarshalException, triggers the retry.
			// If the retry itself fails with a JAXBException, it is logged and the original error
			// is still thrown below.
			if (e.getCause() != null && e.getCause().getCause() instanceof UnmarshalException)
				try {
					return getMailMetadataIgnoreIncorrectXML(projectId, mailId);
				} catch (JAXBException e1) {
					LOGGER.error("unable to getMailMetadata ignoring XML invalid characters", e1);
				}

			LOGGER.error("mail metadata error: {}", apiCallURL, e);
			throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
		}

		return response.getBody();
	}

	/**
	 * Second request for the same URL, this time with the V1 headers and a String body, so the
	 * text can be cleaned before JAXB unmarshals it into MailType.
	 */
	private MailType getMailMetadataIgnoreIncorrectXML(String projectId, String mailId) throws JAXBException {
		String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_MAIL_PART + mailId + "?" + queryParams;
		LOGGER.debug("Making MailMetadata/ignore incorrect XML characters api call: {}", apiCallURL);

		JAXBContext jaxbContext = JAXBContext.newInstance(MailType.class);
		Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
		ResponseEntity<String> response = getRestTemplate().exchange(apiCallURL, HttpMethod.GET,
				new HttpEntity<Object>(httpHeadersProvider.getHttpHeadersV1()), String.class);
		JAXBElement<MailType> jaxbElement = unmarshaller.unmarshal(
				new StreamSource(new StringReader(stripNonValidXMLCharacters(response.getBody()))), MailType.class);
		return jaxbElement.getValue();

	}

	/**
	 * This method ensures that the output String has only valid XML unicode
	 * characters as specified by the XML 1.0 standard.
	 * This method will return an empty String if the input is null or empty.
	 *
	 * @param in
	 *            The String whose non-valid characters we want to remove.
	 * @return The in String, stripped of non-valid characters.
	 */
	public String stripNonValidXMLCharacters(String in) {
		StringBuffer out = new StringBuffer(); // Used to hold the output.
		char current; // Used to reference the current character.

		if (in == null || ("".equals(in)))
			return ""; // vacancy test.
		for (int i = 0; i < in.length(); i++) {
			current = in.charAt(i); // NOTE: No IndexOutOfBoundsException caught
									// here;
									// it should not happen.
			if ((current == 0x9) || (current == 0xA) || (current == 0xD) || ((current >= 0x20) && (current <= 0xD7FF))
					|| ((current >= 0xE000) && (current <= 0xFFFD)) || ((current >= 0x10000) && (current <= 0x10FFFF)))
				out.append(current);
		}
		return out.toString();
	}

	/**
	 * threadId goes in the path segment before /thread; conversion errors are caught alongside
	 * client errors and logged before being wrapped.
	 */
	public MailThreadType getMailThreads(String projectId, String threadId) throws ApiException {
		String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_MAIL_PART + threadId + "/thread?"
				+ queryParams;
		LOGGER.debug("Making MailThread api call: {}", apiCallURL);

		ResponseEntity<MailThreadType> response = null;
		try {
			response = getRestTemplate().exchange(apiCallURL, HttpMethod.GET,
					new HttpEntity<Object>(httpHeadersProvider.getHttpHeadersV2()), MailThreadType.class);
		} catch (RestClientException | HttpMessageConversionException e) {
			LOGGER.error("mail thread error: {}", apiCallURL, e);
			throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
		}

		return response.getBody();
	}

	/**
	 * Streams one attachment (or its marked-up rendering) straight to apiFileWriter and returns
	 * the long that saveFile reports.
	 */
	public long getMailAttachment(String projectId, String mailId, String attachmentId,
			final ApiFileWriter apiFileWriter, final boolean markedup, final String parentMailId) throws ApiException {
		// A holder for the result, set inside the try-with-resources block and read after the
		// response has been closed.
		final AtomicReference<Long> result = new AtomicReference<Long>(0L);

		// The query string always ends with "&", followed by the parent-mail id and access reason
		// only when parentMailId is non-null.
		String apiCallURL = instanceUrl + URL_PROJECTS_PART + projectId + URL_MAIL_PART + mailId + "/attachments/"
				+ attachmentId + (markedup ? "/markedup" : "") + "?" + getURLEncodedParams(queryParams) + "&"
				+ (parentMailId != null ? ("attachedCorrParentCorrid=" + parentMailId + "&accessReason="
						+ MAIL_ATTACHMENT_REASON) : "");

		HttpGet request = new HttpGet(apiCallURL);

		// toSingleValueMap keeps one value per header name, so a header with several values is
		// sent once.
		Set<Entry<String, String>> headersSet = this.httpHeadersProvider.getHttpHeadersV1().toSingleValueMap()
				.entrySet();
		for (Entry<String, String> entry : headersSet)
			request.addHeader(entry.getKey(), entry.getValue());

		LOGGER.debug("Making DownloadMailAttachment api call: {}", apiCallURL);

		// The response is closed by try-with-resources after the file is saved, so saveFile has to
		// finish reading the entity inside this block.
		try (CloseableHttpResponse httpResp = getHttpClient().execute(request);) {
			// Non-2xx responses become HttpClientErrorException here and land in the catch below,
			// which wraps everything, including writer failures, into ApiException.
			checkResponseCode(httpResp);

			result.set(apiFileWriter.saveFile(mailId, httpResp.getEntity(),
					markedup ? ApiFileType.MAIL_ATTACHMENT_MARKUP : ApiFileType.MAIL_ATTACHMENT, attachmentId));
		} catch (Exception e) {
			throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
		}

		return result.get();
	}

	// url-encodes the impersonated user name, if any
	private String getURLEncodedParams(String params) {
		try {
			if (params.contains("impersonate")) {
				String[] split = params.split("impersonate=");

				return "impersonate=" + URLEncoder.encode(split[1], StandardCharsets.UTF_8.toString());
			} else
				return params;
		} catch (UnsupportedEncodingException e1) {
			LOGGER.error("unable url-encode username", e1);
		}

		return params;
	}

	/**
	 * Downloads a project or organisation logo; the id goes into a different endpoint and query
	 * key depending on the project flag.
	 */
	public long getLogo(String id, ApiFileWriter apiFileWriter, boolean project) throws ApiException {
		final AtomicReference<Long> result = new AtomicReference<Long>(0L);

		String apiCallURL = instanceUrl
				+ (project ? "/api/project/logo?projectid=" : "/api/organization/logo?organization_id=")
				+ id + "&" + getURLEncodedParams(queryParams);

		HttpGet request = new HttpGet(apiCallURL);

		Set<Entry<String, String>> headersSet = this.httpHeadersProvider.getHttpHeadersV1().toSingleValueMap()
				.entrySet();
		for (Entry<String, String> entry : headersSet)
			request.addHeader(entry.getKey(), entry.getValue());

		LOGGER.debug("Making GetLogo api call: {}", apiCallURL);

		try (CloseableHttpResponse httpResp = getHttpClient().execute(request);) {
			checkResponseCode(httpResp);

			// The file name comes from the first Content-Disposition header. Cutting at index+10
			// skips "filename=" and its opening quote, and the last character is also dropped. For
			// `inline; filename="logo.png";x` this yields `logo.png";`, then `logo.png"` after
			// cutting at ";", then `logo.png`.
			String dispositionValue = httpResp.getHeaders("Content-Disposition")[0].getValue();
			int index = dispositionValue.indexOf("filename=");
			String filename = dispositionValue.substring(index + 10, dispositionValue.length() - 1);
			// With no ";" after the name, indexOf returns -1 and substring throws; the catch below
			// then reports it as ApiException, just as it does a missing header.
			filename = filename.substring(0, filename.indexOf(";")).replaceAll("\"", "");

			result.set(apiFileWriter.saveFile(filename, httpResp.getEntity(),
					project ? ApiFileType.PROJECT_LOGO : ApiFileType.ORGANIZATION_LOGO, id));
		} catch (Exception e) {
			throw new ApiException(e, apiCallURL, httpHeadersProvider.checkExclusionAndReAuth(e, apiCallURL));
		}

		return result.get();
	}

	/**
	 * Accepts 200–299 only. Any other status is rebuilt as Spring's HttpClientErrorException with
	 * the same headers and UTF-8 body, so raw HttpClient calls reach checkExclusionAndReAuth the
	 * same way RestTemplate errors do.
	 */
	private void checkResponseCode(CloseableHttpResponse httpResp) {
		if (!(httpResp.getStatusLine().getStatusCode() >= 200 && httpResp.getStatusLine().getStatusCode() <= 299)) {
			/**
			 * These nasty manipulations ensure we can handle exception/error
			 * flow consistently
			 */
			HttpHeaders headers = new HttpHeaders();
			Header[] allHeaders = httpResp.getAllHeaders();
			for (Header header : allHeaders)
				headers.add(header.getName(), header.getValue());
			// Stays empty if the error body cannot be read, so the exception is still thrown, just
			// without a body.
			String bodyString = "";
			try {
				bodyString = EntityUtils.toString(httpResp.getEntity(), StandardCharsets.UTF_8);
			} catch (ParseException | IOException e) {
				LOGGER.warn("unable to read http exception body", e);
			}
			// HttpStatus.valueOf throws IllegalArgumentException for a code it does not know; the
			// callers' catch-all turns that into ApiException too.
			throw new HttpClientErrorException(HttpStatus.valueOf(httpResp.getStatusLine().getStatusCode()),
					httpResp.getStatusLine().getReasonPhrase(), headers, bodyString.getBytes(StandardCharsets.UTF_8),
					StandardCharsets.UTF_8);
		}
	}
}
