/*
 * Sends create, update and delete requests for accommodation records to the guide service's REST
 * endpoints under guides/-1. Each method builds HTTP Basic auth from the stored user's credentials
 * and hands the request to HttpHelper. Any Throwable is reported and the method returns null, so
 * every caller must check for null before reading the response.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.core.api.ApiResponse;
import com.velbevik.core.api.HttpHelper;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Base64Encoder;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class AccommodationApi {

	public static ApiResponse<String> createAccommodation(Context context, JSONObject body) {
		ApiResponse<String> response = null;
		try {
			String targetUrl = "https://api.guideservice.example/v1/guides/-1/accommodations";
			JSONObject headers = new JSONObject();
			// The loaded user's credentials are UTF-8 encoded and then Base64 encoded for the
			// Basic scheme. If loading the user throws, the catch below turns that into a null
			// result.
			final String auth = Base64Encoder.encode(AppPreferences.getInstance(context).loadUser(context).getCredentials(context).getBytes(StandardCharsets.UTF_8));
			headers.put("Authorization", "Basic " + auth);
			headers.put("Content-Type", "application/json");
			response = HttpHelper.postJson(targetUrl, body, headers, true, "POST", context);
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
		return response;
	}

	public static ApiResponse<String> updateAccommodation(Context context, JSONObject body, int id) {
		ApiResponse<String> response = null;
		try {
			String targetUrl = "https://api.guideservice.example/v1/guides/-1/accommodations/" + id;
			JSONObject headers = new JSONObject();
			final String auth = Base64Encoder.encode(AppPreferences.getInstance(context).loadUser(context).getCredentials(context).getBytes(StandardCharsets.UTF_8));
			headers.put("Authorization", "Basic " + auth);
			headers.put("Content-Type", "application/json");
			// The update uses the same per-id path as delete and goes out as a PUT with the JSON
			// body, while create POSTs to the collection path.
			response = HttpHelper.postJson(targetUrl, body, headers, true, "PUT", context);
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
		return response;
	}

	public static ApiResponse<String> deleteAccommodation(Context context, int id) {
		ApiResponse<String> response = null;
		try {
			String targetUrl = "https://api.guideservice.example/v1/guides/-1/accommodations/" + id;
			JSONObject headers = new JSONObject();
			final String auth = Base64Encoder.encode(AppPreferences.getInstance(context).loadUser(context).getCredentials(context).getBytes(StandardCharsets.UTF_8));
			headers.put("Authorization", "Basic " + auth);
			// DELETE is sent with an empty string body, so no Content-Type header is added here.
			response = HttpHelper.sendRequest(targetUrl, "", headers, "DELETE", context);
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
		return response;
	}

}
