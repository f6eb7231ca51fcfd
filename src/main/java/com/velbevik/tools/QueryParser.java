/*
 * Splits a Scanner's text on "&" into name/value pairs, URL-decodes each part with the given
 * charset (ISO-8859-1 when null) and appends a QueryParam for each to the caller's list.
 */
package com.velbevik.tools;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Scanner;

public final class QueryParser {
	public static final class QueryParam {
		private String name;

		private String value;

		public QueryParam(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public final String getName() {
			return this.name;
		}

		public final String getValue() {
			return this.value;
		}
	}

	/**
	 * Sets the scanner's delimiter to "&" and leaves it that way. A token with two or more "="
	 * throws IllegalArgumentException. "a" and "a=" both give a null value, because split drops
	 * trailing empty strings.
	 */
	public static void parseParams(List<QueryParam> params, Scanner s, String charset) {
		for (s.useDelimiter("&"); s.hasNext();) {
			final String[] nameValue = s.next().split("=");
			final String value;
			final String name;
			if (nameValue.length == 0 || nameValue.length > 2) {
				throw new IllegalArgumentException("bad parameter");
			}
			name = decodeComponent(nameValue[0], charset);
			value = nameValue.length == 2 ? decodeComponent(nameValue[1], charset) : null;
			params.add(new QueryParam(name, value));
		}
	}

	private static String decodeComponent(final String s, String charset) {
		try {
			return URLDecoder.decode(s, charset == null ? "ISO-8859-1" : charset);
		}
		catch (UnsupportedEncodingException e) {
			// An unsupported charset name is rethrown as IllegalArgumentException, the same type
			// used for malformed parameters.
			throw new IllegalArgumentException(e);
		}
	}
}
