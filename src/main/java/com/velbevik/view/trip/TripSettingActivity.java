/*
 * Loads the main trip and fills the name field and the date fragment from it. On save, a
 * background task writes the new name and dates, then the trip screen opens. The trip loaded in
 * onCreate is the one object that save edits and stores.
 */
package com.velbevik.view.trip;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Trip;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.calendar.TowDateFragment;

/**
 * The main trip's name and dates. Saving drops the visits past the new last day and opens the trip.
 */
public class TripSettingActivity extends BaseMtripActivity {
	private EditText nameField;
	private TowDateFragment dateFragment;
	private Trip trip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_setting_activity);
		nameField = (EditText) findViewById(R.id.tripSettingNameET);
		dateFragment = (TowDateFragment) getSupportFragmentManager().findFragmentById(R.id.tripSettingDateFragment);
		trip = Trip.loadMainTrip(TripDao.getInstance(getApplicationContext()));
		nameField.setText(trip.name);
		dateFragment.updateDates(trip.getStartMillis(), trip.getEndMillis(), true, getApplicationContext());
		findViewById(R.id.tripSettingSaveBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	final void save() {
		// Trimmed so a name made only of spaces counts as blank and keeps the old name.
		final String name = nameField.getText().toString().trim();
		// The dates are set on the UI thread, before the task, from the fragment's UTC millis
		// converted by utcToLocal.
		trip.setStartDate(AppUtils.utcToLocal(dateFragment.getArrivalMillis()));
		trip.setEndDate(AppUtils.utcToLocal(dateFragment.getDepartureMillis()));
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				TripDao dao = TripDao.getInstance(getApplicationContext());
				if (!AppUtils.isBlank(name)) {
					trip.name = name;
					Trip.updateName(dao, name, trip.dbId, trip.shareId);
				}
				Trip.saveAndCache(trip, true, dao);
				// Called only after saveAndCache has stored the new dates.
				Trip.refreshItinerary(trip.dbId, dao);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The trip screen is not opened if the activity closed while the task ran.
				if (!isFinishing()) {
					Navigator.openTrip(TripSettingActivity.this);
				}
			}
		}.execute();
	}

	@Override
	public void handleBackPressed() {
		// Back also leads to the trip screen, without saving.
		Navigator.openTrip(this);
	}
}
