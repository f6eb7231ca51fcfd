/*
 * Lets a source of body parts add them to an OkHttp multipart builder.
 */
package com.velbevik.core.api;

import okhttp3.MultipartBody;

public interface FormFiller {
	void fill(MultipartBody.Builder builder);
}
