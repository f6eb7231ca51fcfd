package com.velbevik.core.api;

public class ApiResponse<T> {
	public int code;
	public T body;

	public boolean isSuccessful() {
		return code >= 200 && code < 300;
	}

	/** HttpHelper answers 505 when the internet could not be reached. */
	public boolean isOffline() {
		return code == 505;
	}

	/** No answer, or an HTTP error; a redirect is neither success nor failure. */
	public boolean isFailure() {
		return code < 200 || code >= 400;
	}
}
