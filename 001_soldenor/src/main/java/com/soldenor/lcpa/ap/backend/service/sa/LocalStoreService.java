/*
 * Keeps per-instance credentials as JSON, and zip passwords as plain strings, in the same
 * LocalKeyStore. Each write is confirmed by reading the entry back and comparing it with what was
 * written.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.dto.SecureStoreCredentialsDto;
import com.soldenor.lcpa.ap.backend.service.LocalKeyStore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocalStoreService {

	private static final Logger LOGGER = LoggerFactory.getLogger(LocalStoreService.class);

	@Autowired
	LocalKeyStore localKeyStore;

	/**
	 * Stamps lastUpdated with the local ISO date-time on the caller's DTO before serializing it.
	 * It returns false without writing if serialization fails, and otherwise true only when the
	 * stored value read back equals the JSON just written.
	 */
	public boolean store(String instance, SecureStoreCredentialsDto credentialsDto) {
		credentialsDto.setLastUpdated(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));

		String credentials = null;
		try {
			credentials = new ObjectMapper().writeValueAsString(credentialsDto);
		} catch (JsonProcessingException e) {
			LOGGER.error("Error processing JSON", e);
			return false;
		}

		localKeyStore.setValue(instance, credentials);

		return localKeyStore.getValue(instance).equals(credentials);
	}

	/**
	 * Returns an empty DTO, not null, when no entry exists or the stored JSON cannot be parsed.
	 */
	public SecureStoreCredentialsDto get(String instance) {
		SecureStoreCredentialsDto credentialsDto = new SecureStoreCredentialsDto();

		String value = localKeyStore.getValue(instance);
		if (value != null) {
			try {
				credentialsDto = new ObjectMapper().readValue(value, SecureStoreCredentialsDto.class);
			} catch (JsonProcessingException e) {
				LOGGER.error("Error processing JSON", e);
			}
		}

		return credentialsDto;
	}
	
	/**
	 * Shares its key space with store(), so a bucket name equal to an instance name refers to the
	 * same entry.
	 */
	public boolean storeZipPassword(String bucketName, String zipPassword) {
		localKeyStore.setValue(bucketName, zipPassword);

		return localKeyStore.getValue(bucketName).equals(zipPassword);
	}

	public String getZipPassword(String bucketName) {
		return localKeyStore.getValue(bucketName);
	}


}
