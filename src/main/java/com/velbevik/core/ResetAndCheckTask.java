/*
 * Clears the scroll state and starts auto sync in the background. If that succeeds and the
 * activity is still active, it marks the refresh as not needed and chains into
 * CheckUserStatusTask.
 */
package com.velbevik.core;

import android.os.AsyncTask;

import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;

final class ResetAndCheckTask extends AsyncTask {

	final BaseMtripActivity activity;
	final int viewId;

	ResetAndCheckTask(BaseMtripActivity activity, int viewId) {
		this.activity = activity;
		this.viewId = viewId;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		return resetAndCheck();
	}

	@Override
	protected void onPostExecute(final Object obj) {
		Boolean res = (Boolean) obj;
		super.onPostExecute(res);
		if (activity != null) {
			boolean isFinishing = activity.isFinishing();
			// A false result, including one caused by a thrown error, stops the chain before the
			// refresh flag and the status check.
			if (!isFinishing && res) {
				activity.getApplicationContext();
				AppSettings.setRefreshNeeded(false,
						activity.getApplicationContext());
				new CheckUserStatusTask(activity).execute();
			}
		}
	}

	private Boolean resetAndCheck() {
		boolean res = false;
		try {
			res = MapActions.resetScrollState(activity);
			// The result comes from resetScrollState alone; a throw from either call sets it to
			// false.
			SyncLauncher.startAutoSync(activity.getApplicationContext());
		}
		catch (final Exception e) {
			AndroidUtils.reportException(e, false);
			res = false;
		}
		return res;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
