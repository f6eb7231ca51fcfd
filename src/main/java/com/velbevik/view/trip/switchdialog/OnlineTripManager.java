/*
 * Shows a progress dialog while the itinerary is uploaded through UserDataSync on an AsyncTask,
 * then shows a toast with the result and closes itself. The upload starts in onActivityCreated,
 * once the dialog exists, and onDestroy cancels it.
 */
package com.velbevik.view.trip.switchdialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.aruba.guide.R;
import com.velbevik.api.UserDataSync;
import com.velbevik.dao.TripDao;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Sends the user's itinerary to the server (UserDataSync) while a progress dialog shows, then says
 * whether it was saved.
 */
public class OnlineTripManager extends BaseDialogFragment {
	/**
	 * Kept so that onDestroy can cancel the upload started in onActivityCreated.
	 */
	private AsyncTask<Void, Void, Integer> task;

	public static void show(FragmentManager fm) {
		removeExistingDialog(fm, OnlineTripManager.class.toString());
		new OnlineTripManager().show(fm, OnlineTripManager.class.toString());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.p7_saving_trip));
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The application context outlives the activity, so the toast in onPostExecute still has a
		// context after the screen is gone.
		final android.content.Context context = getActivity().getApplicationContext();
		task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return new UserDataSync(TripDao.getInstance(context)).uploadItinerary(context);
			}

			@Override
			protected void onPostExecute(Integer result) {
				// A result of exactly 1 shows the saved message; any other value shows the retry
				// message.
				Toast.makeText(context, result == 1 ? R.string.p7_online_trip : R.string.Please_retry, Toast.LENGTH_LONG).show();
				// The dismiss is skipped when the activity is finishing, and it allows state loss
				// because the upload may end after the state was saved.
				if (!isActivityFinishing()) {
					dismissAllowingStateLoss();
				}
			}
		}.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (task != null) {
			// cancel(false) does not interrupt a running upload, but AsyncTask then skips
			// onPostExecute, so no toast or dismiss follows.
			task.cancel(false);
		}
	}
}
