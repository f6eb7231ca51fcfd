// Stand-in for Google Maps (play-services-maps; the served builds are AndroidX only): draws nothing; holds the
// camera (Web Mercator, 256-pixel world at zoom 0), the markers and the listeners the code sets.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
	public interface InfoWindowAdapter { View getInfoWindow(Marker marker); View getInfoContents(Marker marker); }
	public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }

	private final SupportMapFragment fragment;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private final UiSettings uiSettings = new UiSettings();
	final List<Marker> markers = new ArrayList<>();
	boolean myLocationEnabled;
	int paddingLeft, paddingTop, paddingRight, paddingBottom;
	OnMarkerClickListener markerClickListener;
	InfoWindowAdapter infoWindowAdapter;
	OnInfoWindowClickListener infoWindowClickListener;

	GoogleMap(SupportMapFragment fragment) { this.fragment = fragment; }

	public CameraPosition getCameraPosition() { return camera; }

	public void moveCamera(CameraUpdate update) {
		if (update.bounds == null) {
			camera = new CameraPosition(update.target, Math.max(2, Math.min(21, update.zoom)));
			return;
		}
		final View v = fragment.getView();
		// Before layout the view is 0 by 0, so this stub fits the bounds into 256 by 256 pixels,
		// where the real GoogleMap throws IllegalStateException for newLatLngBounds(bounds,
		// padding) until the map has a size.
		final int w = v != null && v.getWidth() > 0 ? v.getWidth() : 256, h = v != null && v.getHeight() > 0 ? v.getHeight() : 256;
		final double x1 = x(update.bounds.southwest.longitude), x2 = x(update.bounds.northeast.longitude);
		final double y1 = y(update.bounds.southwest.latitude), y2 = y(update.bounds.northeast.latitude);
		final double fit = Math.min(Math.max(1, w - paddingLeft - paddingRight - 2 * update.padding) / Math.abs(x2 - x1),
				Math.max(1, h - paddingTop - paddingBottom - 2 * update.padding) / Math.abs(y2 - y1));
		final LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - (y1 + y2) / 256)))), (x1 + x2) / 2 / 256 * 360 - 180);
		camera = new CameraPosition(center, Double.isInfinite(fit) ? 21 : (float) Math.max(2, Math.min(21, Math.log(fit) / Math.log(2))));
	}

	private static double x(double lon) { return (lon + 180) / 360 * 256; }
	private static double y(double lat) {
		final double r = Math.toRadians(lat);
		return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * 256;
	}

	/**
	 * Jumps straight to the end position, where the real map animates over time.
	 */
	public void animateCamera(CameraUpdate update) { moveCamera(update); }

	public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

	public UiSettings getUiSettings() { return uiSettings; }

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void clear() { markers.clear(); }

	public void setPadding(int left, int top, int right, int bottom) {
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
	public void setInfoWindowAdapter(InfoWindowAdapter a) { infoWindowAdapter = a; }
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }
}
