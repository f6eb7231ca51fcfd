/*
 * Sends the account calls for sign-up, login, listing the user's guides and password reset to
 * paths under one base URL. Each public method builds a JSON body and a JSON header set, takes the
 * base from resolveBaseUrl and returns the ApiResponse from HttpHelper. If building or sending
 * throws anything, the Throwable goes to AndroidUtils.reportException and the method returns null.
 * Sign-up and login send the same device block: notification id, platform, phone or tablet type
 * and the default locale.
 */
package com.velbevik.api;

import android.content.Context;
import android.os.Build;

import com.velbevik.core.api.ApiResponse;
import com.velbevik.core.api.HttpHelper;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

import java.util.Locale;

import org.json.JSONObject;

public final class UserApi {

	/**
	 * Public and not final, so callers can point the calls elsewhere. It is read on every request,
	 * and a value that AppUtils.isBlank rejects falls back to the built-in address.
	 */
	public static String baseUrl = "https://accounts.example/api/v1";
	
	/**
	 * Posts {"user": {...}, "device": {...}} to "/user". It is the only call that also sends the
	 * app version, OS name and OS release as headers.
	 */
	public static ApiResponse<String> signUp(final String firstName,
			                   final String lastName,
			                   final String password,
			                   final String country,
			                   final String homeCity,
			                   final String email,
			                   final boolean subscribed,
			                   final Context context) {
		try {
			JSONObject user = new JSONObject();
			user.put("email",			email);
			user.put("first_name",		firstName);
			user.put("last_name",		lastName);
			user.put("password",		password);
			user.put("home_city",	homeCity);
			user.put("country",	    country);
			user.put("subscribed",	subscribed);
			
			JSONObject device = new JSONObject();
			device.put("udid",		AndroidUtils.getFlightNotificationId(context));
			device.put("system",	"mobile_app");
			device.put("platform",	"android");
			// isLargeScreen decides the device type: true sends "tablet" and false sends "phone".
			device.put("type",		( AndroidUtils.isLargeScreen(context) ? "tablet" : "phone" ) );
			device.put("campaign",	"mobile app sign up - android");
			// Locale.toString gives the language and country joined by an underscore, for example
			// "en_US".
			device.put("locale",	Locale.getDefault().toString() );			
			
			JSONObject params = new JSONObject();
			params.put("user",		user);
			params.put("device",	device);
			
			String url = resolveBaseUrl() + "/user";
			JSONObject headers = new JSONObject();
			headers.put("X-API-KEY", "YOUR_API_KEY");
            headers.put("app-version",AndroidUtils.getAppVersionName(context));
            headers.put("app-os",     "android");
            headers.put("app-os-version", Build.VERSION.RELEASE);
			headers.put("app-fbMode",      "standard");

			return HttpHelper.postJson(url, params, headers, true, "POST", context);

		} catch (Throwable e) {
			AndroidUtils.reportException(e, true);
		}
		return null;

	}

	/**
	 * Returns baseUrl unless it is blank, so a cleared field still gives a usable address.
	 */
	private static String resolveBaseUrl() {
		if (!AppUtils.isBlank(baseUrl)) {
			return baseUrl;
		}
		return "https://accounts.example/api/v1";
	}

	/**
	 * Credentials go under "auth_request" instead of "user". The device block has the same keys
	 * and campaign value as sign-up, and only the API key header is sent.
	 */
	public static ApiResponse<String> logIn(final String email, final String password, final Context context) {
		try {
			JSONObject authRequest = new JSONObject();
			authRequest.put("email",		email);
			authRequest.put("password",		password);

			JSONObject device = new JSONObject();
			device.put("udid",		AndroidUtils.getFlightNotificationId(context));
			device.put("system",	"mobile_app");
			device.put("platform",	"android");
			device.put("type",		( AndroidUtils.isLargeScreen(context) ? "tablet" : "phone" ) );
			device.put("locale",	Locale.getDefault().toString() );
			device.put("campaign",	"mobile app sign up - android");

			JSONObject params = new JSONObject();
			params.put("auth_request",	authRequest);
			params.put("device",		device);

			String url = resolveBaseUrl() + "/user/auth";
			JSONObject headers = new JSONObject();
			headers.put("X-API-KEY", "YOUR_API_KEY");

			return HttpHelper.postJson(url, params, headers, true, "POST", context);
		} catch (Throwable e) {
			AndroidUtils.reportException(e, true);
		}
		return null;
	}

	/**
	 * A GET with an empty body. The caller is identified only by headers: the device id as "uuid"
	 * and the token as "user-auth-token".
	 */
	public static ApiResponse<String> fetchGuides(final String userToken, final String deviceId, final Context context) {
		try {
			String url = resolveBaseUrl() + "/user/guides";
			JSONObject headers = new JSONObject();
			headers.put("X-API-KEY", "YOUR_API_KEY");
			headers.put("uuid", deviceId);
			headers.put("user-auth-token", userToken);
			headers.put("User-Agent", "Android");
			return HttpHelper.sendRequest(url, "", headers, "GET", context);
			
		} catch (Throwable e) {
			AndroidUtils.reportException(e, true);
		}
		return null;
	}
	
	/**
	 * The body holds only the email, with no device block.
	 */
	public static ApiResponse<String> requestPasswordReset(final String email, final Context context) {
		try {
			String url = resolveBaseUrl() + "/user/request_user_password_reset";
			JSONObject params = new JSONObject();
			params.put("email",		email);

			JSONObject headers = new JSONObject();
			headers.put("X-API-KEY", "YOUR_API_KEY");

			return HttpHelper.postJson(url, params, headers, true, "POST", context);

		} catch (Throwable e) {
			AndroidUtils.reportException(e, true);
		}
		return null;

	}


}
