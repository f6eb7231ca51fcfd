/*
 * Lists the waiting places in a cursor-backed ListView and opens PoiReviewDialog as a child dialog
 * for a tapped row. The list is queried again on a background task at each resume. The adapter
 * field is created in onCreateView and nulled in onDestroyView, and it tells a finishing task
 * whether to display its cursor or close it.
 */
package com.velbevik.view.fragment.trip.userreview;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.ReviewQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.poireview2.PoiReviewDialog;

/**
 * The places of the running voyage still waiting for the user's review; a tap opens the review
 * of that place.
 */
public class ReviewDialog extends BaseDialogFragment {
	private SimpleCursorAdapter adapter;

	public static void show(FragmentManager fm) {
		// Any dialog already shown under this class tag is removed first, so repeated calls leave
		// one dialog.
		removeExistingDialog(fm, ReviewDialog.class.toString());
		ReviewDialog dialog = new ReviewDialog();
		dialog.setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
		dialog.show(fm, ReviewDialog.class.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = inflater.getContext();
		ListView list = new ListView(context);
		adapter = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, null,
				new String[] { "ZA_ZNAME_TRADUCTION" }, new int[] { android.R.id.text1 }, 0);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id is the cursor's _id column, taken here as the POI id for the review.
				PoiReviewDialog.show(getChildFragmentManager(), (int) id);
			}
		});
		return list;
	}

	@Override
	public void onResume() {
		super.onResume();
		final TripDao dao = TripDao.getInstance(getContext().getApplicationContext());
		new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				return ReviewQueries.getUnreviewedPoiNames(dao);
			}

			@Override
			protected void onPostExecute(Cursor cursor) {
				if (adapter == null || isActivityFinishing()) {
					AndroidUtils.closeCursor(cursor);
				} else {
					// The replaced cursor is closed by changeCursor.
					adapter.changeCursor(cursor);
				}
			}
		}.execute();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes the shown cursor before the adapter is dropped.
		adapter.changeCursor(null);
		adapter = null;
	}
}
