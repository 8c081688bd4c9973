package com.soldenor.lcpa.archive.apiclient;

import java.io.IOException;

import org.apache.http.HttpEntity;

/**
 * Implementors are responsible for saving the data that is passed in via
 * the httpResponse.
 *
 */
@FunctionalInterface
public interface ApiFileWriter {

	/**
	 * Implementations get the HttpEntity as received and may throw IOException while writing it.
	 */
	public abstract long saveFile(String projectName, HttpEntity entity, ApiFileType archiveType, String fileName)
			throws IOException;

}
