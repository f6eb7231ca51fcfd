package com.velbevik.view.map;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.CheckBox;

import com.aruba.guide.R;
import com.velbevik.core.CursorQuery;
import com.velbevik.dao.TripDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.Trip;
import com.velbevik.model.TripVisit;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.map.display.BrowseMapFragment;
import com.velbevik.view.loader.AsyncCursorLoader;

/**
 * Map of browse results: the places that the subclass's cursor source gives around the user, for
 * the subject, day and period of the browse list it came from.
 */
public abstract class BaseGuideBrowserMapActivity extends BaseMapViewActivity<BrowseMapFragment>
		implements BaseMapFragment.MapEventListener, LoaderManager.LoaderCallbacks<Cursor> {

	/** One place of the map with its add-to-trip check box. */
	public static final class MapItemHolder {
		public int poiId;
		public int extra;
		public boolean checked;
		public CheckBox checkBox;
	}

	/** The browse subject (category id) and the main trip's id. */
	protected static final class BrowseSettings {
		public int subject = -1;
		public int tripId = -1;
	}

	protected int selectedIndex = -1;
	protected Location location;
	protected String searchQuery;
	protected int dayIndex = -1;
	protected int periodIndex = -1;
	protected final BrowseSettings settings = new BrowseSettings();
	protected int pendingPoiId = -1;
	protected CheckBox pendingCheckBox;

	@Override
	protected void initServices(Bundle savedInstanceState) {
		if (!initCategoryAndCheck()) {
			finish();
			return;
		}
		super.initServices(savedInstanceState);
		getSupportLoaderManager().initLoader(0, null, this);
	}

	/** Reads the browse state the list screen stored; false when no trip can be loaded. */
	protected boolean initCategoryAndCheck() {
		selectedIndex = preferences.getInt(getAddress(), -1);
		settings.subject = selectedIndex;
		searchQuery = preferences.getStringOr(getMessageKey(), "");
		location = LocationProvider.getInstance().getLastLocation();
		try {
			Trip trip = Trip.loadMainTrip(TripDao.getInstance(getApplicationContext()));
			if (trip != null) {
				settings.tripId = trip.dbId;
				dayIndex = trip.currentDay;
				periodIndex = trip.currentPeriod;
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
			return false;
		}
		return true;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.map_view_activity;
	}

	@Override
	protected void initViews() {
	}

	@Override
	protected BrowseMapFragment createMapFragment() {
		return showMapFragment(new BrowseMapFragment());
	}

	public abstract CursorQuery createGeoSource();

	abstract void openListView();

	protected abstract void onMarkerClicked(int index, int poiId);

	public abstract void onItemToggled(MapItemHolder holder);

	protected abstract void showSearchDialog(int poiId, int index, String message);

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new AsyncCursorLoader(this) {
			@Override
			public Cursor loadInBackground() {
				try {
					return createGeoSource().query(null, -1, null, null, null, TripDao.getInstance(getApplicationContext()), selectedIndex,
							searchQuery, -1, null, settings.subject, null, null, 0, false);
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
					return null;
				}
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (mapFragment != null) {
			mapFragment.onCursorLoaded(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onLocationUpdate(int fbMode, int requestCode, Location lastLocation) {
		super.onLocationUpdate(fbMode, requestCode, lastLocation);
		if (lastLocation != null) {
			location = lastLocation;
		}
	}

	/** The places are reloaded; a toggled place shows its new state. */
	protected final void refreshPoi(int poiId) {
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public boolean onItemSelected(int poiId) {
		onMarkerClicked(selectedIndex, poiId);
		return true;
	}

	@Override
	public void onMapDataLoaded() {
	}

	/** The map fragment is gone with the screen; the places loader is dropped in onDestroy. */
	@Override
	public void onMapClosed() {
	}

	@Override
	public boolean onAnnotationSelected(int uniqueId) {
		onMarkerClicked(selectedIndex, uniqueId);
		return true;
	}

	/** "Add it anyway" on the closed-place question adds the pending place to the day and period. */
	@Override
	public void handleEvent(int msgId, String data, Object state) {
		if (msgId == R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__ && pendingPoiId > 0) {
			if (TripVisit.addToItinerary(pendingPoiId, dayIndex, periodIndex, settings.tripId, this, TripDao.getInstance(getApplicationContext()))
					&& pendingCheckBox != null) {
				pendingCheckBox.setChecked(true);
			}
			refreshPoi(pendingPoiId);
			pendingPoiId = -1;
			pendingCheckBox = null;
			return;
		}
		super.handleEvent(msgId, data, state);
	}

	@Override
	public void handleBackPressed() {
		openListView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getSupportLoaderManager().destroyLoader(0);
		pendingCheckBox = null;
	}
}
