/*
 * Album screen for the pictures attached to one point of interest, whose id is read from
 * preferences under getPoiIdKey(). The base class drives the display. The overrides here supply
 * the picture cursor, the map centre and picture lookup by file name, and switch off navigation,
 * sharing and editing; the selection callbacks do nothing.
 */
package com.velbevik.view.trip;

import android.content.Intent;
import android.database.Cursor;
import android.view.GestureDetector;
import android.widget.TextView;

import com.velbevik.dao.BitmapLoader;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Picture;
import com.velbevik.model.PointOfInterest;
import com.velbevik.view.album.BaseAlbumPictureFullScreenActivity;
import com.velbevik.view.fragment.journal2.EditNoteDialog;

public class GuideTripActivityAlbumActivity extends BaseAlbumPictureFullScreenActivity implements
		GestureDetector.OnGestureListener, EditNoteDialog.NoteSaveListener {

	@Override
	protected final org.mapsforge.geo.GeoCoordinate getMapCenter() {
		// -1 is the fallback when no id is stored, and loadPoi receives it as is.
		int id = getPreferences().getInt(getPoiIdKey(), -1);
		final TripDao tripDao = TripDao.getInstance(getApplicationContext());
		return PointOfInterest.loadPoi(id,tripDao);
	}

	@Override
	protected final BitmapLoader getDataSource() {
		return getBitmapLoader();
	}

	@Override
	protected final boolean hasItinerary(final String id) {
		// An id counts as an itinerary when a Picture with that file name is found.
		return findItinerary(id) != null;
	}

	@Override
	protected final Picture findItinerary(final String id) {
		return Picture.findByFileName(TripDao.getInstance(getApplicationContext()), id);
	}
	
	@Override
	protected final boolean isNavigationEnabled() {
		return false;
	}
	
	@Override
	protected final boolean isSharingEnabled() {
		return false;
	}

	@Override
	protected final boolean isEditable() {
		return false;
	}

	@Override
	protected final void onLocationSelected(double lat, double lon, String itinary) {

	}

	@Override
	protected final void onItemSelected(int index, int id, Picture item) {

	}

	@Override
	protected final void onItinerarySelected(Picture itinerary) {
	}

	@Override
	protected final void onLabelBound(final String location, final TextView label) {

	}

	@Override
	protected final void onIntentReceived(Intent intent) {

	}

	@Override
	protected final boolean isValidItem(String itemId) {
		return false;
	}


	@Override
	protected final Picture findItem(String itemId) {
		return null;
	}


	@Override
	protected final Cursor loadCursor() {
		Cursor cursor = null;
		// Both the -1 default and a stored 0 fail the check below, so the method returns null and
		// no pictures are queried.
		int poiId = getPreferences().getInt(getPoiIdKey(), -1);
		if (poiId > 0) {
			// The saved selection is restored only when a cursor is built, and 0 is used when none
			// was stored.
			selectedIndex = getPreferences().getInt(getSelectedIndexKey(), 0);
			final TripDao d = TripDao.getInstance(getApplicationContext());
			cursor = Picture.queryByPoi(poiId, d);
		}
		return cursor;
	}
	
	@Override
	public final void handleBackPressed() {
		super.handleBackPressed();
		// Closes the screen after the base back handling.
		finish();
	}
}
