/*
 * Turns a JSON date value into epoch milliseconds. Integer tokens are used as they are; any other
 * token is read as text and parsed with a fixed pattern, and null, blank or unparseable text gives
 * 0.
 */
package com.velbevik.tools.databind;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Reads a server date ("yyyy-MM-dd'T'HH:mm:ss", or epoch millis) as milliseconds; 0 when blank or unreadable. */
public class ServerDateApiSerializer extends JsonDeserializer<Long> {
	@Override
	public Long deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		if (p.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
			// Integer tokens are taken as epoch milliseconds without conversion.
			return p.getLongValue();
		}
		String text = p.getValueAsString();
		// Null or whitespace-only text gives 0 without trying to parse.
		if (text == null || text.trim().isEmpty()) {
			return 0L;
		}
		try {
			// No time zone is set, so the text is read in the device's default zone. parse(String)
			// stops at the end of the pattern, so trailing text such as fractional seconds is
			// ignored, while a float token's text fails and gives 0.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(text).getTime();
		} catch (ParseException e) {
			return 0L;
		}
	}
}
