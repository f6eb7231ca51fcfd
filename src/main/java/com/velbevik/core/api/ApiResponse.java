package com.velbevik.core.api;

public class ApiResponse<T> {
	public int code;
	public T body;

	public boolean isSuccessful() {
		return code >= 200 && code < 300;
	}
}
