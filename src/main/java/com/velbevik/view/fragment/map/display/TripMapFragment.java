/*
 * Hosts the trip guide's OpenStreetMap view and routes its events. Settings read in loadSettings
 * decide whether refreshMap draws a street path on top of the default tiles and accommodation. A
 * cursor given to onCursorLoaded becomes the load task's only parameter and is passed to
 * loadCursorItems along with the main trip's current day and share id. Marker taps and map
 * readiness go to the activity if it implements MapEventListener, otherwise to such a parent
 * fragment.
 */
package com.velbevik.view.fragment.map.display;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import com.aruba.guide.R;
import com.velbevik.types.RouteType;
import com.velbevik.map.MapView2;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.StreetQueries;
import com.velbevik.model.Trip;
import com.velbevik.osm.airport.AirportGate;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.osm.views.mapview.OsmMapView;
import com.velbevik.osm.views.overlay.MapOverlay;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.fragment.map.BaseMapFragment;

/**
 * Fragment showing the trip guide map (Open Street Map)
 */
public final class TripMapFragment extends BaseMapFragment
		implements
			BaseMapView.BalloonEventListener{

	/**
	 * Both are read in loadSettings; mapMode defaults to EXPLORATION, and a streetViewId of -1
	 * skips the street path.
	 */
	private RouteType mapMode;
	private int streetViewId;

	// -------------------------------------------------------------------------------------------
	
	@Override
	public void onMarkerTap(org.mapsforge.android.maps.c.f item, AirportGate balloonItem, MapOverlay caller) {
		if (mapView == null) {
			return;
		}
		// A tapped item is added as a marker labeled with its gate index, and its balloonIndex
		// goes to the listener, with the activity taking priority over the parent fragment. A null
		// item or no listener means nothing is notified.
		if (balloonItem != null){
			((OsmMapView) mapView).addMarker(balloonItem,
					String.valueOf(balloonItem.gateIndex),
					balloonItem.category,
					balloonItem.priority,
					balloonItem.subtitle,
					false);
			
			if (getActivity() instanceof MapEventListener){
				((MapEventListener)getActivity()).onItemSelected(balloonItem.balloonIndex);
			} else if (getParentFragment() instanceof MapEventListener){
				((MapEventListener)getParentFragment()).onItemSelected(balloonItem.balloonIndex);
			}
		}
	}
	
	@Override
	public void onBalloonTap(AirportGate balloonItem) {
	}

	@Override
	public void onMarkerLongPress(AirportGate balloonItem) {
		// A long press clears the current selection and repaints the map.
		if (mapView == null) {
			return;
		}
		((OsmMapView) mapView).clearSelectionAndRepaint();
	}
	
	@Override
	public void onOrientationChanged(float rotationInDegrees){
		// Rotation is rounded to whole degrees before being set as the north orientation;
		// onHeadingChanged does the same with the heading.
		if (mapView == null) {
			return;
		}
		((OsmMapView)mapView).setNorthOrientation(Math
				.round(rotationInDegrees));
	}
	
	@Override
	public boolean isLocationUnavailable() {
		// Location counts as unavailable when there is no map view or it has no last location yet.
		return mapView == null || ((OsmMapView)mapView).getLastLocation() == null;
	}
	
	@Override
	public void onHeadingChanged(float degreesFromNorth) {
		if (mapView == null) {
			return;
		}
		((OsmMapView)mapView).setNorthOrientation(Math
				.round(degreesFromNorth));
	}
	
	@Override
	protected void initViews(View parent) {
		// The zoom buttons start hidden; attachMapView still hands both buttons to the map view.
		parent.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
		parent.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
	}
		
	// -------------------------------------------------------------------------------------------
	// Override
	// -------------------------------------------------------------------------------------------

	@Override
	protected boolean loadSettings() {
		Context context = getActivity().getApplicationContext();
		
		// The stored mode id maps back to a RouteType; EXPLORATION's id is used when none is
		// stored.
		mapMode = RouteType.fromId(AppPreferences.getMapMode2(context,
				RouteType.EXPLORATION.id));
		streetViewId = AppPreferences.getStreetUserEntry(context);
		return true;
	}
	
	@Override
	protected void refreshMap() {
		super.refreshMap();

		if (mapView == null) {
			return;
		}

		// Any exception while loading layers is reported, leaving whatever layers were already
		// set.
		try {
			((OsmMapView) mapView).loadDefaultTiles();
			((OsmMapView) mapView).setAccomodation(PointOfInterest.loadDefault(getDatabase()));

			
			// Only STREETS mode adds a layer, and only when a street entry is stored.
			switch (mapMode){
				
			case STREETS:
				if (streetViewId != -1) {
					((OsmMapView)mapView).setStreeViewPath(StreetQueries.loadStreetNodes(streetViewId, getDatabase()));
				}
				break;
				
			default:
				break;
			}
			
		} catch (Exception ex) {
			AndroidUtils.reportException(ex, false);
		}
	}

	@Override
	protected void attachMapView() {
		if (mapView == null) {
			return;
		}
		
		// Requires a LinearLayout with id mapContentView in the layout; the map view is added to
		// it and then gets this fragment as its balloon handler.
		LinearLayout mapContainer = (LinearLayout) getView().findViewById(R.id.mapContentView);
		mapContainer.addView((View) mapView);
		((OsmMapView) mapView).setBaloonEvenHandler(this);
		((OsmMapView)mapView).setZoomButtons(getView().findViewById(R.id.zoomPlusIB),
				getView().findViewById(R.id.zoomMinusIB));
	}

	@Override
	protected void restoreCameraPosition() {
		// Stores the map view's position through UiHelper.saveMapPosition, keyed by this class and
		// the current settings.
		UiHelper.saveMapPosition((BaseMapView) mapView, getClass(), settings, getActivity().getApplicationContext());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.trip_activity_map_view;
	}

	@Override
	protected String getScreenName() {
		return "Map-Trip";
	}


	@Override
	public MapView2 createMapView(View parent) {
		return new OsmMapView(getActivity()
				.getApplicationContext(), getDatabase());
	}

	@Override
	protected void initColors() {
		// nothing
	}

	@Override
	public void addMarker(Location l, String markerLabel,
			int markerLevelId, int markerColor, String markerSubtitle,
			boolean highlighted, int destinationId, boolean canShowBalloon) {
		
		if (mapView == null) {
			return;
		}
		
		((OsmMapView) mapView).addMarker(l, markerLabel,
				markerLevelId,
				markerColor,
				markerSubtitle,
				highlighted);
	}
	
	@Override
	public void onCursorLoaded(final Cursor c) {
		if (mapView == null) {
			return;
		}
		
		// The cursor travels as params[0]; the map's current tile definition serves as query
		// bounds, and the map is not centered.
		Object[] loaderParams = new Object[1];
		loaderParams[0] = c;
		
		executeLoadTask(((OsmMapView)mapView).getMapTileDef(), false, loaderParams, true);
	}

	@Override
	protected void onMapReady() {
		// Readiness only notifies the listener; no data is loaded here.
		if (getActivity() instanceof MapEventListener){
			((MapEventListener)getActivity()).onMapDataLoaded();
		}
		else if (getParentFragment() instanceof MapEventListener){
			((MapEventListener)getParentFragment()).onMapDataLoaded();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapMode = null;
	}

	@Override
	protected BaseLoadTask createLoadTask(BoundingBox queryBounds,
			boolean centerMap) {
		
		return new BaseLoadTask(queryBounds,false,centerMap){
			@Override
			protected Object doInBackground(Object... params) {
				try {
					// Loads the cursor's items with the main trip's current day and share id; any
					// failure is reported and the task returns null.
					Trip t = Trip.fetchMainTrip(getDatabase());
					((OsmMapView)mapView).loadCursorItems((Cursor) params[0], t.currentDay, getDatabase(), true, t.shareId);
				} catch (Exception ex) {
					AndroidUtils.reportException(ex, false);
				} finally {
					AndroidUtils.closeCursor((Cursor) null);
				}

				return null;
			}
		};
	}
}
