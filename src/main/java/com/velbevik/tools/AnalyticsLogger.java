/*
 * Reports app telemetry through Crashlytics: Answers receives download, login, password-reset,
 * content-view, user-action, currency, provider-install and purchase events, and Crashlytics
 * receives non-fatal exceptions. Each static method builds a fresh event and hands it straight to
 * the shared instance. The class keeps no state, so calls can come in any order. Transport and
 * activity views go through one private helper that fixes the content type to "view".
 */
package com.velbevik.tools;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.PurchaseEvent;

/**
 * Handles user-related logger events.
 *
 */
public final class AnalyticsLogger {

	/**
	 * Logs a download event for the specified object type.
	 * 
	 * @param objType
	 * @param success
	 * @param cancel
	 */
	public static void logDownloadEvent(final String objType, final boolean success, final boolean cancel, final Context context) {
		// Read once so that the online attribute and the exception check below see the same
		// connectivity value.
		final boolean connectionAvailable= AndroidUtils.isNetworkConnected(context);
		
		Answers.getInstance().logCustom(new CustomEvent("Download process")
								   .putCustomAttribute("Media type", objType)
								   .putCustomAttribute("success", success ? "true" : "false")
								   .putCustomAttribute("canceled", !cancel ? "true" : "false")
								   .putCustomAttribute("online", !connectionAvailable ? "false" : "true"));
		
		// A non-fatal exception is recorded only when success is false, cancel is true and the
		// network check passed; for example, a failed download with cancel=true while offline
		// sends just the Answers event.
		if (!success && cancel && connectionAvailable) {
			final String reportedMsg= "Error Downloading-" + objType + "-" + (String) null;
			final Throwable error= new Throwable(reportedMsg);
			Crashlytics.logException(error);
		}
	}

	/**
	 * 
	 * @param message
	 */
	public static void logReport(final String message) {
		// The message becomes a new Throwable prefixed with "Report: ", so it is recorded as a
		// non-fatal exception.
		Crashlytics.logException(new Throwable("Report: " + message));
	}
	
	/**
	 * 
	 * @param method
	 * @param success
	 * @param responseCode
	 */
	public static void logLogin(final String method, final boolean success, final int responseCode) {
		final Answers answers= Answers.getInstance();
		// Each login goes out twice: first as the standard login event with method and success,
		// then as a custom event that carries the response code.
		answers.logLogin(new LoginEvent()
						.putMethod(method)
						.putSuccess(success));

		answers.logCustom(new CustomEvent("login")
				.putCustomAttribute("method", method)
				.putCustomAttribute("response_code", responseCode));
	}

	/**
	 * 
	 * @param responseCode
	 */
	public static void logPasswordReset(int responseCode) {
		Answers.getInstance().logCustom(new CustomEvent("Reset password")
								   .putCustomAttribute("response_code", responseCode));
	}

	/**
	 * 
	 * @param name
	 */
	public static void logTransportView(String name) {
		logContentView2("Transport", "view", name);
	}

	/**
	 * 
	 * @param contentName
	 * @param contentType
	 * @param contentId
	 */
	private static void logContentView2(String contentName, String contentType, String contentId) {
		// The caller's name goes into the content id, while the content name holds the category.
		Answers.getInstance().logContentView(
											new ContentViewEvent()
												.putContentName(contentName)
												.putContentType(contentType)
												.putContentId(contentId
										)
								 );
	}

	/**
	 * 
	 * @param action
	 */
	public static void logUserAction(String action) {
		Answers.getInstance().logCustom(new CustomEvent("User action")
								   .putCustomAttribute("action", action));
	}

	/**
	 * 
	 * @param name
	 */
	public static void logActivityView(String name) {
		logContentView2("Activity", "view", name);
	}

	/**
	 * 
	 * @param currency
	 */
	public static void logCurrency(String currency) {
		Answers.getInstance().logCustom(
							   new CustomEvent("current")
							   .putCustomAttribute("currency", currency)
					);
	}

	/**
	 * 
	 * @param response
	 */
	public static void logProviderInstall(int response) {
		Answers.getInstance().logCustom(new CustomEvent("provider_install")
				   .putCustomAttribute("response", response));
	}

	/**
	 * 
	 * @param error
	 */
	public static void logException(final Throwable error) {
		// Null is ignored, so callers may pass an optional error directly.
		if (error == null) return;
		
		Crashlytics.logException(error);
	}

	/**
	 * 
	 * @param itemId
	 * @param success
	 */
	public static void logPurchase2(String itemId, boolean success) {
		Answers.getInstance().logPurchase(
				new PurchaseEvent().putItemId(itemId)
								   .putSuccess(success));
	}

}
