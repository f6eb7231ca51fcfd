/*
 * Adds one fixed header; addHeader appends, so applying it twice sends the header twice.
 */
package com.velbevik.core.api;

import okhttp3.Request;

public class HttpHeader implements HeaderSetter {
	private final String name;
	private final String value;

	public HttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public void apply(Request.Builder builder) {
		builder.addHeader(name, value);
	}
}
