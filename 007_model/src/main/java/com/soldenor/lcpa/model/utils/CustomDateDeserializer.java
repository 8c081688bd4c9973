/*
 * Turns a JSON date-time string with an offset into a UTC LocalDateTime for Jackson.
 */
package com.soldenor.lcpa.model.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Reads the form CustomDateSerializer writes, such as 2020-01-31T12:00:00+0000, and returns the
 * time in UTC. Empty text gives null.
 */
public class CustomDateDeserializer extends JsonDeserializer<LocalDateTime> {

    /**
     * The Z letter takes offsets without a colon, like +0200. The formatter is immutable, so one
     * shared instance serves every call.
     */
    public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    @Override
    public LocalDateTime deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        String text = parser.getValueAsString();
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // Parses with the offset, then shifts to UTC: 14:00:00+0200 gives 12:00:00. Malformed text
        // throws DateTimeParseException.
        return OffsetDateTime.parse(text.trim(), FORMATTER).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
    }
}
