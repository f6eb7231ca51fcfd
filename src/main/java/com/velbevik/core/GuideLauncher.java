/*
 * Static entry points that open guide lists, favorites and PDFs. Guide, favorite and option
 * openings each go to Navigator.openBrowserList with an action type and an id. openTourGuide finds
 * the id of the subject of type "tour" on a background thread and opens it only when that id is
 * positive. openPdf downloads a PDF into the temp directory unless it is already there, then shows
 * it in an external viewer through a FileProvider URI, falling back to the browser. Handler
 * messages with code 95 bracket that work.
 */
package com.velbevik.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.velbevik.Navigator;
import com.velbevik.api.Downloader;
import com.velbevik.constants.ActionType;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GuideSubject;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMainMtripActivity;

import java.io.File;

public final class GuideLauncher {

	public static void openTourGuide(final Context cntx) {
		new AsyncTask() {

			@Override
			protected Object doInBackground(final Object... params) {
				return fetchTourCount();
			}

			@Override
			protected void onPostExecute(final Object obj) {
				Integer res = (Integer) obj;
				super.onPostExecute(res);
				// Null and non-positive ids open nothing, including the -1 kept when the lookup
				// throws.
				if (res != null && res > 0) {
					openGuide(res, cntx);
				}
			}

			private Integer fetchTourCount() {
				Integer result = -1;
				try {
					result = GuideSubject.findSubjectIdByType(TripDao.getInstance(cntx), "tour");
				}
				catch (final Exception e) {
					AndroidUtils.reportException(e, false);
				}
				return result;
			}
		}.execute();
	}

	public static void openGuide(int guideId, final Context cntx) {
		launchGuide(guideId, cntx, ActionType.GUIDE);
	}

	private static void launchGuide(int guideId, final Context cntx, ActionType type) {
		// The last argument is always -1, and the transfer-agent flag is true for every call made
		// through this helper.
		Navigator.openBrowserList(cntx, true, type, guideId, -1);
	}

	public static void openFavorites(final Context cntx) {
		// Favorites use the fixed list id 900001 with FAVORITE_LIST instead of a real guide id.
		launchGuide(900001, cntx, ActionType.FAVORITE_LIST);
	}

	public static void openGuideOptions(final int voyageId, final Context cntx,
			final boolean transferAgent, final ActionType actionType) {
		Navigator.openBrowserList(cntx, transferAgent, actionType, voyageId, -1);
	}

	public static boolean openPdf(final BaseMainMtripActivity activity, final String url) {
		new AsyncTask<Void, Void, ApiResponse<String>>() {

			@Override
			protected ApiResponse<String> doInBackground(final Void... arg0) {
				return loadPdf();
			}

			private ApiResponse<String> loadPdf() {
				ApiResponse<String> result = null;
				try {
					ApiResponse<String> res = new ApiResponse<String>();
					// The cut keeps its leading slash, e.g. ".../docs/map.pdf" gives "/map.pdf". A
					// URL with no slash makes substring(-1) throw, and the null result then sends
					// the URL to the browser.
					String cut = url.substring(url.lastIndexOf("/"));
					String path = AppPaths.getInstance(activity.getApplicationContext()).getPdfTempDir()
							+ "/" + cut;
					res.body = path;
					File f = new File(path);
					// Any file already at this path is reused as is, so a file name seen before
					// skips the download.
					if (!f.exists()) {
						if (!Downloader
								.saveFileFromUrl(url, path, activity.getApplicationContext())) {
							// -500 marks a failed download and 200 a saved or cached file.
							// onPostExecute reads this code through isSuccessful.
							res.code = -500;
						}
						else {
							res.code = 200;
						}
					}
					else {
						res.code = 200;
					}
					result = res;
				}
				catch (final Exception e) {
					result = null;
				}
				return result;
			}

			@Override
			protected void onPostExecute(final ApiResponse<String> res) {
				super.onPostExecute(res);
				if (activity != null && !activity.isFinishing()) {
					// This pairs with sendHandlerMessage(95) in onPreExecute and is sent before
					// any outcome, so it fires on every path while the activity is alive.
					activity.sendArgMessage(95);
					if (res != null) {
						boolean result = res.isSuccessful();
						if (result && !AppUtils.isBlank(res.body)) {
							try {
								File pdfFile = new File(res.body);
								Intent target = new Intent(Intent.ACTION_VIEW);
								target.setDataAndType(
										AndroidUtils.getFileProviderUri(activity.getApplicationContext(), pdfFile),
										"application/pdf");
								// NO_HISTORY keeps the viewer off the back stack, and the read
								// grant lets the external app open the FileProvider URI.
								target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								activity.startActivity(target);
								return;
							}
							catch (ActivityNotFoundException e) {
								Navigator.openUrlInBrowser(url, activity);
								return;
							}
						}
					}
					// Reached on a null response, an unsuccessful code or a blank body; the remote
					// URL opens in the browser instead.
					Navigator.openUrlInBrowser(url, activity);
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (activity != null && !activity.isFinishing()) {
					activity.sendHandlerMessage(95);
				}
			}
		}.execute();
		// Always returns true at once, because the outcome arrives later on the main thread.
		return true;
	}
}
