/*
 * Adds one prepared multipart part, unchanged, to the builder each time fill runs.
 */
package com.velbevik.core.api;

import okhttp3.MultipartBody;

public class FormPart implements FormFiller {
	private final MultipartBody.Part part;

	public FormPart(MultipartBody.Part part) {
		this.part = part;
	}

	@Override
	public void fill(MultipartBody.Builder builder) {
		builder.addPart(part);
	}
}
