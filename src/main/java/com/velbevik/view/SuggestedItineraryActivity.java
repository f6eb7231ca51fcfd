/*
 * Lists the guide's trip templates and lets the user pick one. loadSuggestedItinerariesByTripData
 * runs the query on an AsyncTask and hands the cursor to the TemplateAdapter; it also shows the
 * retry text when nothing came back. Each load cancels the one before it, so only the latest
 * result reaches the list. A tap on a row reads its share id, stores it on a background task, and
 * only then opens the trip. onDestroy cancels pending work and lets the adapter close its cursor.
 */
package com.velbevik.view;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Trip;
import com.velbevik.tools.AndroidUtils;

/**
 * The guide's suggested itineraries (its active trip templates). Picking one stores it as the
 * chosen template (Trip.setTemplateShareId) and opens the trip.
 */
public class SuggestedItineraryActivity extends BaseMtripActivity {
	SwipeRefreshLayout mSwipeRefreshWidget;
	TextView suggestedListDataUnavailable;
	final Handler handler = new Handler();
	/**
	 * Posted through handler to reload later; onDestroy removes it, so a queued reload never runs
	 * after the screen is gone.
	 */
	final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			loadSuggestedItinerariesByTripData();
		}
	};
	private ListView listView;
	/**
	 * The most recent load, kept so that a new load or onDestroy can cancel it.
	 */
	private AsyncTask<Void, Void, Cursor> loadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggested_itinerary_activity);
		mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.suggestedRefreshLayout);
		mSwipeRefreshWidget.setOnRefreshListener(new SuggestedItineraryRefreshListener(this));
		suggestedListDataUnavailable = (TextView) findViewById(R.id.suggestedUnavailableTV);
		// The same text serves as the empty and failure message and as the retry button.
		suggestedListDataUnavailable.setText(R.string.Please_retry);
		suggestedListDataUnavailable.setOnClickListener(new SuggestedItineraryClickListener(this));
		listView = (ListView) findViewById(R.id.suggestedLV);
		// The adapter starts without a cursor, so the list stays empty until the first load
		// delivers one.
		listView.setAdapter(new TemplateAdapter(this));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// CursorAdapter returns its cursor already moved to the tapped row, so the share
				// id column is read from that row.
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				openTemplate(cursor.getInt(cursor.getColumnIndex("ztrip_zidshare")));
			}
		});
		loadSuggestedItinerariesByTripData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a queued reload and cancels a running load. A cancelled AsyncTask calls
		// onCancelled instead of onPostExecute, so no result touches the views. changeCursor(null)
		// then closes the cursor the list holds.
		handler.removeCallbacks(refreshRunnable);
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		((CursorAdapter) listView.getAdapter()).changeCursor(null);
	}

	/**
	 * Hides the retry text; the next load's onPostExecute decides again whether it shows.
	 */
	final void cleanError() {
		suggestedListDataUnavailable.setVisibility(View.GONE);
	}

	final void loadSuggestedItinerariesByTripData() {
		// Cancels an unfinished earlier load, so two results cannot race into the adapter.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		final TripDao dao = TripDao.getInstance(getApplicationContext());
		loadTask = new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				Cursor cursor = Trip.queryTemplates(dao);
				if (cursor != null) {
					// A query cursor runs its query on the first getCount, so calling it here
					// keeps that work on the background thread and off the list's first draw.
					cursor.getCount();
				}
				return cursor;
			}

			@Override
			protected void onPostExecute(Cursor cursor) {
				// No adapter will take this cursor once the activity is finishing, so it is closed
				// here instead.
				if (isFinishing()) {
					AndroidUtils.closeCursor(cursor);
					return;
				}
				mSwipeRefreshWidget.setRefreshing(false);
				((CursorAdapter) listView.getAdapter()).changeCursor(cursor);
				// Shows the retry text when the query gave no cursor or no rows. For example, 0
				// templates gives VISIBLE, and 3 gives GONE.
				suggestedListDataUnavailable.setVisibility(cursor == null || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
			}
		}.execute();
	}

	final void openTemplate(final int shareId) {
		// The template is written on a background thread, and the trip opens in onPostExecute only
		// after the write has finished.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Trip.setTemplateShareId(shareId, TripDao.getInstance(getApplicationContext()));
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (!isFinishing()) {
					Navigator.openTrip(SuggestedItineraryActivity.this);
				}
			}
		}.execute();
	}

	@Override
	public void handleBackPressed() {
		finish();
	}

	/** Rows: the template's name (column 1) and its theme (ZTHEME). */
	static final class TemplateAdapter extends CursorAdapter {
		TemplateAdapter(Context context) {
			// Starts with a null cursor and flags 0, which means no automatic requery and no
			// content observer. Data only changes through changeCursor.
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}

		/**
		 * The name is read by column position 1, so the template query must keep the name as its
		 * second column. The theme is looked up by its column name.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(1));
			((TextView) view.findViewById(android.R.id.text2)).setText(cursor.getString(cursor.getColumnIndex("ZTHEME")));
		}
	}
}
