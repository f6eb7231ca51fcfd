/*
 * Hosts a full-screen picture viewer fragment (Pictures) in android.R.id.content and answers its
 * questions through the abstract hooks. On first creation, the starting selection and POI id come
 * from preference keys that include the concrete class name and the app name, so each album screen
 * keeps its own values. Default values are 0 and -1. Gesture callbacks are forwarded to the
 * fragment, which is found by its tag. Back removes both keys, so a later opening does not reuse
 * them.
 */
package com.velbevik.view.album;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velbevik.dao.BitmapLoader;
import com.velbevik.dao.PhotoDao;
import com.velbevik.model.Picture;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.journal2.EditNoteDialog;
import com.velbevik.view.fragment.journal2.FullScreenPictureFragment;

import org.mapsforge.geo.GeoCoordinate;

/**
 * Full-screen album activity: the picture viewer runs in a fragment over the whole screen and asks
 * this activity for the pictures. The POI id and the first picture come from the preferences that
 * Navigator.openAlbumFullScreen writes under keys named after the concrete class.
 */
public abstract class BaseAlbumPictureFullScreenActivity extends BaseMtripActivity implements GestureDetector.OnGestureListener, EditNoteDialog.NoteSaveListener {

	protected int selectedIndex;

	/**
	 * Each hook below is called by Pictures through host(), under different names. For example,
	 * getCurrentLocation asks getMapCenter, getPoi asks findItem, and deletePicture asks
	 * isValidItem.
	 */
	protected abstract GeoCoordinate getMapCenter();
	protected abstract BitmapLoader getDataSource();
	protected abstract boolean hasItinerary(String id);
	protected abstract Picture findItinerary(String id);
	protected abstract boolean isNavigationEnabled();
	protected abstract boolean isSharingEnabled();
	protected abstract boolean isEditable();
	protected abstract void onLocationSelected(double lat, double lon, String itinary);
	protected abstract void onItemSelected(int index, int id, Picture item);
	protected abstract void onItinerarySelected(Picture itinerary);
	protected abstract void onLabelBound(String location, TextView label);
	protected abstract void onIntentReceived(Intent intent);
	protected abstract boolean isValidItem(String itemId);
	protected abstract Picture findItem(String itemId);
	protected abstract Cursor loadCursor();

	protected final String getPoiIdKey() {
		// For the same app, two album subclasses get different keys because the class name is part
		// of it.
		return "id_poi_key_of_br_" + getClass().getName() + "_" + AppSettings.getAppNameLower();
	}

	protected final String getSelectedIndexKey() {
		return "current_selection_" + getClass().getName() + "_" + AppSettings.getAppNameLower();
	}

	/** Loads the guide's pictures. */
	protected final BitmapLoader getBitmapLoader() {
		// The method reference is the BitmapLoader, so pictures load through PhotoDao.loadBitmap.
		return PhotoDao::loadBitmap;
	}

	@Override
	protected void initServices(Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		AppSettings.getInstance(getApplicationContext());
		// After recreation, the fragment manager restores the viewer with its arguments, so it is
		// added only on a fresh start.
		if (savedInstanceState == null) {
			final Pictures pictures = new Pictures();
			final Bundle args = new Bundle();
			// 0 selects the first picture when no index was stored.
			args.putInt("current_selection", getPreferences().getInt(getSelectedIndexKey(), 0));
			// -1 is passed on when no POI id was stored.
			args.putInt("id_poi_key_of_br", getPreferences().getInt(getPoiIdKey(), -1));
			pictures.setArguments(args);
			// The tag given here is the one pictures() looks up.
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, pictures, Pictures.class.getName()).commit();
		}
	}

	/** The viewer this screen shows. */
	protected final FullScreenPictureFragment pictures() {
		// Finds the viewer by the tag set in initServices; the gesture and note methods below
		// depend on it.
		return (FullScreenPictureFragment) getSupportFragmentManager().findFragmentByTag(Pictures.class.getName());
	}

	@Override
	public void handleBackPressed() {
		// Both keys are removed together, so the next opening starts from the defaults unless new
		// values are written first.
		getPreferences().removeKeys(getPoiIdKey(), getSelectedIndexKey());
	}

	@Override
	public final void saveComment(String pictureId, String note, long timeMillies) {
		// A note saved from EditNoteDialog goes on to the viewer.
		pictures().saveComment(pictureId, note, timeMillies);
	}

	@Override
	public final boolean onDown(MotionEvent e) {
		// Every gesture callback below passes its event straight to the viewer and returns the
		// viewer's answer.
		return pictures().onDown(e);
	}

	@Override
	public final void onShowPress(MotionEvent e) {
		pictures().onShowPress(e);
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent e) {
		return pictures().onSingleTapUp(e);
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return pictures().onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public final void onLongPress(MotionEvent e) {
		pictures().onLongPress(e);
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return pictures().onFling(e1, e2, velocityX, velocityY);
	}

	/** The viewer; every question about the pictures goes to the host activity. */
	public static final class Pictures extends FullScreenPictureFragment {

		private BaseAlbumPictureFullScreenActivity host() {
			// The fragment only works while attached to a BaseAlbumPictureFullScreenActivity; the
			// cast ties it to that host.
			return (BaseAlbumPictureFullScreenActivity) getActivity();
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			final BaseAlbumPictureFullScreenActivity host = host();
			// Each button's visibility follows the host's answer: map and share separately, and
			// caption edit and delete together under isEditable.
			view.findViewById(com.aruba.guide.R.id.locateOnMapIV).setVisibility(host.isNavigationEnabled() ? View.VISIBLE : View.GONE);
			view.findViewById(com.aruba.guide.R.id.shareIV).setVisibility(host.isSharingEnabled() ? View.VISIBLE : View.GONE);
			// One value is used for both edit controls.
			final int editable = host.isEditable() ? View.VISIBLE : View.GONE;
			view.findViewById(com.aruba.guide.R.id.editCaptionIV).setVisibility(editable);
			view.findViewById(com.aruba.guide.R.id.deleteIV).setVisibility(editable);
		}

		@Override
		protected BitmapLoader getDataSource() {
			return host().getDataSource();
		}

		@Override
		protected void setResultIntent(Intent result) {
			host().onIntentReceived(result);
		}

		@Override
		protected void savePoi(Picture med) {
			host().onItinerarySelected(med);
		}

		@Override
		protected void bindComment(String current, TextView commentView) {
			host().onLabelBound(current, commentView);
		}

		@Override
		protected Cursor getCursor() {
			// The viewer's pictures are whatever cursor the host's loadCursor returns.
			return host().loadCursor();
		}

		@Override
		protected Picture getPoi(String fileName) {
			return host().findItem(fileName);
		}

		@Override
		protected boolean hasPictures(String current) {
			return host().hasItinerary(current);
		}

		@Override
		protected Picture findPoi(String selected) {
			return host().findItinerary(selected);
		}

		@Override
		protected boolean deletePicture(String selected) {
			// The viewer's delete check is answered by isValidItem.
			return host().isValidItem(selected);
		}

		@Override
		protected GeoCoordinate getCurrentLocation() {
			return host().getMapCenter();
		}

		@Override
		protected void onLocationPicked(double lat, double lon, String fileName) {
			host().onLocationSelected(lat, lon, fileName);
		}

		@Override
		protected void refreshPoiAt(int position, Picture med) {
			// Adds the POI id from the fragment's arguments, which is -1 when none was stored, to
			// the host callback.
			host().onItemSelected(position, getArguments().getInt("id_poi_key_of_br"), med);
		}
	}
}
