/*
 * Jackson serializer that writes a Role as a plain JSON string holding getName(), the form
 * RoleDeserializer reads back.
 */
package com.soldenor.lcpa.ap.backend.utils.json;

import com.soldenor.lcpa.ap.backend.dto.enums.Role;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class RoleSerializer extends JsonSerializer<Role> {

	@Override
	public void serialize(Role value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeString(value.getName());
	}

}
