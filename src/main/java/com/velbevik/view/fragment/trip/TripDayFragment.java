/*
 * The list view and its cursor adapter are built in onCreateView, and onActivityCreated then loads
 * the day's visits of the main trip on a background task. The adapter is the shared state: a
 * loaded cursor goes into it, and onDestroyView empties and drops it so that a late load closes
 * its cursor instead. A tapped row's cursor supplies the ids and name passed to SwitchPoiDialog.
 */
package com.velbevik.view.fragment.trip;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.velbevik.dao.TripDao;
import com.velbevik.model.Trip;
import com.velbevik.model.TripVisit;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.trip.switchdialog.SwitchPoiDialog;

/**
 * One day of the main trip on the switch screen ("num" is the zero-based page, so day num + 1):
 * its visits, each opening the dialog that moves or removes it.
 */
public class TripDayFragment extends BaseMtripFragment implements AdapterView.OnItemClickListener {
	private SimpleCursorAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(inflater.getContext());
		adapter = new SimpleCursorAdapter(inflater.getContext(), android.R.layout.simple_list_item_2, null,
				new String[] { "ZA_ZNAME", "ZPERIODTYPE_ZNAME" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return list;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Converts the page number to a day number, with a missing argument bundle read as page 0:
		// num 2 gives day 3.
		final int day = (getArguments() == null ? 0 : getArguments().getInt("num")) + 1;
		final TripDao dao = TripDao.getInstance(getActivity().getApplicationContext());
		new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				Cursor cursor = TripVisit.queryDayVisits(day, Trip.loadMainTrip(dao).dbId, dao);
				if (cursor != null) {
					// Counting the rows here makes the query run on the background thread instead
					// of when the list first reads the cursor.
					cursor.getCount();
				}
				return cursor;
			}

			@Override
			protected void onPostExecute(Cursor cursor) {
				if (adapter == null || isActivityFinishing()) {
					AndroidUtils.closeCursor(cursor);
				} else {
					// changeCursor closes the cursor it replaces.
					adapter.changeCursor(cursor);
				}
			}
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem returns the adapter's cursor moved to that row.
		Cursor c = (Cursor) adapter.getItem(position);
		SwitchPoiDialog.open(getFragmentManager(), c.getInt(c.getColumnIndex("ZVISIT_ZPERIODTYPE")),
				c.getInt(c.getColumnIndex("ZSUBJECT_ZIDMTRIP")), c.getInt(c.getColumnIndex("_id")),
				c.getInt(c.getColumnIndex("ZVISIT_Z_PK")), c.getString(c.getColumnIndex("ZA_ZNAME")));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// changeCursor(null) closes the current cursor.
		adapter.changeCursor(null);
		adapter = null;
	}
}
