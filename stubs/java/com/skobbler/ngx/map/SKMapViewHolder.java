// Stand-in for the map SDK (com.skobbler.ngx): holds the map surface and its callout. It reports the
// surface as created once it is attached (again after each pause/resume) and hands the listeners to the surface.
package com.skobbler.ngx.map;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.maplistener.SKAnnotationListener;
import com.skobbler.ngx.map.maplistener.SKCompassListener;
import com.skobbler.ngx.map.maplistener.SKCurrentPositionSelectedListener;
import com.skobbler.ngx.map.maplistener.SKMapInternationalisationListener;
import com.skobbler.ngx.map.maplistener.SKMapRegionChangedListener;
import com.skobbler.ngx.map.maplistener.SKMapSurfaceCreatedListener;
import com.skobbler.ngx.map.maplistener.SKMapTapListener;
import com.skobbler.ngx.map.maplistener.SKObjectSelectedListener;
import com.skobbler.ngx.map.maplistener.SKPanListener;
import com.skobbler.ngx.map.maplistener.SKZoomListener;

public class SKMapViewHolder extends FrameLayout {
	public enum SKAttributionPosition { BOTTOM_LEFT, BOTTOM_RIGHT }

	private final SKMapSurfaceView surface;
	private final SKCalloutView callout;
	private SKMapSurfaceCreatedListener surfaceCreatedListener;
	private boolean created;
	SKAttributionPosition attributionPosition;

	public SKMapViewHolder(Context context) { this(context, null); }

	public SKMapViewHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		surface = new SKMapSurfaceView(context);
		callout = new SKCalloutView(context);
		callout.setVisibility(GONE);
		addView(surface);
		addView(callout);
	}

	public SKMapSurfaceView getMapSurfaceView() { return surface; }
	public SKCalloutView getCalloutView() { return callout; }

	public void onPause() { created = false; }
	public void onResume() { reportSurface(); }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		reportSurface();
	}

	private void reportSurface() {
		if (created || surfaceCreatedListener == null || !isAttachedToWindow()) return;
		created = true;
		final SKMapSurfaceCreatedListener listener = surfaceCreatedListener;
		post(() -> listener.onSurfaceCreated(this));
	}

	public void setAttributionsLayout(Context context, SKAttributionPosition position) { attributionPosition = position; }

	public void setCenterAndZoom(Location center, byte zoom) {
		surface.changeMapVisibleRegion(new SKCoordinateRegion(new SKCoordinate(center.getLatitude(), center.getLongitude()), zoom), false);
	}

	public void setMapSurfaceCreatedListener(SKMapSurfaceCreatedListener l) { surfaceCreatedListener = l; reportSurface(); }
	public void setMapAnnotationListener(SKAnnotationListener l) { surface.annotationListener = l; }
	public void setMapTapListener(SKMapTapListener l) { surface.tapListener = l; }
	public void setCompassListener(SKCompassListener l) { surface.compassListener = l; }
	public void setPanListener(SKPanListener l) { surface.panListener = l; }
	public void setZoomListener(SKZoomListener l) { surface.zoomListener = l; }
	public void setMapRegionChangedListener(SKMapRegionChangedListener l) { surface.regionListener = l; }
	public void setCurrentPositionSelectedListener(SKCurrentPositionSelectedListener l) { surface.positionListener = l; }
	public void setObjectSelectedListener(SKObjectSelectedListener l) { surface.objectListener = l; }
	public void setInternationalisationListener(SKMapInternationalisationListener l) { surface.internationalisationListener = l; }
}
