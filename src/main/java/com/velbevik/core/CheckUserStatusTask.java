/*
 * Runs a background status check for an activity, with a waiting dialog (id 95) shown from
 * onPreExecute until onPostExecute. The background step clears the scroll state and starts auto
 * sync through MapActions.resetScrollState, then reads a two-flag array from VoyageQueries. The
 * flags pick the next screen, unless the activity is finishing.
 */
package com.velbevik.core;

import android.os.AsyncTask;

import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;

final class CheckUserStatusTask extends AsyncTask {

	final BaseMtripActivity activity;

	CheckUserStatusTask(BaseMtripActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		return checkUserStatus();
	}

	@Override
	protected void onPostExecute(final Object obj) {
		Boolean[] result = (Boolean[]) obj;
		super.onPostExecute(result);
		boolean isFinishing = activity.isFinishing();
		if (!isFinishing) {
			WaitingDialog.dismiss(activity.getSupportFragmentManager());
			// Index 0 wins: when it is true the ads open whatever index 1 holds. Otherwise false
			// at index 1 opens the guide activity and true opens the trip.
			if (result[0]) {
				Navigator.openAds(activity);
			} else if (!result[1]) {
				Navigator.startGuideActivity(activity);
			} else {
				Navigator.openTrip(activity);
			}
		}
	}

	private Boolean[] checkUserStatus() {
		// This default is kept when the reset fails or the query throws, and it routes to the
		// guide activity.
		Boolean[] res = {false, false};
		try {
			if(MapActions.resetScrollState(activity)) {
				TripDao tripDao = TripDao.getInstance(activity.getApplicationContext());
				res = VoyageQueries.getMainFeatureFlags(tripDao);
			}
		}
		catch (final Exception e) {
			AndroidUtils.reportException(e, false);
		}

		return res;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		WaitingDialog.showWithId(activity.getSupportFragmentManager(), 95);
	}
}
