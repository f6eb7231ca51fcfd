/*
 * Maps header names to values and adds each entry to a request, in the order the keys were first
 * put.
 */
package com.velbevik.core.api;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;

public class RequestHeaders extends LinkedHashMap<String, String> implements HeaderSetter {
	@Override
	public void apply(Request.Builder builder) {
		for (Map.Entry<String, String> e : entrySet()) {
			builder.addHeader(e.getKey(), e.getValue());
		}
	}
}
