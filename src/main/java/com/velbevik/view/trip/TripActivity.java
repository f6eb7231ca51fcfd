/*
 * Trip screen whose layout is trip_activity. Back and close both decide the next screen from the
 * main trip off the main thread. A successful return from request 645 or 923 starts a route to the
 * stored end point of interest.
 */
package com.velbevik.view.trip;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Trip;
import com.velbevik.types.RouteType;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.accommodation.ParentCallbacks;

public class TripActivity extends BaseMtripActivity implements ParentCallbacks {


	@Override
	public final void handleBackPressed() {

		// The background step returns 7 when the main trip has visits and 8 otherwise, including
		// on any exception. onPostExecute opens the guide activity for 7 and the my-trip screen
		// for 8.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					getApplicationContext();
					TripActivity.this.preferences.getIntValue("SELECTED_TAB_INDEX");
					Trip trip = Trip.loadMainTrip(TripDao
							.getInstance(getApplicationContext()));
					if (trip.hasVisits()) {
						return 7;
					}
					return 8;
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
					return 8;
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				switch (result) {
				case 1:
					Navigator.openMap(TripActivity.this);
					break;

				case 2:
					finish();
					break;

				case 3:
					Navigator.openTravelLogin(TripActivity.this, 44);
					break;
				case 4:
					Navigator.openVoyage(TripActivity.this);
					break;

				case 5:
					Navigator.showGoogleApiMissingToast(TripActivity.this);
					break;
				case 6:
					Navigator.openMoreSearchPoi(TripActivity.this);
					break;

				case 7:
					Navigator.startGuideActivity(TripActivity.this);
					break;

				case 8:
					Navigator.openMyTrip(TripActivity.this,
							TripDao.getInstance(getApplicationContext()));
					break;

				default:
					break;
				}
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 645
					|| requestCode == 923) {
				if (data != null) {
					int pid = AppPreferences
							.getEndPoiId(getApplicationContext());
					// Missing coordinates default to -500, and the route starts from that point
					// toward the end POI id read from preferences.
					double lat = data.getDoubleExtra("start_lat", -500d);
					double lon = data.getDoubleExtra("start_lon", -500d);
					org.mapsforge.geo.GeoCoordinate point = new org.mapsforge.geo.GeoCoordinate(lat, lon);
					Navigator.openRouteTo(pid, point, RouteType.ROUTAGE,
							this);
				}
			}
		}
		// The base class receives every result, including those handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onDataLoaded() {
	}

	@Override
	public final void onCloseRequested() {
		// Closing follows the same path as back.
		handleBackPressed();
	}

	@Override
	protected final void initServices(final Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		try {
			setContentView(R.layout.trip_activity);
		} catch (Exception e) {
			// If the layout fails to inflate, the error is reported and the guide activity is
			// opened.
			AndroidUtils.reportException(e, false);
			Navigator.startGuideActivity(this);
		}
	}

	public final void onPageSelected(int position) {
		
	}

}
