package com.soldenor.lcpa.ap.backend.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One child entry of a secure-store path listing. No entry field is read, so unknown ones are
 * skipped when the listing is parsed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SecureStorePathItemDto {
}
