/*
 * Jackson deserializer that reads the current JSON value as text and maps it to a Role through
 * Role.findByName, the reverse of RoleSerializer.
 */
package com.soldenor.lcpa.ap.backend.utils.json;

import com.soldenor.lcpa.ap.backend.dto.enums.Role;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class RoleDeserializer extends JsonDeserializer<Role> {
	@Override
	public Role deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		return Role.findByName(parser.getValueAsString());
	}
}
