/*
 * Fetches remote content over HTTP, either synchronously into a string or a file through
 * HttpDownloader, or asynchronously through the shared OkHttp client. The synchronous entry points
 * all go through download, which uses 60-second timeouts unless it is given others. Failures there
 * are reported and turned into a null result rather than thrown.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.net.HttpDownloader;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * <p>
 * This class contains methods for downloading files over HTTP.
 */
public class Downloader {

	public static boolean isUrlReachable(String url) {
		boolean result = false;
		Request request = new Request.Builder()
				.url(url)
				.addHeader("User-Agent", "Android app")
				.addHeader("Connection", "close")
				.build();
		// Derives a client from the shared one with 4-second connect and read timeouts. The
		// try-with-resources closes the response, and any exception leaves the result false.
		try (Response response = HttpDownloader.getClient().newBuilder()
				.readTimeout(4000, TimeUnit.MILLISECONDS)
				.connectTimeout(4000, TimeUnit.MILLISECONDS).build().newCall(request).execute()) {
			result = response.isSuccessful();
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return result;
	}

	public static boolean saveFileFromUrl(String url, String fullName, Context context) {
		Downloader.class.getName();
		new Diagnostics((short) 0);
		try {
			// Passing true and the target path makes the fetch write the body to the file. Success
			// counts only when the result equals "OK" ignoring case, so a null result gives false.
			return "OK".equalsIgnoreCase(downloadWithDefaultTimeouts(url, context, true, fullName));
		} catch (Exception e) {
			// The flag is true when no context is given; otherwise it is whatever
			// isInternetReachable returns.
			AndroidUtils.reportExceptionWithMessage(e, (context == null ||
							AndroidUtils.isInternetReachable(context)),
					" while writeFile for : " + url);
			return false;
		}
	}

	private static String downloadWithDefaultTimeouts(String url, Context context, boolean getContents, String pathToWriteFrom) throws Exception {
		return download(url, context, getContents, pathToWriteFrom, 60000, 60000);
	}

	/**
	 * Downloads the given URL; returns null for a blank URL or when the download fails.
	 */
	public static String download(String urlToRead, Context context, boolean getContents, String pathToWriteFrom, int connectionTimeout, int readTimeout) throws Exception {
		Downloader.class.getName();
		new Diagnostics((short) 0);
		String content = null;
		try {
			// A blank URL returns null before any request is made.
			if (AppUtils.isBlank(urlToRead)) {
				return null;
			}
			content = HttpDownloader.fetch(urlToRead, getContents, pathToWriteFrom, ProgressListener.NONE, connectionTimeout, readTimeout);
		} catch (Exception e) {
			// The exception is reported and swallowed, so content stays null and the caller gets
			// null rather than an exception.
			AndroidUtils.reportExceptionWithMessage(e, AndroidUtils.isInternetReachable(context), " while downloading : " + urlToRead);
		}
		return content;
	}

	public static void downloadAsync(String url, String fullName, Context context, Callback castedCallback) {
		try {
			Request request = new Request.Builder()
					.url(url)
					.build();
			HttpDownloader.getClient().newCall(request).enqueue(new Callback() {
				@Override
				public final void onFailure(Call call, IOException e) {
					AndroidUtils.reportExceptionWithMessage(e, false,
							" while writeFile for : " + url);
					if (castedCallback != null) {
						castedCallback.onFailure(call, e);
					}
				}

				@Override
				public final void onResponse(Call call, Response response) throws IOException {
					// The body is saved to fullName before the caller's callback runs. A null
					// callback is allowed on both the failure path and the response path.
					AppUtils.saveResponseBody(response, fullName);
					if (castedCallback != null) {
						castedCallback.onResponse(call, response);
					}
				}
			});

		} catch (Exception e) {
			AndroidUtils.reportExceptionWithMessage(e, (context == null ||
							AndroidUtils.isInternetReachable(context)),
					" while writeFile for : " + url);
		}
	}

	public static OkHttpClient getHttpClient() {
		return HttpDownloader.getClient();
	}

	public static String downloadText(String url, Context context) throws Exception {
		// Passes false and no path, so only the text is returned and nothing is written to disk.
		// The result is null for a blank URL or a failed download.
		return downloadWithDefaultTimeouts(url, context, false, null);
	}
}
