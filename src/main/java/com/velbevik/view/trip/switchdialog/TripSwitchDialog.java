/*
 * Shows a three-item list for one point of interest and passes the tapped item to a
 * TripListCallback host. The show methods pack the ids into the arguments, and onAction reads back
 * only the poi id and the list position.
 */
package com.velbevik.view.trip.switchdialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.aruba.guide.R;
import com.velbevik.view.ArticleInfo;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * The actions on one place of the trip: visited mark, reviews and route. The host
 * (parent fragment, else activity) is a TripListCallback.
 */
public class TripSwitchDialog extends BaseDialogFragment {

	/** What a trip list or trip map does for the dialog: the visited mark, the reviews, the route. */
	public interface TripListCallback {
		void toggleVisited(int poiId);

		void showReviews(int poiId);

		void showBookingOptions(int poiId);

		/**
		 * The default methods do nothing or return null, so a host needs to implement only the
		 * three abstract actions.
		 */
		default void onItemUpdate(int position, int timestamp, int type) {}

		default void onExtraAction(int poiId, int stringIdOfQuestion, boolean isInPacking) {}

		default void onItemChanged(int position) {}

		default ArticleInfo getArticleInfo() {
			return null;
		}

		default void loadTrip() {}
	}

	/**
	 * Same as the six-argument show, with walkable false.
	 */
	public static void show(FragmentManager fm, int subjectId, int poiId, String flag, int position) {
		show(fm, subjectId, poiId, flag, position, false);
	}

	public static void show(FragmentManager fm, int subjectId, int poiId, String flag, int position, boolean walkable) {
		// The tag given to removeExistingDialog is the same one the new dialog is shown under.
		removeExistingDialog(fm, TripSwitchDialog.class.toString());
		TripSwitchDialog dialog = new TripSwitchDialog();
		Bundle args = new Bundle();
		args.putInt("KY_CURRENT_SUBJECT", subjectId);
		args.putInt("ID_POI_KEY", poiId);
		args.putString("flag", flag);
		args.putInt("position", position);
		args.putBoolean("walkable", walkable);
		dialog.setArguments(args);
		dialog.show(fm, TripSwitchDialog.class.toString());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The item order fixes the index that onAction receives: 0 is visited, 1 is reviews and 2
		// is directions.
		final String[] items = { getString(R.string.p7_visited), getString(R.string.Read_the_reviews),
				getString(R.string.Directions) };
		return new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onAction(which);
			}
		}).create();
	}

	final void onAction(int which) {
		// A parent fragment that implements the callback wins over the activity; when neither
		// implements it, the tap is ignored.
		TripListCallback host = getParentFragment() instanceof TripListCallback ? (TripListCallback) getParentFragment()
				: getActivity() instanceof TripListCallback ? (TripListCallback) getActivity() : null;
		if (host == null) {
			return;
		}
		final int poiId = getArguments().getInt("ID_POI_KEY");
		if (which == 0) {
			host.toggleVisited(poiId);
			// Only the visited toggle reports a changed row, using the position stored in the
			// arguments, for example position 3 after toggling poi 42.
			host.onItemChanged(getArguments().getInt("position"));
		} else if (which == 1) {
			host.showReviews(poiId);
		} else {
			// Any index other than 0 and 1, which here is the directions item, goes to
			// showBookingOptions.
			host.showBookingOptions(poiId);
		}
	}
}
