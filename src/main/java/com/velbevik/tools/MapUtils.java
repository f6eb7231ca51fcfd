package com.velbevik.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.view.ViewConfiguration;

import com.aruba.guide.R;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.osm.views.mapview.CompactMapView;
import org.mapsforge.geo.GeoCoordinate;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Provides basic map-related utility tools and methods.
 *
 */
public final class MapUtils {

    /**
     * Read once, at class load, from the platform zoom-controls timeout, in milliseconds.
     */
    public static final long ZOOM_CONTROLS_TIMEOUT= ViewConfiguration.getZoomControlsTimeout();
    
    /**
     * Regular expression pattern matching a comma.
     */
    public static final Pattern COMMA_PATTERN= Pattern.compile(",");
    
    /**
     * Regular expression pattern matching a pipe.
     */
    public static final Pattern PIPE_PATTERN= Pattern.compile("\\|");
    
    /**
     * Returns the bounding box around the specified point.
     * 
     * @param location the location
     * @param radiusInMeters the radius in meters
     * @return the bounds within the given radius, of the given location
     */
    public static BoundingBox boundingBoxAround(final GeoCoordinate location, double radiusInMeters) {
    	// Returns null for a null location instead of a box.
    	if (location == null)
			return null;

		final double lat = location.getLatitude();
        final double lon = location.getLongitude();
        
		// Uses 1e-05 degrees per meter, applied to both axes alike. A 500 m radius gives plus or
		// minus 0.005 degrees.
		final double degreeScale= 1e-05 * radiusInMeters;
		
        final double lat1= lat - degreeScale;
        final double lat2= lat + degreeScale;
        
        final double lon1= lon - degreeScale;
        final double lon2= lon + degreeScale;
        
        final BoundingBox context= new BoundingBox(lat1, lat2, lon1, lon2);
		return context;
    }
    
    /**
	 * Checks if the specified locations are essentially the same.
	 */
	public static boolean isSameLocation(final Location location, final Location other) {
		// Exact equality on latitude, longitude and accuracy; false if either is null.
		return ((location != null) && (other != null))
			   && 
			   ((location.getLatitude() == other.getLatitude()) && (location.getLongitude() == other.getLongitude()))
			   &&
			   (location.getAccuracy() == other.getAccuracy());
	}

	/**
	 * Checks if the specified points are essentially the same.
	 */
	public static boolean isSamePoint(final GeoCoordinate point, final GeoCoordinate other) {
		return ((point != null) && (other != null))
			   && 
			   ((point.getLatitude() == other.getLatitude()) && (point.getLongitude() == other.getLongitude()));
	}

	/**
	 * Calculate the surface distance betwen two coordinates, in meters.
	 */
	public static double distanceMeters (double lat1, double lon1, double lat2, double lon2) {
		// distanceBetween writes meters into results[0]. One slot is enough because no bearings
		// are requested.
		float[] results= new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		return (double) results[0];
	}

	/**
	 * Calculates the bearing from one coordinate to another, in radians.
	 */
	public static double bearing (final GeoCoordinate from, final GeoCoordinate to) {
		// Neither point may be null; unlike distanceBetween there is no null guard.
		double degBearing;
		final double lat1= from.getLatitude();
		final double lon1= from.getLongitude();
		final double lat2= to.getLatitude();
		final double lon2= to.getLongitude();
		final double distance= distanceMeters(lat1, lon1, lat2, lon2);
		
		// Returning early here also keeps the division by distance below away from zero.
		if (distance == 0) //same point
			return 0d;
		else if (lon1 == lon2) //same longitude
			degBearing= 0d;
		else {
			// east-west distance, measured along the target's parallel
			final double radLat2= lat2 * 3.1415926536 / 180;
			final double sinRadLat2= Math.sin(radLat2);
			final double cosRadLat2= Math.cos(radLat2);
			
			// Despite its name, this holds an east-west length in meters: the central angle times
			// the 6378137 m earth radius. It is negative when the target lies east.
			degBearing= Math.acos(
				(sinRadLat2 * sinRadLat2) 
				+ 
				(cosRadLat2 * cosRadLat2 * Math.cos((lon1 - lon2) * 3.1415926536 / 180))
			) * 6.378137E06;
			
			if (lon1 < lon2)
				degBearing= -degBearing;
		}
		
		// The angle comes from the east-west share of the full distance. It is mirrored to 2π
		// minus itself when the target is further north.
		double radBearing= Math.acos(degBearing / distance);
		
		if (lat1 < lat2)
			radBearing= 6.2831853072 - radBearing;
		
		return radBearing;
	}

	/**
	 * Calculates the surface distance between two points, in meters.
	 * 
	 * @return the distance, or -1 if either point is null
	 */
	public static double distanceBetween(final GeoCoordinate from, final GeoCoordinate to) {
		// -1 marks a null argument, so callers must check for it before using the value as a
		// distance.
		return (from == null || to == null)? -1d:
			MapUtils.distanceMeters(
				from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude()
			);
	}

	public static double angularToMeters(double angularDistance) {
		// The input is taken as the cosine of a central angle, valid in [-1, 1]. The result is
		// that angle times the earth radius in meters.
		return Math.acos(angularDistance) * 6.378137E06;
	}

	/**
	 * @param context
	 * @param distanceInMeters the distance, in meters
	 * @param metricUnits true for metric units, false for imperial units
	 * @return the formatted distance, with its units
	 */
	public static String formatDistance(final Context context, final double distanceInMeters, final boolean metricUnits) {
		String units= context.getString(R.string.Km);
		double scale= 1609.344; //miles
		
		final DecimalFormat format;
        
		// Up to 500 m metric shows whole meters, and up to 200 m imperial shows whole feet. Beyond
		// that it shows km or miles, with two decimals below one unit. Example: 800 m metric gives
		// 0.8 km. 1000 m imperial gives about 0.62 mi.
		if (metricUnits && distanceInMeters <= 500) {
			units= context.getString(R.string.m);
			scale= 1; //meters
			format= AppPreferences.getInstance(context).wholeNumberFormat;
		}
		else if (!metricUnits && distanceInMeters <= 200) {
			units= context.getString(R.string.ft);
			// Meters per foot, so 150 m shows as about 492 ft.
			scale= 0.304799999536704; //feet
			format= AppPreferences.getInstance(context).wholeNumberFormat;
		}
		else if (!metricUnits){
			units= context.getString(R.string.mi);
			format= (distanceInMeters < scale)?
				AppPreferences.getInstance(context).twoDecimalFormat:
				AppPreferences.getInstance(context).wholeNumberFormat;
		}
		else {
			format= (distanceInMeters < 1000d)?
				AppPreferences.getInstance(context).twoDecimalFormat:
				AppPreferences.getInstance(context).wholeNumberFormat;
			scale= 1e3; //km
		}
		
		final String formatted= format.format(distanceInMeters / scale) + " " + units;
		return formatted;
	}

	/**
	 * Suggestion of center and zoom, based on a collection of points.
	 * 
	 * @param pins
	 * @param mapView
	 * @return the computed [zoom, lat, lon]
	 */
	public static double[] zoomCenterForPoints(final ArrayList<GeoCoordinate> pins, final BaseMapView mapView) {
		// These start outside any real coordinate. If no pin falls inside the tile bounds, they
		// reach zoomCenterForBounds unchanged.
		double minY= 10000;
		double maxY= -10000;
		
		double minX= 10000;
		double maxX= -1000;
        	        	
        BoundingBox bounds= mapView.getMapTileDef();
        // A null list is treated as empty.
        for (int i= 0; (pins != null) && (i < pins.size()); i++) {
        	final GeoCoordinate point= pins.get(i);
        	// Pins outside the map's tile bounds affect neither the extent nor the center.
        	if (!bounds.containsPoint(point))
        		continue;
        	
        	final double lat= point.getLatitude();
        	final double lon= point.getLongitude();
        	
            minY= Math.min(minY, lat);
            maxY= Math.max(maxY, lat);
            
            minX= Math.min(minX, lon);
            maxX= Math.max(maxX, lon);
        }
		
		return zoomCenterForBounds(mapView, minY, maxY, minX, maxX, false);
	}

	/**
	 * Suggestion of center and zoom, based on a collection of routes.
	 * 
	 * @param routes
	 * @param mapView
	 * @return the computed [zoom, lat, lon]
	 */
	public static double[] zoomCenterForRoutes(final ArrayList<ArrayList<GeoCoordinate>> routes, final BaseMapView mapView) {
		double South= 10000;
		double North= -10000;
		
		double West= 10000;
		double East= -1000;
		
		// routes must not be null. Null inner lists are skipped, and points are not checked
		// against the tile bounds.
		for (ArrayList<GeoCoordinate> linePoints: routes) {
			if (linePoints == null) continue;
			
	        for (GeoCoordinate point : linePoints) { 
	        	final double lat= point.getLatitude();
	        	final double lon= point.getLongitude();
	        	
	            South= Math.min(South, lat);
	            North= Math.max(North, lat);
	            
	            West= Math.min(West, lon);
	            East= Math.max(East, lon);
	        }
		}

		return zoomCenterForBounds(mapView, South, North, West, East, true);
	}

	/**
	 * @param mapView
	 * @param South
	 * @param North
	 * @param West
	 * @param East
	 * @param fitIndex
	 * @return [zoom, latitude, longitude]
	 */
	public static double[] zoomCenterForBounds(final BaseMapView mapView, double South, double North, 
											   double West, double East, boolean fitIndex) {

		// The south-west to north-east diagonal drives the zoom choice.
		final double distanceMeters= distanceMeters(South, West, North, East);
        	
        // Both sizes only meet in the symmetric diagonal below, so which variable holds which
        // dimension does not change the result.
        long measuredHeight= mapView.getMeasuredWidth();
        long measuredWidth= mapView.getMeasuredHeight();
        
        // Both sizes are 0 before layout, so the screen size is used instead, with half its height
        // for a CompactMapView.
        if (measuredWidth == measuredHeight && measuredWidth == 0) {
        	final AppPreferences properties= AppPreferences.getInstance(mapView.getApplicationContext());
        	measuredHeight= properties.screenWidth;
        	measuredWidth= (mapView instanceof CompactMapView)? (properties.screenHeight / 2): properties.screenHeight;
        }

        byte maxIndex= mapView.getMapZoomControls().getMaxZoomLevel();        
        
        final double sheetDiagonal= Math.sqrt((double) ((measuredHeight * measuredHeight) + (measuredWidth * measuredWidth)));
        // Meters per diagonal pixel, scaled by 3.3. Example: 10 km over a 1000 px diagonal gives
        // 33, log2 is about 5.04, and the zoom is round(11.96) = 12.
        final double pixelScale= distanceMeters * 3.3 / sheetDiagonal;

        int zoom= (int) Math.round(17d - (Math.log(pixelScale) / Math.log(2d)));
        
        // Never zooms past what the zoom controls allow.
        if (zoom > maxIndex)
        	zoom= maxIndex;

        final double lat0= (North + South) / 2;
        final double lon0= (East + West) / 2;
        
        double[] zoomCenter;
        
        // The route path skips the tile-bounds check and the minimum-zoom clamp.
        if (fitIndex) {
        	zoomCenter= new double[] {
        		zoom, lat0, lon0        		
        	};
        }
        else {
            final BoundingBox bounds= mapView.getMapTileDef();
            final int minIndex= bounds.minZoom;
            
        	// If the center lies inside the tiles, zoom is raised to at least minZoom. Otherwise
        	// the tile area's own center is used at minZoom.
        	final boolean anchorIn= bounds.containsCoordinates(lat0, lon0);
			if (anchorIn) {
				if (zoom < minIndex)
					zoom= minIndex;
			
				zoomCenter= new double[] {
					zoom, lat0, lon0
				};
			}
			else {
				GeoCoordinate point= bounds.getCenter();
				zoomCenter= new double[] {
					minIndex, point.getLatitude(), point.getLongitude()
				};
			}
        }

		return zoomCenter;
	}

	public static boolean isValidLocation(final Location location) {
		return (location != null)
				&&
			isValidCoordinate(location.getLatitude(), location.getLongitude());
	}

	public static boolean isValidCoordinate(double latitude, double longitude) {
		// Rejects NaN, the exact pair (0, 0), and -500 in either coordinate; ranges are not
		// checked.
		return !Double.isNaN(latitude) && !Double.isNaN(longitude)
			   &&
			   ((latitude != 0d) || (longitude != 0d)) //don't tolerate 0, 0
		 	   &&
		 	   (latitude != -500) && (longitude != -500);  //don't tolerate -500
	}

	public static boolean isValidPoint(final GeoCoordinate point) {
		return point != null && isValidCoordinate(point.getLatitude(), point.getLongitude());
	}

	public static BitmapDrawable captureViewAsDrawable(final Context context, final View view) {
		view.measure(
			View.MeasureSpec.getSize(view.getMeasuredWidth()), 
			View.MeasureSpec.getSize(view.getMeasuredHeight())
		);
		
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// The drawing cache must be enabled for getDrawingCache. The bitmap is built from it
		// before the cache is disabled again.
		view.setDrawingCacheEnabled(true);
		
		BitmapDrawable bitmapDrawable= new BitmapDrawable(context.getResources(), Bitmap.createBitmap(view.getDrawingCache()));
		view.setDrawingCacheEnabled(false);
		
		return bitmapDrawable;
	}
	
	public static Bitmap toBitmap (final Drawable drawable) {
		// Only a BitmapDrawable is accepted; any other Drawable throws ClassCastException.
		Bitmap bitmap= ((BitmapDrawable) drawable).getBitmap();
		return bitmap;
	}
	
	/**
	 * Fetches the SK maps assets directory.
	 * 
	 * @param context
	 * @return the directory where map assets are located
	 */
	public static String getMapsDirectory(final Context context) {
		// External storage can be unavailable and return null, so internal app storage is the
		// fallback.
		File filesDir= context.getExternalFilesDir(null);
		if (filesDir == null)
			filesDir= context.getFilesDir();
		
		final String path= filesDir.toString();
		
		// The trailing slash lets callers append subfolders directly, as in "daystyle/".
		return path + "/SKMaps/";
	}

	public static double pixelScale(final double distanceMeters) {
		// Example: 800 m gives 1.1 * 800 / 80 = 11.
		final double pixelScale= 1.1 * distanceMeters / 80;
		return pixelScale;
	}
	
}
