/*
 * Jackson serializer that writes a LocalDateTime as a single JSON string, with an offset attached.
 */
package com.soldenor.lcpa.model.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class CustomDateSerializer extends JsonSerializer<LocalDateTime> {

    /**
     * The Z pattern letter prints the offset without a colon, so every value ends in +0000.
     */
    public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    @Override
    public void serialize(LocalDateTime ldt, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // The UTC zone is attached, not converted to, so the wall-clock fields are written exactly
        // as given. A null ldt makes ZonedDateTime.of throw.
        ZonedDateTime zdt = ZonedDateTime.of(ldt, ZoneOffset.UTC);
        gen.writeString(zdt.format(FORMATTER));
    }
}
