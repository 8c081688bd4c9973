/*
 * Derives three header sets from one base HttpHeaders. The v1 set is the passed object itself,
 * while v2 and v3 are separate objects filled from it, each with one extra Accept media type. The
 * v1 and v2 sets are given an XML UTF-8 content type, and the exclusion check never asks for
 * re-authentication.
 */
package com.soldenor.lcpa.archive.apiclient;

import java.nio.charset.Charset;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Default impl. of HTTP header provider interface
 * 
 */
public class DefaultHttpHeadersProvider implements HttpHeadersProvider {

	/**
	 * Holds the caller's own object, not a copy, so setting the content type below also changes
	 * the headers the caller passed in.
	 */
	protected HttpHeaders httpHeadersv1;
	protected HttpHeaders httpHeadersv2;
	protected HttpHeaders httpHeadersv3;

	public DefaultHttpHeadersProvider(HttpHeaders httpHeaders) {
		this.httpHeadersv1 = httpHeaders;

		// Filled from the base before the base's content type is set, so v2 gets its content type
		// only from the explicit call below.
		this.httpHeadersv2 = new HttpHeaders();
		this.httpHeadersv2.putAll(httpHeaders);
		this.httpHeadersv2.add("Accept", "application/vnd.soldenor.mail.v2+xml");

		this.httpHeadersv3 = new HttpHeaders();
		this.httpHeadersv3.putAll(httpHeaders);
		this.httpHeadersv3.add("Accept", "application/vnd.soldenor.document.v2+xml");

		// Set the REST Header content type to XML
		MediaType mediaType = new MediaType("application", "xml", Charset.forName("UTF-8"));
		this.httpHeadersv1.setContentType(mediaType);
		this.httpHeadersv2.setContentType(mediaType);

	}

	@Override
	public HttpHeaders getHttpHeadersV1() {
		return this.httpHeadersv1;
	}

	@Override
	public HttpHeaders getHttpHeadersV2() {
		return this.httpHeadersv2;
	}

	@Override
	public HttpHeaders getHttpHeadersV3() {
		return this.httpHeadersv3;
	}

	/**
	 * Always returns false and never throws, so callers get no exclusion or re-authentication
	 * handling from this implementation.
	 */
	@Override
	public boolean checkExclusionAndReAuth(Exception e, String apiCallUrl) throws UserActionRequiredException {
		// no action needed
		return false;
	}

}
