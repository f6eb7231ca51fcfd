/*
 * Lets a source of headers add them to an OkHttp request builder.
 */
package com.velbevik.core.api;

import okhttp3.Request;

public interface HeaderSetter {
	void apply(Request.Builder builder);
}
