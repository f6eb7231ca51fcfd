/*
 * Builds a tour's download status in the background. On the main thread it then decides whether to
 * go on into ResetAndCheckTask and whether to start an offline download. downloadId is fixed at -1
 * and the target view at R.id.mapRL, which is what gets handed to the reset task.
 */
package com.velbevik.core;

import android.os.AsyncTask;

import com.aruba.guide.R;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.BaseMtripActivity;

final class TourLoadTask extends AsyncTask {

	final BaseMtripActivity activity;
	final String tourCode;
	final int downloadId;
	final int mapViewId;
	final int targetViewId;
	
	TourLoadTask(BaseMtripActivity activity, String tourCode, int mapViewId) {
		this.activity = activity;
		this.tourCode = tourCode;
		this.downloadId = -1;
		this.mapViewId = mapViewId;
		this.targetViewId = R.id.mapRL;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		return fetchTour();
	}

	@Override
	protected void onPostExecute(final Object obj) {
		DownloadItem dw = (DownloadItem) obj;
		super.onPostExecute(dw);
		try {
			if (activity != null) {
				boolean isFinishing = activity.isFinishing();
				if (!isFinishing) {
					// The two checks are independent. For example, downloaded=false and
					// pending=false runs both steps, downloaded=false and pending=true only starts
					// the download, and downloaded=true only resets.
					if (dw != null && (dw.isDownloaded() || !dw.isPending())) {
						new ResetAndCheckTask(activity, targetViewId).execute();
					}
					if (dw != null && !dw.isDownloaded()) {
						OfflineDataManager.startDownload(activity, dw.sku,
								false, downloadId,
								false);
					}
				}
			}
		}
		catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}

	/**
	 * Returns null on failure, which makes onPostExecute do nothing.
	 */
	private DownloadItem fetchTour() {
		DownloadItem dw = null;
		try {
			dw = OfflineDataManager.buildDownloadStatus(
					activity.getApplicationContext(),
					tourCode,
					false, downloadId, false,
					false, true);
		}
		catch (final Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return dw;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
