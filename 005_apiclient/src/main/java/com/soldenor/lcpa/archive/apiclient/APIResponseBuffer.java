package com.soldenor.lcpa.archive.apiclient;

import com.soldenor.lcpa.model.xml.MailSearchType;
import com.soldenor.lcpa.model.xml.RegisterSearchType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Response buffer that stores API list results on disk and reads them back.
 */
public class APIResponseBuffer {
	private static final Logger LOGGER = LoggerFactory.getLogger(APIResponseBuffer.class);

    /**
	 * A buffer that handles the management of the mail list result.
	 * Allows you to save the list result and retrieve it using the saved
	 * copy rather than retrieving it from the API.
	 * 
	 * @param projectId
	 *            The project the mails belong to
	 * @param searchQuery
	 *            The search query from the soldenor api call
	 * @param mailbox
	 *            The mailbox being listed
	 * @param resultToSerialize
	 *            The actual result to serialize
	 * @return The buffered result, or null if it was just saved or no buffer file exists
	 */
	public MailSearchType getMailList(String projectId, String searchQuery, String mailbox,
			Object resultToSerialize) {
		// The group runs to the end of the query, so the page number is the whole tail after
		// "page_number=". The "1" check below only matches when nothing follows it.
		Pattern p = Pattern.compile("page_number=(.*)");
		Matcher m = p.matcher(searchQuery);

		// Stays empty when the query has no page number, so the file name then ends in "_page".
		String pageNumber = "";
		// The greedy group takes the rest of the query, so there is at most one match.
		while (m.find()) {
			pageNumber = m.group(1);
		}

		// Take note of how many results there are
		if (resultToSerialize != null){
			// The total is logged only for the first page, so it appears once per mailbox listing.
			if (pageNumber.equals("1")) {
				MailSearchType mailSearchType = (MailSearchType) resultToSerialize;
				LOGGER.info("ListMails total results for " + mailbox + " : " + mailSearchType.getTotalResults());
			}
		}

		// Write file to serialize to
		String fileName = System.getProperty("app.destfolder") + File.separator + "config" + File.separator
				+ "getMailList_" + mailbox + "_" + projectId.replaceAll("[^A-Za-z0-9]", "") + "_page" + pageNumber;

		// Serialize result to buffer file
		if (serializeResult(resultToSerialize, fileName)){
			// A fresh result was just written, so null tells the caller to keep using the result
			// it already has.
			return null;
		} else {
			// Else check if the buffer file exists and retrieve result from that if it does
			File file = new File(fileName);
			// With no fresh result and no buffer file, this returns the same null as the "just
			// saved" case above.
			if (!file.exists()) {
				return null;
			}
		}

		// Null if the buffer file could not be read.
		return (MailSearchType) deserializeObject(fileName);

	}

	/**
	 * A buffer that handles the management of the document list result.
	 * Allows you to save the list result and retrieve it using the saved
	 * copy rather than retrieving it from the API.
	 * 
	 * @param projectId
	 *            The project the documents belong to
	 * @param searchQuery
	 *            The search query from the soldenor api call
	 * @param resultToSerialize
	 *            The actual result to serialize
	 * @return The buffered result, or null if it was just saved or no buffer file exists
	 */
	public RegisterSearchType getDocumentList(String projectId, String searchQuery,
			Object resultToSerialize) {
		// Queries for a single id are never buffered and no file is written for them.
		if (searchQuery.startsWith("&search_query=id:")) {
			return null;
		}

		// The lazy group stops at the first "&show". Without it the page number stays empty, and
		// every page shares one file name ending in "_page". The last match wins.
		Pattern p = Pattern.compile("page_number=(.*?)&show");
		Matcher m = p.matcher(searchQuery);

		String pageNumber = "";
		while (m.find()) {
			pageNumber = m.group(1);
		}

		// Write file to serialize to
		String fileName = System.getProperty("app.destfolder") + File.separator + "config" + File.separator
				+ "getDocumentList_" + projectId.replaceAll("[^A-Za-z0-9]", "") + "_page" + pageNumber;

		// Serialize result to buffer file
		if (serializeResult(resultToSerialize, fileName)){
			return null;
		} else {
			// Else check if the buffer file exists and retrieve result from that if it does
			File file = new File(fileName);
			if (!file.exists()) {
				return null;
			}
		}

		return (RegisterSearchType) deserializeObject(fileName);

	}
	
	/**
	 * Deserialise a java object from file.
	 * 
	 * @param fileName
	 *            The buffer file to read
	 * @return The deserialized object, null if it could not be read
	 */
	private Object deserializeObject(String fileName){
		// Stays null when opening or reading fails. Errors are printed, not rethrown.
		Object result = null;
		// Retrieve the object from the buffer file
		try (FileInputStream fileIn = new FileInputStream(fileName);
		     ObjectInputStream in = new ObjectInputStream(fileIn)) {
			LOGGER.debug("Deserializing from: " + fileName);
			result = in.readObject();
			
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Serializes the specified java object to file
	 * 
	 * @param resultToSerialize
	 *            The object to write
	 * @param fileName
	 *            The buffer file to write to
	 * @return True if there was an object to serialize
	 */
	private boolean serializeResult(Object resultToSerialize, String fileName){
		// Serialize the object to a file
		if (resultToSerialize != null) {
			LOGGER.debug("Serializing to: " + fileName);
			try (FileOutputStream file = new FileOutputStream(fileName);
					ObjectOutputStream out = new ObjectOutputStream(file)) {

				out.writeObject(resultToSerialize);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// True even when writing failed, so callers still take the "just saved" path and never
			// read the buffer.
			return true;
		}
		return false;
	}

}
