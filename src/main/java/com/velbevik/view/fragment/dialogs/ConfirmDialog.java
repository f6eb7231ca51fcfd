/*
 * Confirms with the user, then uploads the itinerary on an AsyncTask and, on success, calls
 * showTripDatePicker on a ConfirmListener. findListener runs at click time: it prefers the parent
 * fragment, then searches the fragments of the same manager and their direct children. An upload
 * result of 1 continues; any other value shows a retry toast.
 */
package com.velbevik.view.fragment.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.aruba.guide.R;
import com.velbevik.api.UserDataSync;
import com.velbevik.dao.TripDao;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Asks before the trip goes online; once confirmed, the itinerary is sent (UserDataSync) and the
 * listening fragment of the screen goes on to the trip's share link.
 */
public class ConfirmDialog extends BaseDialogFragment {

	public interface ConfirmListener {
		void showTripDatePicker();
	}

	public static void showConfirm(FragmentManager fm) {
		removeExistingDialog(fm, ConfirmDialog.class.toString());
		new ConfirmDialog().show(fm, ConfirmDialog.class.toString());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle).setMessage(R.string.p7_share_trip_online)
				.setNegativeButton(R.string.Cancel, null)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						upload(findListener());
					}
				}).create();
	}

	final ConfirmListener findListener() {
		if (getParentFragment() instanceof ConfirmListener) {
			return (ConfirmListener) getParentFragment();
		}
		// The search goes one level deep: grandchildren are not visited, and the first match in
		// manager order wins.
		for (Fragment fragment : getFragmentManager().getFragments()) {
			if (fragment instanceof ConfirmListener) {
				return (ConfirmListener) fragment;
			}
			for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
				if (child instanceof ConfirmListener) {
					return (ConfirmListener) child;
				}
			}
		}
		return null;
	}

	final void upload(final ConfirmListener listener) {
		// The application context is taken up front so the task does not depend on the activity,
		// which may be gone when it finishes.
		final Context context = getActivity().getApplicationContext();
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return new UserDataSync(TripDao.getInstance(context)).uploadItinerary(context);
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Only 1 means success; every other code asks the user to retry.
				if (result != 1) {
					Toast.makeText(context, R.string.Please_retry, Toast.LENGTH_LONG).show();
				} else if (listener instanceof Fragment && ((Fragment) listener).isAdded()) {
					listener.showTripDatePicker();
				}
			}
		}.execute();
	}
}
