/*
 * Shows one day's journal entries as markers on an OSM map view. showDate stores the day and
 * starts a load, and refreshMap reloads the default tiles and reloads the markers whenever a day
 * is set. Each load task fills a list through the journal DAO off the main thread. Its
 * onPostExecute hands the list to the map view only if the task still applies. Single markers can
 * also be added directly through addMarker.
 */
package com.velbevik.view.fragment.map.display;

import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import com.aruba.guide.R;
import com.velbevik.map.MapView2;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.osm.views.mapview.OsmMapView;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.fragment.map.BaseMapFragment;

import org.mapsforge.android.maps.c.f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The journal on the map: the entries of the shown day as markers.
 */
public final class JournalMapFragment extends BaseMapFragment {

	/**
	 * The day whose entries are shown; while it is null, refreshMap starts no marker load and a
	 * load task returns an empty list.
	 */
	private Date date;

	/** Shows the journal entries of the given day. */
	public void showDate(Date date) {
		this.date = date;
		// Reloads right away, and createLoadTask reads the new day when it builds the task.
		executeLoadTask(null, false, null, false);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.guide_browser_map_activity_map_view;
	}

	@Override
	public MapView2 createMapView(View view) {
		return new OsmMapView(getActivity().getApplicationContext(), getDatabase());
	}

	@Override
	protected void attachMapView() {
		((LinearLayout) getView().findViewById(R.id.mapContentView)).addView((View) mapView);
		((BaseMapView) mapView).setZoomButtons(getView().findViewById(R.id.zoomPlusIB), getView().findViewById(R.id.zoomMinusIB));
	}

	@Override
	protected void refreshMap() {
		super.refreshMap();
		// With no map view there are no tiles to load and nowhere to put markers.
		if (mapView == null) return;
		((BaseMapView) mapView).loadDefaultTiles();
		if (date != null) {
			executeLoadTask(null, false, null, false);
		}
	}

	@Override
	protected String getScreenName() {
		return "Map-Journal";
	}

	@Override
	protected BaseLoadTask createLoadTask(BoundingBox bounds, boolean detailed) {
		// Copied into a final local, so a running task keeps the day it was built for even if
		// showDate changes the field meanwhile.
		final Date day = date;
		return new BaseLoadTask<Object, List<f>>(bounds, false, detailed) {
			@Override
			protected List<f> doInBackground(Object... params) {
				// The DAO fills this list in place, and it is returned even when loading throws
				// part way, so markers added before the exception are still shown.
				List<f> markers = Collections.synchronizedList(new ArrayList<f>());
				try {
					if (day != null && mapView != null) {
						getJournalDao().loadMapMarkers(day.getTime(), markers, (BaseMapView) mapView);
					}
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}
				return markers;
			}

			@Override
			protected void onPostExecute(List<f> markers) {
				// A cancelled task, an invalid fragment state or a vanished map view drops the
				// result instead of drawing on a view that may be gone.
				if (!shouldCancel && !isStateInvalid() && mapView != null) {
					((BaseMapView) mapView).showMarkers(markers);
				}
			}
		};
	}

	/**
	 * The id and showBalloon arguments are not passed on, because BaseMapView.addMarker takes only
	 * the first six values.
	 */
	@Override
	public void addMarker(Location l, String label, int subjectId, int color, String symbol, boolean highlighted, int id, boolean showBalloon) {
		if (mapView != null) {
			((BaseMapView) mapView).addMarker(l, label, subjectId, color, symbol, highlighted);
		}
	}
}
