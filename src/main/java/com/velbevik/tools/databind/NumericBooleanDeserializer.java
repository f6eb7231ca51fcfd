/*
 * Chooses the result from the current token type: real booleans are used as they are, numbers by
 * whether they are zero, and everything else by its text.
 */
package com.velbevik.tools.databind;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/** Reads a boolean that the server sends as 0/1, "0"/"1" or true/false. */
public class NumericBooleanDeserializer extends JsonDeserializer<Boolean> {
	@Override
	public Boolean deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		JsonToken t = p.getCurrentToken();
		if (t == JsonToken.VALUE_TRUE || t == JsonToken.VALUE_FALSE) {
			return p.getBooleanValue();
		}
		if (t == JsonToken.VALUE_NUMBER_INT || t == JsonToken.VALUE_NUMBER_FLOAT) {
			// Any non-zero number is true, so 2 and 0.5 read as true, and 0 and 0.0 as false.
			return p.getDoubleValue() != 0;
		}
		// Strings, null and other tokens end up here; only "1" or "true" in any letter case give
		// true, so null, "yes" or " 1" give false.
		String text = p.getValueAsString();
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}
}
