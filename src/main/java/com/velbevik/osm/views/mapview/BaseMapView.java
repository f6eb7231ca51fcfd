/*
 * Provides a Mapsforge map view that stacks overlays for the user's GPS location, the routing
 * position, routes, two marker lists, a balloon, favorite areas, POI items and a text label, in
 * the order addOverlays adds them. Markers wrap AirportGate items, and taps go to a
 * BalloonEventListener, which receives a freshly built balloon overlay for the tapped item. Bounds
 * passed to a(BoundingBox, ...) are kept in mapTileDef and drive zoom ranges and the background
 * loading of area POIs into primaryOverlay. After c() marks the view destroyed, l and the
 * marker-drawable getters do nothing or return null, and most fields become null. Subclasses
 * supply createOverlay, which turns each cursor row into a POI overlay item.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.aruba.guide.R;
import com.kml.parser.data.KmlStreamReader;
import com.kml.parser.data.Placemark;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.TripDao;
import com.velbevik.map.MapView2;
import com.velbevik.model.City;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.PointOfInterest;
import com.velbevik.osm.airport.AirportGate;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.osm.views.overlay.DrawableOverlayItem;
import com.velbevik.osm.views.overlay.ItemListOverlay;
import com.velbevik.osm.views.overlay.LabelledDrawableItem;
import com.velbevik.osm.views.overlay.LabeledOverlay;
import com.velbevik.osm.views.overlay.LocationOverlay;
import com.velbevik.osm.views.overlay.MapOverlay;
import com.velbevik.osm.views.overlay.PaintedDrawableItem;
import com.velbevik.osm.views.overlay.PolylineOverlay;
import com.velbevik.osm.views.overlay.RouteOverlay;
import com.velbevik.osm.views.overlay.SingleItemOverlay;
import com.velbevik.osm.views.overlay.UserPositionOverlay;
import com.velbevik.osm.views.overlay.ZoomBoundOverlay;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;

import org.mapsforge.android.maps.MapView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Base class to obtain an <code>MapView</code> based on <strong>Mapsforge
 * library</strong><br />
 * The view is configured with several layers (called <code>Overlay</code>).<br />
 * <ul>
 * Inherited classes must implements the following methods:<br />
 * <li>{@link BaseMapView#createOverlay(AirportGate)} <li>
 * </ul>
 */
public abstract class BaseMapView extends MapView implements MapView2
{

	/**
	 * The <code>TripDao</code> which allows to perform queries on <strong>Tables
	 * reserved for POI</strong>.
	 */
	protected final TripDao dataSource;

	/**
	 * Name used to resolve the map file, if set
	 */
	private String configSubject;

	/**
	 * A marker item which represents <em>start point</em>
	 */
	protected MarkerItem startItem;

	/**
	 * A marker item which represents <em>end point</em>
	 */
	protected MarkerItem endItem;

	/**
	 * A marker item which represents <em>accommodation
	 * point</em>
	 */
	private MarkerItem accommodationItem;

	/**
	 * An overlay which display location item (if GPS is enabled)
	 */
	private LocationOverlay myLocationOverlay;

	/**
	 * Only stored here and read by setNorthOrientation; it does not add or remove the location
	 * overlay.
	 */
	boolean myLocationEnabled = false;

	/**
	 * Filled once by loadFavorites, and its zoom range is set in a(BoundingBox, ...). It is
	 * registered in addOverlays only when alerts were enabled at construction, and because it is
	 * final, c() clears it but never nulls it.
	 */
	final ZoomBoundOverlay<PaintedDrawableItem> favoriteOverlay = new ZoomBoundOverlay<PaintedDrawableItem>();

	/**
	 * Filled by loadCursorItems and showMarkers, and it is the first overlay a(MotionEvent) offers
	 * a touch to.
	 */
	protected ItemListOverlay poiOverlay = new ItemListOverlay<>(-1, 9);

	/**
	 * Both overrides of a return false whatever the event or view.
	 */
	protected ItemListOverlay passiveOverlay = new ItemListOverlay(16, 18) {
		@Override
		public final boolean a(MotionEvent event, MapView view) {
			return false;
		}

		@Override
		public final boolean a(MapView mapView) {
			return false;
		}
	};

	protected ItemListOverlay<MarkerItem> primaryOverlay = createPrimaryOverlay();

	protected ItemListOverlay<MarkerItem> secondaryOverlay = createSecondaryOverlay();

	/**
	 * Holds at most the one balloon given to setBalloonItem; c() releases it and sets it to null.
	 */
	SingleItemOverlay balloonOverlay = new SingleItemOverlay<>();

	/**
	 * Its list from e() is cleared and refilled by drawRoute, drawStreetView and loadCursorItems,
	 * so only the most recent route set stays in it.
	 */
	org.mapsforge.android.maps.c.b routeOverlay = new org.mapsforge.android.maps.c.b();

	private UserPositionOverlay userPositionOverlay;

	/**
	 * Plain-marker drawables keyed by marker text alone; c() clears it and sets it to null.
	 */
	HashMap<String, Drawable> iconCache = new HashMap<String, Drawable>();

	/**
	 * Subtitle-marker drawables, kept apart from iconCache and also keyed only by marker text.
	 */
	HashMap<String, Drawable> textIconCache = new HashMap<String, Drawable>();

	private LabelOverlay labelOverlay;

	/**
	 * Null until a(BoundingBox, ...) sets it; while null, loadItemsAsync, onItemTapped and the
	 * refresh in onSizeChanged do nothing, while drawStreetView with zoomToBounds reads it
	 * directly.
	 */
	protected BoundingBox mapTileDef;

	/**
	 * An <code>AsyncTask</code> to load items
	 */
	AsyncTask<Void, Void, Boolean> loadTask;

	/**
	 * May be null; every tap handler checks it before calling, and c() clears it.
	 */
	protected BalloonEventListener balloonListener;

	/**
	 * Set once by c() and never reset; marker drawables, MarkerItem taps and l check it.
	 */
	private boolean destroyed = false;

	/**
	 * Read by refreshFavorites for the SHOW_FAVORITE flag; c() sets it to null.
	 */
	AppPreferences preferences = AppPreferences.getInstance(getContext());

	/**
	 * Listener to react to user interaction with one item on map view
	 */
	public interface BalloonEventListener
	{
		/**
		 * Called from MarkerItem.onTap and from the onTap of every balloon overlay built in this
		 * class.
		 */
		public void onBalloonTap(AirportGate item);

		/**
		 * Receives the tapped marker, its gate and a newly created balloon overlay for that gate,
		 * ready to be passed to setBalloonItem.
		 */
		public void onMarkerTap(org.mapsforge.android.maps.c.f ref, AirportGate item, MapOverlay balloon);

		/**
		 * Only TextMarkerItem reports long presses here.
		 */
		public void onMarkerLongPress(AirportGate item);
	}

	/**
	 * Marker that draws the gate's index number as its text, at the marker text size.
	 */
	public abstract class TextMarkerItem extends LabelledDrawableItem<AirportGate>
	{

		public TextMarkerItem(AirportGate item)
		{
			super(item);
		}

		@Override
		public final float getTextSize()
		{
			return getContext().getResources().getDimension(R.dimen.view_marker_text_size_number);
		}

		@Override
		public final String getText()
		{
			if (item != null)
			{
				// Concatenation turns the number into text, so a gateIndex of 3 gives "3"; a
				// marker without an item shows an empty string.
				return "" + item.gateIndex;
			}
			return "";
		}

		@Override
		public final boolean isTappable()
		{
			// Builds the tap balloon only when a listener exists, yet returns true in every case.
			if (balloonListener != null && item != null)
			{
				balloonListener.onMarkerTap(this, item, createTapBalloonItem(item));
			}
			return true;
		}

		@Override
		public final boolean onLongPress()
		{
			if (balloonListener != null && item != null)
			{
				balloonListener.onMarkerLongPress(item);
			}
			return true;
		}
	}

	/**
	 * Marker whose label is the gate's airport code and whose image comes from the two cached
	 * drawable getters below.
	 */
	public class MarkerItem extends DrawableOverlayItem<AirportGate>
	{

		String label;

		public MarkerItem(AirportGate item)
		{
			super(item);
			// The item is dereferenced here, so a MarkerItem can't be built from null even though
			// the tap methods check for a null item.
			this.label = item.airportCode;
		}

		@Override
		public final boolean onTap()
		{
			if (balloonListener != null && item != null)
			{
				balloonListener.onBalloonTap(item);
			}
			return true;
		}

		@Override
		public boolean isTappable()
		{
			// Unlike TextMarkerItem, this stops notifying the listener once the view is destroyed.
			if (balloonListener != null && item != null && !destroyed)
			{
				balloonListener.onMarkerTap(this, item, createTapBalloonItem(item));
			}
			return true;
		}

		@Override
		public Drawable getDrawable(AirportGate item)
		{
			// A gate with hasSubtitle or active set gets the plain marker, and every other gate
			// gets the subtitle variant; both getters return null when the category is 0 or less.
			if (item.hasSubtitle || item.active)
			{
				return getMarkerDrawable(item.category, item.priority, item.description);
			}
			return getMarkerDrawableWithSubtitle(item.category, item.priority, item.description, item.subtitle);
		}
	}

	/**
	 * For kindId 12 this builds "CONF_SUBJECT_12" and returns "conf_subject_12", lower-cased with
	 * the default locale.
	 */
	public static String buildConfSubjectKey(int kindId)
	{
		String result = "CONF_SUBJECT_" + String.valueOf(kindId);
		return result.toLowerCase(Locale.getDefault());
	}

	/**
	 * initialization
	 * 
	 * @param context
	 * @param dao
	 *            a <code>TripDao</code> object.
	 */
	public BaseMapView(Context context, TripDao dao)
	{
		super(context);
		this.setClickable(true);
		this.setBuiltInZoomControls(true);
		dataSource = dao;

		// Field initializers have already run by this point, so every overlay added here exists;
		// an override of addOverlays in a subclass runs before that subclass's own fields are set.
		addOverlays();

		configSubject = null;
	}

	/**
	 * A location overlay for OSM-maps<br/>
	 * Shows the current GPS data point on the map
	 * 
	 * @return the overlay to be used by map
	 */
	public LocationOverlay getMyLocationOverlay()
	{
		// Created and enabled on first request only; addOverlays makes the first request during
		// construction.
		if (myLocationOverlay == null)
		{
			myLocationOverlay = new LocationOverlay(getContext(), this, org.mapsforge.android.maps.c.c.a(getResources().getDrawable(R.drawable.position_gps)));
			myLocationOverlay.enable();
		}
		return myLocationOverlay;
	}

	public UserPositionOverlay getUserPositionRouting()
	{
		if (userPositionOverlay == null)
		{
			// The inflated layout gets layout params so that it can be measured and captured as
			// the routing position drawable.
			LayoutInflater inflat = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflat.inflate(R.layout.user_routing_marker_vector_layout, null);
			AndroidUtils.ensureLayoutParams(view);

			userPositionOverlay = new UserPositionOverlay(this, org.mapsforge.android.maps.c.c.b(MapUtils.captureViewAsDrawable(getContext(), view)), 8);
		}
		return userPositionOverlay;
	}

	/**
	 * return the application context
	 * 
	 * @return the application context
	 */
	public Context getApplicationContext()
	{
		return getContext().getApplicationContext();
	}

	public static final class LabelOverlay extends LabeledOverlay<String>
	{
		public LabelOverlay(Context context, MapView mapView)
		{
			super(context, mapView);
		}

		@Override
		public final String getLabel()
		{
			if (item != null)
			{
				return item;
			}
			return "";
		}

		@Override
		public final float getTextSize(Context context)
		{
			return context.getResources().getDimension(R.dimen.view_marker_text_size_number);
		}
	}

	/**
	 * Reuses a single LabelOverlay and only replaces its text; addOverlays calls it with null to
	 * create and register the label without showing any text.
	 */
	public final LabeledOverlay showLabel(String text)
	{
		if (labelOverlay == null)
		{
			labelOverlay = new LabelOverlay(getContext(), this);
		}
		labelOverlay.setItem(text);
		return labelOverlay;
	}

	/**
	 * Enable or disable the user location
	 * 
	 * @param enabled
	 *            if <code>true</code> the user location is used
	 */
	@Override
	public void setEnableMyLocation(boolean enabled)
	{
		this.myLocationEnabled = enabled;
	}

	/**
	 * Resolves the map file through getStorageFile and hands it to the inherited a(File).
	 */
	public final void loadMapFile()
	{
		final File storageFile = getStorageFile(this.getContext());
		a(storageFile);
	}

	// Set the initial geo-points (mainly for routing).
	public final void setStartEndItems(PointOfInterest airPort, PointOfInterest airPortDest)
	{
		// Each non-null point gets a new marker from createItem; remove-then-add places it last in
		// secondaryOverlay after dropping any entry equal to it.
		if (airPort != null)
		{
			startItem = createItem(new AirportGate(airPort));

			List<MarkerItem> items = secondaryOverlay.getItems();
			items.remove(startItem);
			items.add(startItem);
		}
		if (airPortDest != null)
		{
			endItem = createItem(new AirportGate(airPortDest));

			List<MarkerItem> items = secondaryOverlay.getItems();
			items.remove(endItem);
			items.add(endItem);
		}

		// Called once after both points are handled, even when both are null.
		getOverlayController().l();
	}

	/**
	 * Overridable factory used by setStartEndItems, setAccomodation and addMarker; showSingleItem
	 * and showItemWithBitmap build their markers directly.
	 */
	public MarkerItem createItem(AirportGate item)
	{
		return new MarkerItem(item);
	}

	/**
	 * Display a single marker with its balloon and center the map on it.
	 * 
	 * @param city
	 *            a <code>PointOfInterest</code> object which represents a <em>geo
	 *            point</em>.
	 */
	public boolean showSingleItem(PointOfInterest city)
	{
		if (city != null)
		{
			// A null city or one that fails isValid returns false and leaves all overlays
			// untouched.
			boolean hasLocation = city.isValid();
			if (hasLocation)
			{
				try
				{
					AirportGate item = new AirportGate(city);
					MarkerItem cityItem = new MarkerItem(item);
					// Clears everything in primaryOverlay and leaves only this marker there, while
					// the focus is set on secondaryOverlay.
					List<MarkerItem> items = primaryOverlay.getItems();
					items.clear();
					items.add(cityItem);
					secondaryOverlay.setFocusItem(cityItem);

					MapOverlay<AirportGate> balloonItem = createBalloonItem(item);
					setBalloonItem(balloonItem);

					// Set and optimal visible zoom level to display city details
					getMapViewPosition().a((byte) (getZoomLevelMax() - 2));

					// Set city as center
					getMapViewPosition().b(city);
					// Only reached with hasLocation true; an exception from any step is reported
					// and the method returns false.
					return hasLocation;
				}
				catch (Exception e)
				{
					AndroidUtils.reportException(e, false);
					return false;
				}
			}
		}
		return false;
	}

	final public void setBalloonItem(MapOverlay balloonItem)
	{
		// Null-checked because c() sets balloonOverlay to null.
		if (balloonOverlay != null)
		{
			balloonOverlay.setItem(balloonItem);
		}
	}

	final public void clearSelectionAndRepaint()
	{
		clearSelection(true);
	}

	/**
	 * Clears the focus in all three marker overlays, empties the balloon and clears the label,
	 * checking each for null because c() nulls them; showMarkers passes false for repaint.
	 */
	public final void clearSelection(boolean repaint)
	{
		if (poiOverlay != null)
		{
			poiOverlay.setFocusItem((DrawableOverlayItem) null);
		}

		if (secondaryOverlay != null)
		{
			secondaryOverlay.setFocusItem((MarkerItem) null);
		}

		if (primaryOverlay != null)
		{
			primaryOverlay.setFocusItem((MarkerItem) null);
		}

		if (balloonOverlay != null)
		{
			balloonOverlay.setItem((DrawableOverlayItem) null);
		}

		if (labelOverlay != null)
		{
			labelOverlay.clear();
		}

		if (repaint)
		{
			getOverlayController().l();
		}
	}

	/**
	 * Display a single marker drawn with the given bitmap and center the map on it.
	 * 
	 * @param city
	 *            a <code>PointOfInterest</code> object which represents a <em>geo
	 *            point</em>.
	 */
	public boolean showItemWithBitmap(PointOfInterest city, Bitmap bitmap)
	{
		// Requires both a city and a bitmap and, unlike showSingleItem, does not check isValid.
		boolean hasLocation = false;
		if (city != null && bitmap != null)
		{
			try
			{
				AirportGate item = new AirportGate(city);

				MarkerItem cityItem = new BitmapMarkerItem(this, item, bitmap);

				// Replaces the whole secondaryOverlay list with this one bitmap marker, so start,
				// end and accommodation markers are dropped as well.
				List<MarkerItem> items = secondaryOverlay.getItems();
				items.clear();
				items.add(cityItem);

				secondaryOverlay.setFocusItem(cityItem);

				MapOverlay<AirportGate> balloonItem = createBitmapBalloonItem(item, bitmap);
				setBalloonItem(balloonItem);

				// Set city as center
				getMapViewPosition().b(city);

				// Set only after every step succeeds; an exception is reported and false is
				// returned.
				hasLocation = true;
			}
			catch (Exception e)
			{
				AndroidUtils.reportException(e, false);
			}
		}
		return hasLocation;
	}

	/**
	 * @param accomodation
	 *            the accommodation to set
	 */
	public void setAccomodation(PointOfInterest accomodation)
	{

		// Does nothing for null or when this view is an OsmMapView.
		if (accomodation != null && !(this instanceof OsmMapView))
		{
			accommodationItem = createItem(new AirportGate(accomodation));

			List<MarkerItem> items = secondaryOverlay.getItems();
			items.remove(accommodationItem);
			items.add(accommodationItem);

			getOverlayController().l();
		}
	}

	/**
	 * Set a rotation of the orientation arrow relative to North Pole (Real world
	 * NORTH)
	 * 
	 * @param orientation
	 *            the current user orientation
	 */
	public void setNorthOrientation(float orientation)
	{
		if (myLocationEnabled)
		{
			// Acts only when the flag is on, the location overlay exists and its location lies
			// inside the box returned by getMapViewPosition().a(); orientation is passed to
			// setAccuracy.
			if (myLocationOverlay != null && getMapViewPosition().a().containsLocation(myLocationOverlay.getLocation()))
			{
				myLocationOverlay.setAccuracy(orientation);
				getOverlayController().l();
			}
		}
	}

	// Create the customized drawable - to be used as a marker on map
	public final Drawable getMarkerDrawable(int markerTye, int markerIcon, String markerText)
	{
		// The destroyed check also keeps the get below away from iconCache, which c() sets to
		// null.
		if (markerTye <= 0 || destroyed)
			return null;

		Drawable result = iconCache.get(markerText);
		if (result == null)
		{
			// The two type values 900000 and 900002 are drawn with the app font, and 900002 shows
			// "!" in place of the text.
			if (markerTye == 900000 || markerTye == 900002)
			{
				result = MarkerViewFactory.createMarkerDrawable(markerIcon, (markerTye == 900002 ? "!" : markerText), getContext(), FontCache.getMtripFont(getContext()));
			}
			else
			{
				result = MarkerViewFactory.createMarkerDrawable(markerIcon, markerText, getContext(), null);
			}
			// The key is the text alone, so a later call with the same text returns this drawable
			// even if its type or icon differs; a null text is also a valid key.
			iconCache.put(markerText, result);
		}
		return result;
	}

	// Create the customized drawable - to be used as a marker on map
	public final Drawable getMarkerDrawableWithSubtitle(int markerTye, int markerIcon, String markerText, String markerSubtitle)
	{
		if (markerTye <= 0 || destroyed)
			return null;

		// Separate cache for subtitle markers; neither the subtitle nor the icon is part of the
		// key.
		Drawable result = textIconCache.get(markerText);
		if (result == null)
		{
			if (markerTye == 900000 || markerTye == 900002)
			{
				result = MarkerViewFactory.createFontMarkerWithSubtitle(markerIcon, (markerTye == 900002 ? "!" : markerText), getContext(), FontCache.getMtripFont(getContext()), markerSubtitle);
			}
			else
			{
				result = MarkerViewFactory.createFontMarkerWithSubtitle(markerIcon, markerText, getContext(), null, markerSubtitle);
			}
			textIconCache.put(markerText, result);
		}
		return result;
	}

	// Set the handler/listener for the marker tap - events
	public void setBaloonEvenHandler(BalloonEventListener balloonEvenHandler)
	{
		this.balloonListener = balloonEvenHandler;
	}

	// Return the map tile bounding box
	public BoundingBox getMapTileDef()
	{
		return this.mapTileDef;
	}

	// Load favorite markers
	public void loadFavorites()
	{
		SettingsManager settings = SettingsManager.fromContext(getApplicationContext());
		// With alerts disabled, the favorite overlay stays empty.
		if (!settings.alertsEnabled)
			return;

		List<PaintedDrawableItem> items = favoriteOverlay.getItems();
		// Loads only while the list is empty, so later calls keep the first result until the
		// overlay is cleared.
		if (items.isEmpty())
			PoiQueries.loadBoundingBoxes((List) items, this, dataSource);
	}

	/**
	 * The balloon shown by showSingleItem; each time its drawable is built, it reloads the item's
	 * subtitle from the database into the shared item.
	 */
	protected MapOverlay<AirportGate> createBalloonItem(final AirportGate item)
	{
		return new MapOverlay<AirportGate>(item)
		{
			@Override
			public boolean onTap()
			{
				if (balloonListener != null && item != null)
				{
					balloonListener.onBalloonTap(item);
				}
				return true;
			}

			@Override
			public Drawable getDrawable(AirportGate item)
			{
				// Overwrites item.subtitle with the name loaded for poiId on every draw.
				item.subtitle = PointOfInterest.loadName(item.poiId, dataSource);
				// Category 900000 uses the arrowless layout with the app font; every other
				// category uses the arrowed layout with the default font.
				if (item.category == 900000)
				{
					return MarkerViewFactory.createBalloon(item, getProjection(), getContext(), R.layout.custom_balloon_overlay_osm_no_arrow, FontCache.getMtripFont(getContext()));
				}
				else
					return MarkerViewFactory.createBalloon(item, getProjection(), getContext(), R.layout.custom_balloon_overlay_osm, null);
			}
		};
	}

	protected final MapOverlay<AirportGate> createBitmapBalloonItem(final AirportGate item, final Bitmap bitmap)
	{
		return new MapOverlay<AirportGate>(item)
		{

			@Override
			public boolean onTap()
			{
				if (balloonListener != null && item != null)
				{
					balloonListener.onBalloonTap(item);
				}
				return true;
			}

			@Override
			public Drawable getDrawable(AirportGate item)
			{
				// Draws the balloon from the stored bitmap rather than from a layout.
				return MarkerViewFactory.createBitmapBalloon(item, getProjection(), getContext(), bitmap);
			}
		};
	}

	protected ItemListOverlay createSecondaryOverlay()
	{
		return new ItemListOverlay<>(-1, 12);
	}

	/**
	 * Runs from a field initializer, before the constructor body and before subclass fields are
	 * set, so an override of getDefaultZoomMinLevel must not read subclass state.
	 */
	protected ItemListOverlay createPrimaryOverlay()
	{
		return new ItemListOverlay<>(getDefaultZoomMinLevel(), 15);
	}

	public int getDefaultZoomMinLevel()
	{
		return -1;
	}

	public int getDefaultZoomMinLevelOnRouting()
	{
		// The minimum zoom drawRoute gives primaryOverlay; resetOverlays restores
		// getDefaultZoomMinLevel.
		return 17;
	}

	protected File getStorageFile(Context context)
	{
		// A non-blank configSubject names the map file; otherwise the lower-case app name does.
		if (!AppUtils.isBlank(configSubject))
		{
			String path = AppPaths.getInstance(context).getMapFilePath(configSubject);
			return new File(path);
		}
		else
		{
			AppPaths paths = AppPaths.getInstance(context);
			AppSettings.getInstance(context);
			String path = paths.getMapFilePath(AppSettings.getAppNameLower());
			return new File(path);
		}
	}

	@Override
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Refreshes favorites without clearing the selection, and only once bounds are known.
		if (this.mapTileDef != null)
		{
			refreshFavorites(false);
		}
	}

	@Override
	public void a(BoundingBox bb, boolean zoomToBounds, boolean relayout)
	{
		// Stored even when null, which makes loadItemsAsync and onItemTapped return early from
		// then on.
		this.mapTileDef = bb;

		if (bb != null)
		{
			org.mapsforge.geo.GeoCoordinate now = bb.getCenter();
			// Guide boxes, or any box when alerts are disabled, pass their four edges to a and set
			// the zoom controls' b to bb.minZoom (alerts off) or 6 (alerts on).
			if (bb.isGuide || !SettingsManager.fromContext(getApplicationContext()).alertsEnabled)
			{
				a(bb.maxLatitude, bb.minLatitude, bb.maxLongitude, bb.minLongitude);
				org.mapsforge.android.maps.d zoom = getMapZoomControls();
				if (!SettingsManager.fromContext(getApplicationContext()).alertsEnabled)
				{
					zoom.b((byte) bb.minZoom);
				}
				else
				{
					zoom.b((byte) 6);
				}
			}

			int SCALE_VALUE = 1;
			if (SettingsManager.fromContext(getApplicationContext()).alertsEnabled)
			{
				if (bb.isGuide)
				{
					// A guide box with maxZoom 18 gives primaryOverlay a minimum zoom of 17.
					primaryOverlay.setMinZoom(bb.maxZoom - SCALE_VALUE);
					favoriteOverlay.setZoomRange(bb.minZoom, bb.maxZoom);
				}
				else
				{
					BoundingBox inZoom = BoundingBox.loadSelected(dataSource);
					// The smaller maxZoom wins: a selected box at 16 and bb at 18 give 16;
					// favorites take the selected box's range.
					primaryOverlay.setMinZoom(Math.min(inZoom.maxZoom, bb.maxZoom));
					favoriteOverlay.setZoomRange(inZoom.minZoom, inZoom.maxZoom);
				}
			}

			// Zooming to bounds happens only with alerts enabled; the zoom comes from MapUtils,
			// but the center is bb's center rather than the computed one.
			if (zoomToBounds && SettingsManager.fromContext(getApplicationContext()).alertsEnabled)
			{
				double[] zoomAndCenter = MapUtils.zoomCenterForBounds(this, bb.minLatitude, bb.maxLatitude, bb.minLongitude, bb.maxLongitude, false);
				getMapViewPosition().a((byte) ((int) zoomAndCenter[0]));
				getMapViewPosition().a(now.getLatitude(), now.getLongitude());
			}

			if (relayout)
			{
				// Calls this class's l, which does nothing after destroy.
				l();
			}
		}
	}

	@Override
	public final void a(Location location, boolean hasFix)
	{
		// hasFix is ignored, and nothing happens once c() has nulled the location overlay.
		if (myLocationOverlay == null)
			return;

		myLocationOverlay.updateLocation(location);
	}

	@Override
	public void c()
	{
		getClass().getName();
		new Diagnostics();
		// Set before super.c() and before any field is cleared, so l, the marker drawables and
		// MarkerItem taps stop during teardown.
		destroyed = true;
		super.c();
		this.preferences = null;

		if (textIconCache != null)
		{
			textIconCache.clear();
		}
		// The caches are emptied before being nulled, and the destroyed flag keeps the drawable
		// getters away from them afterward.
		textIconCache = null;

		if (iconCache != null)
		{
			iconCache.clear();
		}
		iconCache = null;

		if (routeOverlay != null)
		{
			routeOverlay.d();
		}
		routeOverlay = null;

		if (primaryOverlay != null)
		{
			primaryOverlay.clear();
		}
		primaryOverlay = null;

		if (secondaryOverlay != null)
		{
			secondaryOverlay.clear();
		}
		secondaryOverlay = null;

		if (favoriteOverlay != null)
		{
			// favoriteOverlay is final, so it is only emptied here and never nulled.
			favoriteOverlay.clear();
		}

		if (poiOverlay != null)
		{
			poiOverlay.clear();
		}
		balloonListener = null;
		if (balloonOverlay != null)
		{
			balloonOverlay.release();
		}
		balloonOverlay = null;
		myLocationOverlay = null;
		userPositionOverlay = null;

		startItem = null;
		endItem = null;
		accommodationItem = null;
		mapTileDef = null;

		poiOverlay = null;
		labelOverlay = null;

		configSubject = null;
	}

	// Repaint only while the view is not destroyed
	@Override
	public final void l()
	{
		if (!destroyed)
		{
			super.l();
		}
	}

	private void refreshFavorites(boolean clearSelection)
	{
		// Loads favorites first, then reads SHOW_FAVORITE, which defaults to false, to choose
		// between the favorite POIs and an area load.
		loadFavorites();
		boolean showFavorite = preferences.getBoolean("SHOW_FAVORITE", false);
		refreshOverlays(showFavorite, clearSelection);
	}

	@Override
	public final void m()
	{
		// Same refresh as onSizeChanged, but the selection is cleared as well.
		refreshFavorites(true);
	}

	public void refreshOverlays(boolean showFavorite, boolean clearSelection)
	{
		// Favorites replace primaryOverlay's items synchronously on the calling thread; otherwise
		// an area load is started in the background.
		if (showFavorite)
		{
			List<MarkerItem> items = primaryOverlay.getItems();
			items.clear();
			PoiQueries.loadFavoritePois((List) items, this, dataSource);
			getOverlayController().l();
		}
		else
			loadItemsAsync();
	}

	@Override
	public final boolean a(MotionEvent event)
	{
		if (poiOverlay != null)
		{
			if (poiOverlay.a(event, this))
			{
				a(poiOverlay);
				return poiOverlay.a(this);
			}
		}
		if (labelOverlay != null)
		{
			if (labelOverlay.a(event, this))
			{
				a(labelOverlay);
				return labelOverlay.a(this);
			}
		}
		if (balloonOverlay != null)
		{
			if (balloonOverlay.a(event, this))
			{
				a(balloonOverlay);
				return balloonOverlay.a(this);
			}
		}
		boolean ret = super.a(event);
		// When the inherited handler also returns false, the selection is cleared and redrawn.
		if (!ret)
		{
			clearSelection(true);
		}
		return ret;
	}

	/**
	 * Called once for each valid cursor row in loadCursorItems; the result goes into poiOverlay.
	 */
	protected abstract org.mapsforge.android.maps.c.f createOverlay(AirportGate item);

	protected synchronized void loadItemsAsync()
	{
		// Without bounds no load starts, and any task already running is left alone.
		if (mapTileDef == null)
			return;

		if (loadTask != null)
		{
			// A new request cancels the previous task with interruption, so only the newest load
			// reaches onPostExecute.
			loadTask.cancel(true);
			loadTask = null;
		}

		loadTask = new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected void onPreExecute()
			{
			}

			@Override
			protected Boolean doInBackground(Void... aurl)
			{
				return loadItems();
			};

			private Boolean loadItems()
			{
				try
				{
					// Filled by PoiQueries on the worker thread.
					List<MarkerItem> result = Collections.synchronizedList(new ArrayList<MarkerItem>());
					Cursor cursor = null;
					try
					{
						org.mapsforge.android.maps.MapViewPosition mapPos = getMapViewPosition();
						// Filtering applies when the current level, the same b value getZoomLevel
						// returns, is at most max minus 2; with a maximum of 20, level 18 filters
						// and level 19 does not.
						boolean filterBySubjects = (mapPos.b() <= getZoomLevelMax() - 2);

						if (filterBySubjects)
						{
							cursor = GuideSubject.getSubjectsOnMap(dataSource);
							ArrayList<Integer> kindsOnMap = new ArrayList<Integer>();
							// Collects the subject ids on the map and stops early if the view is
							// destroyed meanwhile.
							while (cursor != null && cursor.moveToNext() && !destroyed)
							{
								int columnIndex = cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP");
								kindsOnMap.add(cursor.getInt(columnIndex));
							}
							PoiQueries.loadPoisInArea(mapPos.a(), (List) result, BaseMapView.this, kindsOnMap, dataSource);
						}
						else
						{
							PoiQueries.loadPoisInArea(mapPos.a(), (List) result, BaseMapView.this, dataSource);
						}

						// Replaced on the worker thread before onPostExecute runs, so a cancelled
						// task's items still land here.
						primaryOverlay.setItems(result);
						return true;
					}
					catch (Exception e)
					{
						AndroidUtils.reportException(e, false);
					}
					finally
					{
						// The finally block runs on both the success and the failure path.
						AndroidUtils.closeCursor(cursor);
					}
				}
				catch (Exception e)
				{
					AndroidUtils.reportException(e, false);
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean loaded)
			{
				// Runs only after a successful load that wasn't cancelled and when n() is false.
				if (loaded && !isCancelled() && !n())
				{
					List<MarkerItem> items = secondaryOverlay.getItems();
					// Moves the start and end markers back to the end of secondaryOverlay's list
					// after each load.
					if (startItem != null)
					{
						items.remove(startItem);
						items.add(startItem);
					}
					if (endItem != null)
					{
						items.remove(endItem);
						items.add(endItem);
					}
					getOverlayController().l();
				}
			}
		};
		loadTask.execute();
	}

	final public PaintedDrawableItem createTapItem(AirportGate city)
	{
		// Tap marker drawn from the gate's subtitle; a tap centers and zooms through onItemTapped,
		// and a long press is consumed with no action.
		return new PaintedDrawableItem(city)
		{
			@Override
			public Drawable getDrawable(org.mapsforge.geo.GeoCoordinate item)
			{
				return MarkerViewFactory.createTapMarker(((AirportGate) item).subtitle, (AirportGate) item, getProjection(), getContext());
			}

			@Override
			public boolean isTappable()
			{
				onItemTapped((AirportGate) item);
				return true;
			}

			@Override
			public boolean onLongPress()
			{
				return true;
			}
		};
	}

	final public void onItemTapped(AirportGate item)
	{
		// Needs an item, a DAO and known bounds; otherwise the tap changes nothing.
		if (item != null && dataSource != null && mapTileDef != null)
		{
			getMapViewPosition().b(item);
			// Zooms to the stored box's maxZoom, makes the item's kind the main city, and writes
			// the stored map mode and coordinate values shown for mode 2.
			byte zoom = (byte) mapTileDef.maxZoom;
			getMapViewPosition().a(zoom);
			City.setMainCity(dataSource, item.kind);

			AppPreferences.setMapModeFor(2, -1, dataSource.context);
			AppPreferences.resetZoom22(dataSource.context);
			AppPreferences.setMapLatitude(-1.0, 2, dataSource.context);
			AppPreferences.setMapLongitude(-1.0, 2, dataSource.context);

		}
	}

	public final double[] drawRoute(ArrayList<org.mapsforge.geo.GeoCoordinate> itemizedOverlays, boolean zoomToBounds)
	{
		double values[] = null;
		// Raises primaryOverlay's minimum zoom to the routing value until resetOverlays lowers it
		// again.
		primaryOverlay.setMinZoom(getDefaultZoomMinLevelOnRouting());

		// The previous route or street path is discarded, and a single RouteOverlay is added.
		List<org.mapsforge.android.maps.c.f> list = routeOverlay.e();
		list.clear();
		list.add(new RouteOverlay(itemizedOverlays));

		if (zoomToBounds && itemizedOverlays != null)
		{
			try
			{
				// The zoom and center values are only returned for the caller to apply; null
				// results when zoomToBounds is false, the list is null or empty, or MapUtils
				// throws.
				if (itemizedOverlays.size() > 0)
				{
					values = MapUtils.zoomCenterForPoints(itemizedOverlays, this);
				}
			}
			catch (Exception e)
			{
				AndroidUtils.reportException(e, false);
			}
		}

		return values;
	}

	/**
	 * Undoes drawRoute: restores the default minimum zoom and clears the routing position and
	 * route overlays.
	 */
	public final void resetOverlays()
	{
		if (primaryOverlay != null)
		{
			primaryOverlay.setMinZoom(getDefaultZoomMinLevel());
		}
		if (userPositionOverlay != null)
		{
			userPositionOverlay.clear();
		}
		if (routeOverlay != null)
		{
			routeOverlay.d();
		}
		getOverlayController().l();
	}

	public Location getLastLocation()
	{
		Location location = null;
		if (myLocationOverlay != null)
		{
			location = myLocationOverlay.getLocation();
		}
		return location;
	}

	public void setStreeViewPath(ArrayList<ArrayList<org.mapsforge.geo.GeoCoordinate>> overlays)
	{
		// Draws the path without moving the map.
		drawStreetView(overlays, false);
	}

	final public void drawStreetView(ArrayList<ArrayList<org.mapsforge.geo.GeoCoordinate>> overlays, boolean zoomToBounds)
	{
		List<org.mapsforge.android.maps.c.f> list = routeOverlay.e();
		list.clear();
		list.add(new PolylineOverlay(overlays));

		if (zoomToBounds)
		{
			double[] values = MapUtils.zoomCenterForRoutes(overlays, this);
			// Figure out a square region around the current center to display context
			int zoomLevel = (int) Math.max(values[0], mapTileDef.minZoom);

			boolean contained = mapTileDef.containsCoordinates(values[1], values[2]);
			// When the center falls outside the current box, the box found at that point sets the
			// floor instead; a minZoom of 8 there keeps 10.
			if (!contained)
			{
				BoundingBox cityDefinition = BoundingBox.loadAtLocation(new org.mapsforge.geo.GeoCoordinate(values), TripDao.getInstance(getApplicationContext()));
				if (cityDefinition != null)
				{
					zoomLevel = (int) Math.max(values[0], cityDefinition.minZoom);
				}
			}
			org.mapsforge.android.maps.MapViewPosition manager = getMapViewPosition();
			manager.a((byte) zoomLevel);
			manager.a(new org.mapsforge.geo.GeoCoordinate(values[1], values[2]));
		}
	}

	public final void updateLocation(Location location)
	{
		// Routing-position updates are dropped until getUserPositionRouting has created the
		// overlay and after c() has nulled it.
		if (userPositionOverlay == null)
			return;

		userPositionOverlay.updatePosition(location);
	}

	/**
	 * The dataSource parameter shadows the field and is used here only by resolveSubjectId; the
	 * selection, POI items and route list are all cleared first.
	 */
	public final void loadCursorItems(Cursor cursor, int selectedIndex, TripDao dataSource, boolean zoomToItems, int poiToDisplay)
	{
		if (poiOverlay == null)
			return;

		clearSelection(true);
		List itemizedOverlays = poiOverlay.getItems();
		itemizedOverlays.clear();

		List<org.mapsforge.android.maps.c.f> list = routeOverlay.e();
		list.clear();
		Context context = getApplicationContext();
		AppPaths paths = AppPaths.getInstance(context);
		AppSettings.getInstance(context);
		String kmlFilePath = paths.getKmlPath(AppSettings.getAppNameLower(), poiToDisplay, selectedIndex);
		// An existing KML file supplies the route lines; without one, the route joins the cursor's
		// valid points in row order.
		boolean fileExists = new File(kmlFilePath).exists();

		ArrayList<org.mapsforge.geo.GeoCoordinate> itemizedPoints = new ArrayList<org.mapsforge.geo.GeoCoordinate>();

		AndroidUtils.noOp();

		if (cursor != null)
		{
			// Rewinding to -1 lets moveToNext start at the first row whatever position the caller
			// left.
			cursor.moveToPosition(-1);
		}

		// Stops at the end of the cursor, once poiOverlay is null, or when n() becomes true.
		while (cursor != null && poiOverlay != null && cursor.moveToNext() && !n())
		{
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			float rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
			String label = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
			// The picture column is optional; a missing column gives -1 and leaves the path null,
			// while every other column read here is assumed to exist.
			int tempPictureIndex = cursor.getColumnIndex("ZA_ZPICTURE");
			String picturePath = null;
			if (tempPictureIndex >= 0)
			{
				picturePath = cursor.getString(tempPictureIndex);
			}

			PointOfInterest poi = new PointOfInterest(id);
			poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
			poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));

			// Rows that fail isValid get no marker and don't join the route or the zoom points.
			if (poi.isValid())
			{
				poi.mtripId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
				poi.name = label;
				poi.rating = rating;
				poi.picture = picturePath;
				poi.categoryName = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
				poi.sortOrder = cursor.getInt(cursor.getColumnIndex("ZVISIT_ZORDERINPERIOD"));
				// One-based row position, so the third row gets 3.
				poi.sortIndex = cursor.getPosition() + 1;
				poi.subjectId = PointOfInterest.resolveSubjectId(cursor, cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP")), dataSource);
				int periodType = cursor.getInt(cursor.getColumnIndex("ZVISIT_ZPERIODTYPE"));
				poi.periodType = periodType;
				poi.color = AndroidUtils.parseColorSafe(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")));
				poi.symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
				poi.hasYelp2 = cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));
				poi.selectedIndex = selectedIndex;
				poi.cityAreaName = cursor.getString(cursor.getColumnIndex("ZCITYAREA_ZNAME"));
				poi.creatorId = cursor.getInt(cursor.getColumnIndex("ZVISIT_ZCREATORID"));
				AirportGate item = new AirportGate(poi);
				itemizedPoints.add(poi);

				itemizedOverlays.add(createOverlay(item));
			}
		}

		if (fileExists)
		{
			File kmlFile = null;
			try
			{
				kmlFile = new File(kmlFilePath);
				KmlStreamReader kmlStreamReader = KmlStreamReader.parse(new FileInputStream(kmlFile));
				for (Placemark placemark : kmlStreamReader.getPlacemarks())
				{
					boolean stopped = n() ? true : false;
					if (stopped)
					{
						break;
					}

					ArrayList<org.mapsforge.geo.GeoCoordinate> points = new ArrayList<org.mapsforge.geo.GeoCoordinate>();
					String cordinateLine = placemark.getCoordinates();
					if (!AppUtils.isBlank(cordinateLine))
					{
						// Points are separated by single spaces and used only when there are at
						// least two; a placemark with one point still adds an empty RouteOverlay.
						String[] cordinates = cordinateLine.split(" ");
						if (cordinates != null && cordinates.length > 1)
						{
							for (String cor : cordinates)
							{
								if (n())
								{
									break;
								}

								// Coordinates are stored as "longitude,latitude"
								String[] latLong = cor.split(",");
								if (latLong != null && latLong.length > 1)
								{

									// A tuple "4.9,52.3" gives latitude 52.3 and longitude 4.9; a
									// non-numeric part throws NumberFormatException, which the
									// FileNotFoundException catch does not handle.
									org.mapsforge.geo.GeoCoordinate pt = new org.mapsforge.geo.GeoCoordinate(Double.valueOf(latLong[1]), Double.valueOf(latLong[0]));
									points.add(pt);
									itemizedPoints.add(pt);
								}
							}
						}

						RouteOverlay routeOverlayItem = new RouteOverlay(points);
						list.add(routeOverlayItem);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				AndroidUtils.reportException(e, false);
			}
		}
		else
		{
			// Without a KML file, the route is a straight line through the POIs in row order.
			RouteOverlay routeOverlayItem = new RouteOverlay(itemizedPoints);
			list.add(routeOverlayItem);
		}

		if (n())
		{
			return;
		}

		if (zoomToItems)
		{
			// The zoom points include the POIs and, when a KML file exists, every route point.
			zoomToItems(itemizedPoints);
		}
	}

	final public void zoomToItems(ArrayList<org.mapsforge.geo.GeoCoordinate> itemizedPoints)
	{
		try
		{
			if (itemizedPoints != null && itemizedPoints.size() > 0)
			{
				// values holds the zoom, latitude and longitude; a null or empty list only calls
				// l.
				double[] values = MapUtils.zoomCenterForPoints(itemizedPoints, this);
				byte zoomLevel = (byte) values[0];
				getMapViewPosition().a(zoomLevel);
				getMapViewPosition().a(new org.mapsforge.geo.GeoCoordinate(values[1], values[2]));
			}
			else
			{
				l();
			}
		}
		catch (Exception e)
		{
			AndroidUtils.reportException(e, false);
		}
	}

	protected void addOverlays()
	{
		// The list order here is the order the overlays were added; location, routing position,
		// favorite, POI and label overlays are added without a contains check.
		List<org.mapsforge.android.maps.c.d> overlays = getOverlays();
		// User's location & routing position overlays
		overlays.add(getMyLocationOverlay());
		overlays.add(getUserPositionRouting());

		if (routeOverlay != null && !overlays.contains(routeOverlay))
			overlays.add(routeOverlay);

		if (!overlays.contains(primaryOverlay))
			overlays.add(primaryOverlay);
		if (!overlays.contains(secondaryOverlay))
			overlays.add(secondaryOverlay);

		if (balloonOverlay != null)
		{
			// Removing before adding keeps a single copy of the balloon overlay.
			overlays.remove(balloonOverlay);
			overlays.add(balloonOverlay);
		}

		SettingsManager settings = SettingsManager.fromContext(getApplicationContext());
		if (settings.alertsEnabled)
			overlays.add(favoriteOverlay);

		overlays.add(poiOverlay);
		overlays.add(showLabel(null));
	}

	protected MapOverlay<AirportGate> createTapBalloonItem(AirportGate item)
	{
		// Balloon sent with marker taps; like createBalloonItem, it reloads the subtitle on every
		// draw.
		return new MapOverlay<AirportGate>(item)
		{
			@Override
			public boolean onTap()
			{
				if (balloonListener != null && item != null)
				{
					balloonListener.onBalloonTap(item);
				}
				return true;
			}

			@Override
			public Drawable getDrawable(AirportGate item)
			{
				item.subtitle = PointOfInterest.loadName(item.poiId, dataSource);
				Drawable result;
				// A "coupon" note, matched in any case, selects the coupon layout; otherwise
				// category 900000 gets the default font and all other categories get the subjects
				// font.
				if ("coupon".equalsIgnoreCase(item.note))
				{
					result = MarkerViewFactory.createBalloon(item, getProjection(), getContext(), R.layout.custom_balloon_overlay_osm_coupon,
							FontCache.getMtripSubjectsFont(getContext()));
				}
				else if (item.category == 900000)
				{
					result = MarkerViewFactory.createBalloon(item, getProjection(), getContext(), R.layout.custom_balloon_overlay_osm, null);
				}
				else
					result = MarkerViewFactory.createBalloon(item, getProjection(), getContext(), R.layout.custom_balloon_overlay_osm,
							FontCache.getMtripSubjectsFont(getContext()));
				return result;
			}
		};
	}


	/**
	 * A marker of the default kind, drawn like MarkerItem; the browse map gives it to items that do
	 * not come from its own tile source.
	 */
	public class EnhancedMarkerItemDefault extends MarkerItem
	{
		public EnhancedMarkerItemDefault(AirportGate item)
		{
			super(item);
		}
	}

	// MapView2
	@Override
	public void pause()
	{
	}

	@Override
	public void resume()
	{
		// Does nothing once the view is destroyed, because this class's l checks the flag.
		l();
	}

	@Override
	public org.mapsforge.a.a.b getMapPosition()
	{
		return getMapViewPosition().d();
	}

	@Override
	public void centerOn(Location l, byte zoomLevel)
	{
		// l must be non-null; the zoom is set before the center.
		getMapViewPosition().a(zoomLevel);
		getMapViewPosition().a(l.getLatitude(), l.getLongitude());
	}

	@Override
	public void updateLocation(Location l, boolean recenter)
	{
		// recenter goes to a as hasFix, which that method ignores, so recentring happens only here
		// and only for a non-null location.
		a(l, recenter);
		if (recenter && l != null)
		{
			getMapViewPosition().a(l.getLatitude(), l.getLongitude());
		}
	}

	@Override
	public void zoomToBounds(BoundingBox b, boolean animated, boolean autodetect)
	{
		// animated becomes zoomToBounds and autodetect becomes relayout.
		a(b, animated, autodetect);
	}

	@Override
	public void release()
	{
		c();
	}

	@Override
	public byte getZoomLevel()
	{
		return getMapViewPosition().b();
	}

	@Override
	public org.mapsforge.geo.GeoCoordinate getCenterPoint()
	{
		org.mapsforge.a.a.b position = getMapViewPosition().d();
		// Returns null when the position's d() is null instead of throwing.
		return position == null ? null : position.a;
	}

	/** Loads the map file and shows the selected map box. */
	public void loadDefaultTiles()
	{
		loadMapFile();
		// Passes true for both zoomToBounds and relayout.
		a(BoundingBox.loadSelected(dataSource), true, true);
	}

	public final void redraw()
	{
		getOverlayController().l();
	}

	/** The two zoom buttons zoom the map in and out by one level. */
	public final void setZoomButtons(View plus, View minus)
	{
		plus.setVisibility(View.VISIBLE);
		minus.setVisibility(View.VISIBLE);
		plus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getMapViewPosition().e();
			}
		});
		minus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Level 14 becomes 13; nothing stops level 0 from turning into (byte) -1.
				getMapViewPosition().a((byte) (getMapViewPosition().b() - 1));
			}
		});
	}

	/**
	 * Shows one marker for a point, labelled, with the item's category, icon and subtitle; a
	 * highlighted one is also centred.
	 */
	public final void addMarker(org.mapsforge.geo.GeoCoordinate point, String label, int category, int priority, String subtitle, boolean highlighted)
	{
		// An AirportGate argument is reused and its fields are overwritten in place; any other
		// point gets a new gate at its coordinates.
		AirportGate item = point instanceof AirportGate ? (AirportGate) point : new AirportGate(point.getLatitude(), point.getLongitude());
		item.name = label;
		item.description = label;
		item.category = category;
		item.priority = priority;
		item.subtitle = subtitle;
		// hasSubtitle is true exactly when a subtitle was given.
		item.hasSubtitle = subtitle != null;
		MarkerItem marker = createItem(item);
		List<MarkerItem> items = secondaryOverlay.getItems();
		items.remove(marker);
		items.add(marker);
		// A highlighted marker gets the focus in secondaryOverlay and becomes the center.
		if (highlighted)
		{
			secondaryOverlay.setFocusItem(marker);
			getMapViewPosition().b(item);
		}
		getOverlayController().l();
	}

	public final void addMarker(Location l, String label, int category, int priority, String subtitle, boolean highlighted)
	{
		addMarker(new org.mapsforge.geo.GeoCoordinate(l), label, category, priority, subtitle, highlighted);
	}

	/** Shows the given markers as the map's POI items and frames them. */
	public final void showMarkers(List<org.mapsforge.android.maps.c.f> markers)
	{
		if (poiOverlay == null)
			return;
		// Passes false because zoomToItems draws after the items are replaced.
		clearSelection(false);
		poiOverlay.setItems(markers);
		ArrayList<org.mapsforge.geo.GeoCoordinate> points = new ArrayList<org.mapsforge.geo.GeoCoordinate>();
		for (org.mapsforge.android.maps.c.f marker : markers)
		{
			// Only DrawableOverlayItem markers add points for framing; with none, zoomToItems
			// falls back to l.
			if (marker instanceof DrawableOverlayItem)
				points.add(((DrawableOverlayItem) marker).getItem());
		}
		zoomToItems(points);
	}
}
