/*
 * Draws one cruise's itinerary on a map and shows a detail balloon for a selected stop. Once the
 * map surface exists, onSurfaceCreated applies settings and starts the load task. The task's
 * background step reads destination rows for the cruise id in the fragment arguments, places a
 * day-numbered marker for each valid stop, and joins the stops with polylines that are split where
 * the longitude wraps. It also fills itemsById with one ItineraryItem per marker id. After
 * loading, the first stop's balloon opens; later annotation taps go through showBalloon, which
 * finds the item by the annotation's unique ID.
 */
package com.velbevik.view.fragment.map.cruise;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.services.LocationService;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.model.BalloonItem;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.ItineraryItem;
import com.velbevik.net.ImageUrls;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.MapConfigurator;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.map.AbstractMapFragment;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment showing the cruise itinerary
 */
public final class CruiseItineraryMapFragment
		extends
			AbstractMapFragment<SKMapSurfaceViewIMap> {

	// tools
	private HashMap<Integer, ItineraryItem> itemsById = new HashMap<Integer, ItineraryItem>();

	/**
	 * Accent color from the main color resource, set in initColors; used for every marker and as
	 * the balloon's day label background.
	 */
	private int highlightColor;

	// -------------------------------------------------------------------------------------------
	// Life cycle
	// -------------------------------------------------------------------------------------------
	
	@Override
	protected void initColors() {
		Context context = getActivity().getApplicationContext();
		
		highlightColor = AndroidUtils.getColorCompat(context, R.color.mainColor);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The cast requires the hosting activity to be a BaseMtripActivity.
		LocationService.requestLocationForActivity((BaseMtripActivity)getActivity(), true, 3992);
	}

	@Override
	protected void onMapReady() {
		// Starts the load with null query bounds and centerMap true; the itinerary task builds its
		// items from the cruise id, not from bounds.
		executeLoadTask(null,true,null,false);
	}
	
	@Override
	public void onSurfaceCreated(SKMapViewHolder mapHolder) {
		getClass().getName();
		new Diagnostics();
		
		// Steps run in order: default map settings, fading out the placeholder background,
		// starting the route load, enabling the my-location layer, then telling the parent the map
		// is ready.
		View parent = getView();
		
		// Returns while a load is running, so a second load is not started, and before the view or
		// map exists, so the map calls below never run on a null map view.
		if (isLoading() || parent == null || mapView == null) {
			// should not happen, but...
			return;
		}
		
		// apply default settings
		applyMapOptions();
		
		// hide fake background
		UiHelper.fadeOut(parent.findViewById(R.id.hack_fake_bkg));
		
		// load route
		onMapReady();
		
		((SKMapSurfaceViewIMap)mapView).setEnableMyLocation(true);

		// notify parent
		notifyParentReady();
	}

	@Override
	protected void applyMapOptions() {
		MapConfigurator.applyDefaultMapSettings((SKMapSurfaceViewIMap)mapView);
	}

	@Override
	protected void initViews(View parent) {
		super.initViews(parent);
		parent.setOnClickListener(ClickHandler.instance);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Nulled as well as cleared; showBalloon checks for null, so a tap arriving after destroy
		// returns without work.
		if (itemsById != null) {
			itemsById.clear();
			itemsById = null;
		}
	}
	
	// -------------------------------------------------------------------------------------------
	// Load task
	// -------------------------------------------------------------------------------------------

	@SuppressLint("StaticFieldLeak")
	@Override
	protected BaseLoadTask createLoadTask(BoundingBox queryBounds,
			boolean centerMap) {
		
		// The anonymous task builds the marker list in the background and opens the first stop's
		// balloon once it is done.
		return new BaseLoadTask(queryBounds,
				false, 
				centerMap){

			@Override
			protected Object doInBackground(Object... arg0) {
				return buildItems();
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(Object result) {
				// The list holds at most one item, because buildItems keeps only the first stop's
				// marker. An empty list opens nothing; it comes from a missing or non-positive
				// cruise id, or from a failure before any stop.
				ArrayList<BalloonItem> items = (ArrayList<BalloonItem>)result;
				super.onPostExecute(items);
				
				if (items != null && items.size() > 0){
					SKAnnotation a = items.get(0);
					if (a != null){
						showBalloon(a);
					}
				}
			}
			
			private ArrayList<BalloonItem> buildItems(){
				final ArrayList<BalloonItem> result = new ArrayList<BalloonItem>();
				Cursor destinations = null;
				try {
					
					// A cruise id that is missing or not positive skips all drawing and returns an
					// empty list.
					int cruiseId = getArguments().getInt("ZDS_CRUISEID");
					
					if (cruiseId > 0) {
						
						Context context = getActivity().getApplicationContext();
						
						((SKMapSurfaceViewIMap)mapView).clearMap();
						// Map and item table are emptied first, so a reload starts from a blank
						// map.
						itemsById.clear();
						
						ArrayList<SKCoordinate> coords = new ArrayList<SKCoordinate>();
						// prev holds the last accepted stop and is used to detect a longitude wrap
						// between consecutive stops; coords collects the points of the segment
						// being built.
						SKCoordinate prev = null;
						SKCoordinate current = null;
						double v;
						double v2;
						
						BalloonItem mtripItem;
						
						// The query takes no cruise id, so the loop filters rows by ZDS_CRUISEID.
						destinations = DestinationQueries.queryDestinationList(getDatabase());
						
						if (destinations != null) {
							// Rewinds to before the first row so that the loop's first moveToNext
							// lands on row 0.
							destinations.moveToPosition(-1);
						}
						
						final Typeface typeface = FontCache.getOpenSansCondBold(context);
						final SKMapSurfaceView sv = ((SKMapSurfaceViewIMap)mapView).getMapSurfaceView();
						
						// The counter is incremented before each polyline is added, so the first
						// polyline gets id 11.
						int polylineId = 10;

						// Set from the first finished segment only; for a route split at a wrap,
						// the camera covers the part before the first split.
						SKBoundingBox bbox = null;

						while (destinations != null && destinations.moveToNext()){
							if (cruiseId == destinations.getInt(destinations.getColumnIndex("ZDS_CRUISEID"))){
								
								// The geopoint is stored as "lat;lon". Blank values, values
								// without exactly two parts, and invalid coordinates skip the row
								// with no marker or item. A non-numeric part makes Double.valueOf
								// throw, which ends the whole build in the catch below.
								String coordStr = destinations.getString(destinations.getColumnIndex("ZDESTINATION_GEOPOINT"));
								boolean failed = AppUtils.isBlank(coordStr);
								if (!failed) {
									String [] parts = coordStr.split(";");
									failed = parts.length != 2;
									if (!failed) {

										
										double lat = Double.valueOf(parts[0]);
										double lon = Double.valueOf(parts[1]);
										
										failed = !MapUtils.isValidCoordinate(lat, lon);
										
										if (!failed){
											current = org.mapsforge.geo.GeoCoordinate.fromDegrees(lat, lon);

	
											// Both longitudes are mapped to 0..360: -170 gives
											// (-170+360)%360 = 190, and 170 gives 530%360 = 170.
											// Above 180 means a negative longitude, so the first
											// branch catches a move from negative to non-negative
											// longitude and the second the reverse.
											if (prev != null){
												// Cruise over the date line ?
												v = (prev.getLongitude() + 360.0) % 360.0;
												v2 = (lon + 360.0) % 360.0;

												if (v > 180 && v2 < 180) {
													// Crossing latitude for prev (10, -170) and current
													// (20, 170): the divisor is 170-360+170 = -20, so m
													// = 10/-20 = -0.5, b = 10 - 85 = -75, and crossLat =
													// 90 - 75 = 15.
													double m = (lat - prev.getLatitude())
															/ ((-180 - (180 - lon)) - prev.getLongitude());
													double b = prev.getLatitude() - (prev.getLongitude() * m);
													double crossLat = m * (-180) + b;
													
													// Same example: |190-170| = 20 and 360-20 = 340 is
													// not below 180, so crossLon is -180; the segment
													// ends at (15, -180) and the next starts at (15,
													// 180). For prev -10 and current 10, 360-340 = 20,
													// so both sides meet at 0.
													int crossLon = (360 - Math.abs(v - v2)) < 180 ? 0 : -180;
													coords.add(org.mapsforge.geo.GeoCoordinate.fromDegrees(crossLat, crossLon));
													// The finished segment is drawn under the next id
													// before coords restarts from the mirrored crossing
													// point.
													polylineId++;
													sv.addPolyline(MapConfigurator.createPolyline(polylineId, coords, getResources()));
													if (bbox == null) {
														bbox = BoundingBox.fromCoordinates(coords);
													}
													coords.clear();
													coords.add(org.mapsforge.geo.GeoCoordinate.fromDegrees(crossLat, -crossLon));
												} else if (v < 180 && v2 > 180) {
													double m = (lat - prev.getLatitude())
															/ ((-180 - (180 - lon)) - prev.getLongitude());
													double b = prev.getLatitude() - (prev.getLongitude() * m);
													double crossLat = m * (-180) + b;

													int crossLon = (360 - Math.abs(v - v2)) < 180 ? 0 : 180;
													coords.add(org.mapsforge.geo.GeoCoordinate.fromDegrees(crossLat, crossLon));
													polylineId++;
													sv.addPolyline(MapConfigurator.createPolyline(polylineId, coords, getResources()));
													if (bbox == null) {
														bbox = BoundingBox.fromCoordinates(coords);
													}
													coords.clear();
													coords.add(org.mapsforge.geo.GeoCoordinate.fromDegrees(crossLat, -crossLon));
												}
											}
											
											// Added after any split, so after a wrap the stop
											// follows the mirrored crossing point in the new
											// segment.
											coords.add(current);
	
											prev = current;
	
											// The row _id serves as both the marker id and the
											// itemsById key, which lets showBalloon map a tapped
											// annotation back to its stop.
											int id = destinations.getInt(destinations
													.getColumnIndex("_id"));
											
											long arrivalDate = destinations.getLong(destinations.
													getColumnIndex("zdestinations_zstartdate"));
	
											// The arrival date is converted from local time to UTC
											// before computeDayIndex derives the day number shown
											// on the marker.
											int dayNr = DestinationQueries.computeDayIndex(destinations, AppUtils.localToUtc(arrivalDate));
	
											mtripItem = UiHelper.createMarkerWithText(id, lat, lon, false, highlightColor, 
													String.format("%d", dayNr), context, typeface);
											
											// Only the first valid stop's marker goes into result;
											// every stop still gets its own marker on the map.
											if (result.size() == 0){
												result.add(mtripItem);
											}
											
	
											 ((SKMapSurfaceViewIMap) mapView)
													.addAnnotationWithSettings(mtripItem, SKAnimationSettings.ANIMATION_NONE);
											 
											 // Built while the cursor is still on this row, since
											 // createItineraryItem reads further columns from it.
											 ItineraryItem item = createItineraryItem(destinations, context, id, dayNr, lat, lon);
											 itemsById.put(id, item);
										}
									}
								}
							}
						}
						
						// Draws the last open segment and fits the view to bbox; with no valid
						// stop, nothing is drawn and the camera is left alone.
						if (coords.size() > 0){
							polylineId++;
							sv.addPolyline(MapConfigurator.createPolyline(polylineId, coords, getResources()));
							
							if (bbox == null) {
								bbox = BoundingBox.fromCoordinates(coords);
							}
							
							setVisibleBox(bbox, 150, 150);
						}
					}
				} catch (Exception ex) {
					// Any exception, such as a number-parsing failure or a missing column, is
					// reported and the partial result is returned; anything already drawn stays on
					// the map.
					AndroidUtils.reportException(ex, false);
				} finally {
					// Runs on every path, including when the query never ran and destinations is
					// still null.
					AndroidUtils.closeCursor(destinations);
				}
				return result;
			}
		};
	}

	// -------------------------------------------------------------------------------------------
	// MapEventListener implementation
	// -------------------------------------------------------------------------------------------

	@Override
	public void onAnnotationSelected(SKAnnotation selectedAnnotation) {
		showBalloon(selectedAnnotation);
	}
	
	private void showBalloon(SKAnnotation a) {
		// Returns early when the balloon view is missing, the annotation is null, or no items are
		// loaded, including after onDestroy.
		if (balloonLayout == null || a == null || itemsById == null || itemsById.isEmpty()) {
			return;
		}
		
		// Annotations whose ids are absent from itemsById open no balloon.
		ItineraryItem item = itemsById.get(a.getUniqueID());

		if (item == null) {
			return;
		}
		
		// The marker is rebuilt: the old annotation is removed by markerId and a new one with the
		// same id is added with its fourth argument true. secondAnnotation gets a separate marker
		// built with itemsById.isEmpty(), which is false after the check above.
		clearOverlays();
		
		// remove current
		((SKMapSurfaceViewIMap) mapView).removeAnnotation(item.markerId);
		
		// re-create annotation

		Context context = getActivity().getApplicationContext();
		final Typeface typeface = FontCache.getOpenSansCondBold(context);
		
		// create marker
		BalloonItem markerBalloon = 
				UiHelper.createMarkerWithText(item.markerId, item.getLatitude(), item.getLongitude(), itemsById.isEmpty(), 
						highlightColor, item.dayNumberText, context, typeface);
		
		secondAnnotation = markerBalloon;
		
		// re-add
		((SKMapSurfaceViewIMap) mapView).addAnnotation(UiHelper.createMarkerWithText(item.markerId, item.getLatitude(), item.getLongitude(), true, 
				highlightColor, item.dayNumberText, context, typeface));

		// setup balloon
		((TextView) balloonLayout.findViewById(R.id.balloon_item_title)).setText(item.title);
		
		TextView dateView = (TextView) balloonLayout.findViewById(R.id.dateTV);
		dateView.setBackgroundColor(highlightColor);
		dateView.setText(item.dayNumberText);
		
		TextView departureInfoView = (TextView) balloonLayout.findViewById(R.id.departureInfoBtn);
		// The departure text and the photo view are hidden when their value is empty.
		if (!AppUtils.isEmpty(item.departureInfo)) {
			departureInfoView.setText(item.departureInfo);
		} else {
			departureInfoView.setVisibility(View.GONE);
		}
		
		ImageView photoView = (ImageView) balloonLayout.findViewById(R.id.photoIV);
		if (!AppUtils.isBlank(item.photoUrl)) {
			// ImageLoader gets the URL's file name and the app's pictures directory along with the
			// URL.
			ImageLoader.load(AppUtils.getFileName(item.photoUrl), item.photoUrl, photoView,
					AppPaths.getInstance(balloonLayout.getContext()).getPicturesDir());
		} else {
			photoView.setVisibility(View.GONE);
		}

		// Slides the balloon in only when it is hidden, so tapping another stop updates the shown
		// balloon in place.
		if (balloonLayout.getVisibility() == View.GONE) {
			UiHelper.slideUp(balloonLayout);
		}
	}
	
	/**
	 * Returns the parts of the first "_#_"-separated entry that splits on "---###---" into
	 * DestinationQueries.retryCount parts and whose index-3 part is neither blank nor "-1".
	 * Returns null for blank input or when no entry qualifies; callers read index 3 as the photo
	 * URL.
	 */
	private static String[] parseGuideMapEntry(String rawMaps) {
		if (AppUtils.isBlank(rawMaps)) {
			return null;
		}
		
		String [] mapEntries = rawMaps.split("_#_");
		
		for (String mapEntry : mapEntries) {
			String[] entryParts = mapEntry.split("---###---");
			if (entryParts.length == DestinationQueries.retryCount) {
				String imageUrl = entryParts[3];
				if (!AppUtils.isBlank(imageUrl) && !"-1".equalsIgnoreCase(imageUrl)) {
					return entryParts;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Builds balloon data from the cursor's current row. It starts with the date range text, the
	 * day number and a "Day N" title, which the branches below may replace.
	 */
	private static ItineraryItem createItineraryItem(Cursor c, Context context, int id, int dayNr, double lat, double lon) {
		ItineraryItem item = new ItineraryItem(lat, lon);
		item.departureInfo = DestinationQueries.buildDateRangeText(c, context);
		item.markerId = id;
		item.dayNumberText = String.format("%d",dayNr);
		item.title = String.format("%s %d", context.getString(R.string.Day), dayNr);
		
		
		int zis = c.getInt(c.getColumnIndex("ZDS_ZDAY"));
		String guideName = c.getString(c.getColumnIndex("ZDS_GUIDENAME"));
		String destinationVisitInfo = AppUtils.emptyIfNull(c.getString(c.getColumnIndex("ZFIRSTVISITINFO")));
		String [] destinationVisitParts = destinationVisitInfo.split("---###---");
		// Visit info counts only with a non-blank second part, used as an image directory; index 2
		// is read as a start index and index 3 as a photo URL.
		boolean hasDestinationVisitInfo = destinationVisitParts.length > 1 && !AppUtils.isBlank(destinationVisitParts[1]);
		String localDirectory = c.getString(c.getColumnIndex("ZGUIDE_SKU"));
		String travelType = c.getString(c.getColumnIndex("ZVOYAGE_ZTRAVELTYPE"));
		// Travel type "default_new" forces isMainTrip to false regardless of ZDS_ZMAINTRIP.
		boolean useOldDirectory = travelType != null && "default_new".equalsIgnoreCase(travelType);
		boolean isMainTrip = c.getInt(c.getColumnIndex("ZDS_ZMAINTRIP")) > 0 && !useOldDirectory;
		int idm = c.getInt(c.getColumnIndex("ZDS_ZIDM"));
		
		// A blank or "ghost_city" guide SKU takes this branch; any other SKU takes the else
		// branch.
		if (AppUtils.isBlank(localDirectory) || "ghost_city".equalsIgnoreCase(localDirectory)){
			String imageUrl = c.getString(c.getColumnIndex("ZDS_ZPICTUREURI"));
			// Photo order: the stored picture URI, when present and either there is no visit info
			// or this is a non-main stop with a positive idm. Next comes the visit-info photo at
			// index 3, built from the start index and directory if blank, then the guide map
			// entry. Reading index 3 expects at least four visit parts.
			if (!AppUtils.isBlank(imageUrl) && (!hasDestinationVisitInfo || (!isMainTrip && idm > 0))){
				item.photoUrl = imageUrl;
			} else if (hasDestinationVisitInfo){
				item.photoUrl = destinationVisitParts[3];
				
				if (AppUtils.isBlank(item.photoUrl)){
					int imageStartIndex = Integer.valueOf(destinationVisitParts[2]);
					String imagesDir = destinationVisitParts[1];
					item.photoUrl = ImageUrls.buildImageUrl(imageStartIndex, imagesDir);
				}
			} else {
				
				
				// A blank or "default" travel type composes one entry from the SKU and idm with
				// "-1" fields; other types use the ZDS_GUIDE_MAP_LIST column.
				String mapDir = AppUtils.isBlank(travelType) || "default".equalsIgnoreCase(travelType)? localDirectory+"---###----1---###---"+idm+"---###----1" : c.getString(c.getColumnIndex("ZDS_GUIDE_MAP_LIST"));
				
				
				String [] mapParts = parseGuideMapEntry(mapDir);

				if (!AppUtils.isEmptyArray(mapParts)) {
					item.photoUrl = mapParts[3];
				}
				
			}
			
			// Main-trip stops take the day title from the visit parts and ZDS_ZDAY; other stops
			// use ZDS_ZNAME2, falling back to the column at index 13.
			if (isMainTrip){
				item.title = DestinationQueries.getDayTitle(destinationVisitParts,zis, context);
			} else {
				String name = c.getString(c.getColumnIndex("ZDS_ZNAME2"));
				
				if (!AppUtils.isBlank(name)){
					item.title = name;
				} else {
					item.title = AppUtils.emptyIfNull(c.getString(13));
				}
			}
		} else {
			
			// Main-trip stops with an image directory use trip images; other stops use the stored
			// picture URI when it is not blank and otherwise leave photoUrl unset.
			if (isMainTrip && destinationVisitParts.length > 1 && !AppUtils.isBlank(destinationVisitParts[1])){
				// use trip images
				String imageDirectory = destinationVisitParts[1];
				item.photoUrl = ImageUrls.buildImageUrl(Integer.valueOf(destinationVisitParts[2]), imageDirectory);
			} else {
				String tmpPhotoUrl = c.getString(c.getColumnIndex("ZDS_ZPICTUREURI"));
				
				if (!AppUtils.isBlank(tmpPhotoUrl)){
					item.photoUrl = tmpPhotoUrl;
				}
			}
			
			// Title order: ZDS_ZNAME2, then the day title for main-trip stops, then the guide name
			// when ZDS_ZNAME is blank, else ZDS_ZNAME.
			String name = c.getString(c.getColumnIndex("ZDS_ZNAME2"));
			
			if (!AppUtils.isBlank(name)){
				item.title = name;
			} else if (isMainTrip){
				item.title =  DestinationQueries.getDayTitle(destinationVisitParts,zis, context);
			} else if (AppUtils.isBlank(c.getString(c.getColumnIndex("ZDS_ZNAME")))){
				item.title = guideName;
			} else {
				item.title = c.getString(c.getColumnIndex("ZDS_ZNAME"));
			}
		}
		
		return item;
	}

	// -------------------------------------------------------------------------------------------
	// Overrides
	// -------------------------------------------------------------------------------------------

	@Override
	protected String getScreenName() {
		return "Map-Cruise-Iti";
	}

	@Override
	public BoundingBox loadMapDef() {
		// There is no stored map definition; the view is fitted from the route's bounds during
		// loading.
		return null;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.map_view_sk_iti_cruise;
	}

	/**
	 * The camera is not restored, since the load fits the view to the route.
	 */
	@Override
	protected void restoreCameraPosition() {
		// nothing
	}
	
	@Override
	public void onLoadingChanged(boolean loading) {
		// nothing
	}

	@Override
	protected boolean loadSettings() {
		// There are no settings to read, so this just returns true.
		return true;
	}

	@Override
	public void onMapRegionChangeStarted(SKCoordinateRegion region) {
		// nothing
	}

	@Override
	public void onMapRegionChanged(SKCoordinateRegion region) {
		// nothing
	}

	@Override
	public void onMapRegionChangeEnded(SKCoordinateRegion region) {
		// nothing
	}
}
