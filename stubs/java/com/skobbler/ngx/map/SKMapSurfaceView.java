// Stand-in for the map SDK (com.skobbler.ngx): the map surface. It draws no map; it holds the annotations,
// polylines and camera (Web Mercator, 256-pixel world at zoom 0) that the code sets, reports camera changes to
// the region listener, and turns touches into the tap, annotation, position and zoom callbacks.
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.maplistener.SKAnnotationListener;
import com.skobbler.ngx.map.maplistener.SKCompassListener;
import com.skobbler.ngx.map.maplistener.SKCurrentPositionSelectedListener;
import com.skobbler.ngx.map.maplistener.SKMapInternationalisationListener;
import com.skobbler.ngx.map.maplistener.SKMapRegionChangedListener;
import com.skobbler.ngx.map.maplistener.SKMapTapListener;
import com.skobbler.ngx.map.maplistener.SKObjectSelectedListener;
import com.skobbler.ngx.map.maplistener.SKPanListener;
import com.skobbler.ngx.map.maplistener.SKZoomListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SKMapSurfaceView extends View {
	SKAnnotationListener annotationListener;
	SKMapTapListener tapListener;
	SKCompassListener compassListener;
	SKPanListener panListener;
	SKZoomListener zoomListener;
	SKMapRegionChangedListener regionListener;
	SKCurrentPositionSelectedListener positionListener;
	SKObjectSelectedListener objectListener;
	SKMapInternationalisationListener internationalisationListener;

	private final SKMapSettings settings = new SKMapSettings();
	private final Map<Integer, SKAnnotation> annotations = new LinkedHashMap<>();
	private final Map<Integer, SKPolyline> polylines = new LinkedHashMap<>();
	private SKCoordinate center = new SKCoordinate(0, 0);
	private float zoom = 1;
	private SKCoordinate currentPosition;
	boolean headingShown;
	private final GestureDetector gestures;

	public SKMapSurfaceView(Context context) {
		super(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override public boolean onDown(MotionEvent e) { if (tapListener != null) tapListener.onMapActionDown(point(e)); return true; }
			@Override public boolean onSingleTapConfirmed(MotionEvent e) { singleTap(e); return true; }
			@Override public boolean onDoubleTap(MotionEvent e) { if (tapListener != null) tapListener.onDoubleTap(point(e)); return true; }
			@Override public void onLongPress(MotionEvent e) { if (tapListener != null) tapListener.onLongPress(point(e)); }
			@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (settings.panningEnabled) moveTo(coordinateAt(width() / 2f + dx, height() / 2f + dy), zoom);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestures.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP && tapListener != null) tapListener.onMapActionUp(point(event));
		return true;
	}

	private void singleTap(MotionEvent e) {
		final float slop = 24 * getResources().getDisplayMetrics().density;
		if (currentPosition != null && positionListener != null && near(currentPosition, e, slop)) {
			positionListener.onCurrentPositionSelected();
			return;
		}
		if (annotationListener != null && zoom >= settings.minimumZoomForTapping) {
			for (SKAnnotation a : getAllAnnotations()) {
				if (a.getLocation() != null && zoom >= a.minimumZoomLevel && near(a.getLocation(), e, slop)) {
					annotationListener.onAnnotationSelected(a);
					return;
				}
			}
		}
		if (tapListener != null) tapListener.onSingleTap(point(e));
	}

	private boolean near(SKCoordinate c, MotionEvent e, float slop) {
		final double s = worldSize(zoom) / 256;
		return Math.hypot(width() / 2f + (x(c.getLongitude()) - x(center.getLongitude())) * s - e.getX(),
				height() / 2f + (y(c.getLatitude()) - y(center.getLatitude())) * s - e.getY()) <= slop;
	}

	private static SKScreenPoint point(MotionEvent e) { return new SKScreenPoint(e.getX(), e.getY()); }

	public SKMapSettings getMapSettings() { return settings; }

	/**
	 * The animate flag is ignored and the camera always jumps at once, unlike the SDK, which
	 * animates the move when the flag is true.
	 */
	public void changeMapVisibleRegion(SKCoordinateRegion region, boolean animate) { moveTo(region.center, region.zoom); }

	/**
	 * The duration is ignored and the camera jumps at once, unlike the SDK, which animates the
	 * move over the given duration.
	 */
	public void animateToLocation(SKCoordinate location, int duration) { moveTo(location, zoom); }

	public void setPositionAsCurrent(SKCoordinate position, float accuracy, boolean centerOnIt) {
		currentPosition = position;
		if (centerOnIt) moveTo(position, zoom);
	}

	public SKCoordinate getMapCenter() { return new SKCoordinate(center.getLatitude(), center.getLongitude()); }

	public void deleteAllAnnotationsAndCustomPOIs() { annotations.clear(); }

	public void clearAllOverlays() { polylines.clear(); }

	public float getZoomLevel() { return zoom; }

	public void setZoom(float zoom) { moveTo(center, zoom); }

	public void addAnnotation(SKAnnotation annotation, SKAnimationSettings animation) { annotations.put(annotation.getUniqueID(), annotation); }

	public void deleteAnnotation(int uniqueID) { annotations.remove(uniqueID); }

	public List<SKAnnotation> getAllAnnotations() { return new ArrayList<>(annotations.values()); }

	public void addPolyline(SKPolyline polyline) { polylines.put(polyline.identifier, polyline); }

	public void showHeadingIndicator(boolean show) { headingShown = show; }

	public void zoomInAt(SKScreenPoint point) {
		if (!settings.zoomingEnabled) return;
		moveTo(coordinateAt(point.x, point.y), zoom + 1);
		if (zoomListener != null) zoomListener.onMapZoomChanged((int) zoom);
	}

	/** Centers the box and takes the largest zoom at which it fits inside the view less the paddings. */
	public void fitBoundingBox(SKBoundingBox box, int left, int right, int top, int bottom) {
		final double x1 = x(box.getTopLeft().getLongitude()), x2 = x(box.getBottomRight().getLongitude());
		final double y1 = y(box.getTopLeft().getLatitude()), y2 = y(box.getBottomRight().getLatitude());
		final double fit = Math.min(Math.max(1, width() - left - right) / Math.abs(x2 - x1), Math.max(1, height() - top - bottom) / Math.abs(y2 - y1));
		moveTo(new SKCoordinate(lat((y1 + y2) / 2), lon((x1 + x2) / 2)), Double.isInfinite(fit) ? settings.maxZoom : (float) (Math.log(fit) / Math.log(2)));
	}

	public SKBoundingBox getBoundingBoxForRegion(SKCoordinateRegion region) {
		final double s = 256 / worldSize(region.zoom), cx = x(region.center.getLongitude()), cy = y(region.center.getLatitude());
		final double hw = width() / 2.0 * s, hh = height() / 2.0 * s;
		return new SKBoundingBox(new SKCoordinate(lat(cy - hh), lon(cx - hw)), new SKCoordinate(lat(cy + hh), lon(cx + hw)));
	}

	private void moveTo(SKCoordinate target, float newZoom) {
		final SKCoordinateRegion region = new SKCoordinateRegion(target, Math.max(settings.minZoom, Math.min(settings.maxZoom, newZoom)));
		if (regionListener != null) regionListener.onMapRegionChangeStarted(region);
		center = new SKCoordinate(target.getLatitude(), target.getLongitude());
		zoom = region.zoom;
		if (regionListener != null) {
			regionListener.onMapRegionChanged(region);
			regionListener.onMapRegionChangeEnded(region);
		}
	}

	private SKCoordinate coordinateAt(float px, float py) {
		final double s = 256 / worldSize(zoom);
		return new SKCoordinate(lat(y(center.getLatitude()) + (py - height() / 2f) * s), lon(x(center.getLongitude()) + (px - width() / 2f) * s));
	}

	private int width() { return getWidth() > 0 ? getWidth() : 256; }
	private int height() { return getHeight() > 0 ? getHeight() : 256; }
	private static double worldSize(float zoom) { return 256 * Math.pow(2, zoom); }
	private static double x(double lon) { return (lon + 180) / 360 * 256; }
	private static double y(double lat) {
		final double r = Math.toRadians(lat);
		return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * 256;
	}
	private static double lon(double x) { return x / 256 * 360 - 180; }
	private static double lat(double y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / 256)))); }
}
