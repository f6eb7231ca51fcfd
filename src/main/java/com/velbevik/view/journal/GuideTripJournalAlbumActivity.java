/*
 * Fills the base full-screen album's hooks with trip journal data. Every lookup, edit and deletion
 * goes to the trip DAO keyed by a picture's image file name, and the POI comes from a preference.
 * loadCursor builds the shown pictures in two queries: first the POI's entries, then those with an
 * image, fetched by id. Navigation, sharing and editing are all switched on.
 */
package com.velbevik.view.journal;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.velbevik.Navigator;
import com.velbevik.dao.BitmapLoader;
import com.velbevik.model.MapMarker;
import com.velbevik.model.Picture;
import com.velbevik.model.PointOfInterest;
import com.velbevik.task.MapImportTask;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.types.RouteType;
import com.velbevik.view.album.BaseAlbumPictureFullScreenActivity;

import java.util.ArrayList;

/** Full-screen album of the journal pictures taken at one POI; captions, places and deletion can be changed. */
public class GuideTripJournalAlbumActivity extends BaseAlbumPictureFullScreenActivity {

	private int poiId() {
		// The POI id and the selected index are read from preferences under keys the base class
		// provides; -1 means no POI id was stored.
		return getPreferences().getInt(getPoiIdKey(), -1);
	}

	@Override
	protected final org.mapsforge.geo.GeoCoordinate getMapCenter() {
		return PointOfInterest.loadPoi(poiId(), getDatabase());
	}

	@Override
	protected final BitmapLoader getDataSource() {
		return getTripDao();
	}

	@Override
	protected final boolean hasItinerary(String id) {
		return getTripDao().getEntryByImage(id) != null;
	}

	@Override
	protected final Picture findItinerary(String id) {
		return getTripDao().getPictureInfo(id);
	}

	@Override
	protected final boolean isNavigationEnabled() {
		return true;
	}

	@Override
	protected final boolean isSharingEnabled() {
		return true;
	}

	@Override
	protected final boolean isEditable() {
		return true;
	}

	@Override
	protected final void onLocationSelected(double lat, double lon, String itinary) {
		getTripDao().updateEntryLocation(itinary, lat, lon);
	}

	@Override
	protected final void onItemSelected(int index, int id, Picture item) {
		// Opens the route dialog on the picture's local id, in trip journal mode, at the picked
		// index.
		Navigator.showMapRouteDialog(this, item.localId, -1, RouteType.TRIP_JOURNAL, true, index);
	}

	@Override
	protected final void onItinerarySelected(Picture itinerary) {
		// A null selection writes nothing.
		if (itinerary != null) {
			getTripDao().updateEntryTextAndDate(itinerary.imageFileName, itinerary.caption, itinerary.getTimeMillis());
		}
	}

	@Override
	protected final void onLabelBound(String location, TextView label) {
		final MapMarker entry = getTripDao().getEntryByImage(location);
		// The label is hidden when no entry uses this image or the entry has no label text.
		if (entry == null || !entry.hasLabel()) {
			label.setVisibility(View.GONE);
			return;
		}
		label.setVisibility(View.VISIBLE);
		label.setText(entry.label);
	}

	@Override
	protected final void onIntentReceived(Intent intent) {
		new MapImportTask(83, pictures()).execute(intent.getData(), poiId());
	}

	@Override
	protected final boolean isValidItem(String itemId) {
		// Deletes the journal entry of this image and returns the DAO's result.
		return getTripDao().deleteEntryByImage(itemId);
	}

	@Override
	protected final Picture findItem(String itemId) {
		return getTripDao().getPictureInfo(itemId);
	}

	/** The POI's journal entries that hold a picture, oldest first; null when there are none. */
	@Override
	protected final Cursor loadCursor() {
		final int poiId = poiId();
		// The -1 default and any other non-positive id mean no POI, so no cursor is returned.
		if (poiId <= 0) {
			return null;
		}
		selectedIndex = getPreferences().getInt(getSelectedIndexKey(), 0);
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		final Cursor entries = getTripDao().queryEntriesByPoi(poiId);
		try {
			// The null check lets a failed entry query fall through to an empty id list.
			while (entries != null && entries.moveToNext()) {
				if (!AppUtils.isBlank(entries.getString(entries.getColumnIndex("ZJOURNALENTRY_ZIMAGEFILENAME")))) {
					ids.add(entries.getInt(entries.getColumnIndex("_id")));
				}
			}
		} finally {
			// The cursor is closed in finally, so it is released even when reading a row throws.
			AndroidUtils.closeCursor(entries);
		}
		if (ids.isEmpty()) {
			return null;
		}
		final int[] keys = new int[ids.size()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = ids.get(i);
		}
		// Only the ids kept above are queried: entries 4, 7 and 9, with 7 lacking an image, give
		// keys {4, 9}.
		return getTripDao().queryEntriesByIds(keys);
	}

	@Override
	public void handleBackPressed() {
		super.handleBackPressed();
		// finish runs after the base handling, so back ends this activity.
		finish();
	}
}
