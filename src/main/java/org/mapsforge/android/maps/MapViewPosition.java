package org.mapsforge.android.maps;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.a.b.b;
import org.mapsforge.geo.GeoCoordinate;

/**
 * The centre and zoom level of a map view. Every change is kept within the zoom limits and the
 * map limits, and redraws the view.
 */
public class MapViewPosition {
	private final MapView mapView;
	private double latitude;
	private double longitude;
	private byte zoomLevel;
	private BoundingBox limits;

	MapViewPosition(MapView mapView, byte zoomLevel) {
		this.mapView = mapView;
		this.zoomLevel = zoomLevel;
	}

	/** The visible area, from the centre, the zoom level and the view's size. */
	public synchronized BoundingBox a() {
		double x = b.g(this.longitude, this.zoomLevel);
		double y = b.a(this.latitude, this.zoomLevel);
		double halfWidth = this.mapView.getWidth() / 2d;
		double halfHeight = this.mapView.getHeight() / 2d;
		return new BoundingBox(b.pixelYToLatitude(y + halfHeight, this.zoomLevel), b.pixelYToLatitude(y - halfHeight, this.zoomLevel),
				b.pixelXToLongitude(x - halfWidth, this.zoomLevel), b.pixelXToLongitude(x + halfWidth, this.zoomLevel));
	}

	public synchronized byte b() {
		return this.zoomLevel;
	}

	public synchronized org.mapsforge.a.a.b d() {
		return new org.mapsforge.a.a.b(new GeoCoordinate(this.latitude, this.longitude), this.zoomLevel);
	}

	public void a(byte zoomLevel) {
		synchronized (this) {
			d zoomControls = this.mapView.getMapZoomControls();
			this.zoomLevel = (byte) Math.max(zoomControls.getMinZoomLevel(), Math.min(zoomControls.getMaxZoomLevel(), zoomLevel));
		}
		this.mapView.l();
	}

	/** Zooms in by one level. */
	public void e() {
		a((byte) (b() + 1));
	}

	public void a(GeoCoordinate center) {
		a(center.getLatitude(), center.getLongitude());
	}

	/** Moves the centre to the given point. */
	public void b(GeoCoordinate center) {
		a(center);
	}

	public void a(double latitude, double longitude) {
		synchronized (this) {
			setCenter(latitude, longitude);
		}
		this.mapView.l();
	}

	public void a(org.mapsforge.a.a.b mapPosition) {
		synchronized (this) {
			setCenter(mapPosition.a.getLatitude(), mapPosition.a.getLongitude());
		}
		a(mapPosition.b);
	}

	/** Moves the map by the given pixels: the content follows them, the centre goes the other way. */
	public void a(float moveHorizontal, float moveVertical) {
		synchronized (this) {
			double x = b.g(this.longitude, this.zoomLevel) - moveHorizontal;
			double y = b.a(this.latitude, this.zoomLevel) - moveVertical;
			setCenter(b.pixelYToLatitude(y, this.zoomLevel), b.pixelXToLongitude(x, this.zoomLevel));
		}
		this.mapView.getFrameBuffer().a(moveHorizontal, moveVertical);
		this.mapView.l();
	}

	synchronized void setLimits(BoundingBox limits) {
		this.limits = limits;
		setCenter(this.latitude, this.longitude);
	}

	private void setCenter(double latitude, double longitude) {
		latitude = Math.max(-b.LATITUDE_MAX, Math.min(b.LATITUDE_MAX, latitude));
		longitude = Math.max(-180, Math.min(180, longitude));
		if (this.limits != null) {
			latitude = Math.max(this.limits.minLatitude, Math.min(this.limits.maxLatitude, latitude));
			longitude = Math.max(this.limits.minLongitude, Math.min(this.limits.maxLongitude, longitude));
		}
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
