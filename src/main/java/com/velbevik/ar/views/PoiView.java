package com.velbevik.ar.views;

import android.graphics.Canvas;
import android.location.Location;

import com.velbevik.ar.ArPoiManager;
import com.velbevik.model.PointOfInterest;

/**
 * A POI on the camera view, placed by its bearing from the user against the device azimuth
 * (horizontally) and by the device pitch (vertically); nearer POIs sit lower.
 */
public abstract class PoiView {

	public PointOfInterest pointOfInterest;
	protected final String name;
	protected final double latitude;
	protected final double longitude;
	protected final int poiId;
	private float distance = -1;
	private float bearing;
	private float screenX;
	private float screenY;
	private boolean visible;

	protected PoiView(String name, double latitude, double longitude, int poiId) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.poiId = poiId;
	}

	/** Distance (metres) and bearing (degrees from north) from the given location. */
	public final void updateLocation(Location location) {
		if (location == null) return;
		float[] results = new float[2];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, results);
		distance = results[0];
		bearing = results[1];
	}

	public final float getDistance() {
		return distance;
	}

	public final float getScreenX() {
		return screenX;
	}

	public final float getScreenY() {
		return screenY;
	}

	public final boolean isVisible() {
		return visible;
	}

	public boolean isLabelVisible() {
		return visible;
	}

	/** Places the view on the canvas for the current heading; false when out of the field of view. */
	protected final boolean place(Canvas canvas) {
		float fov = ArPoiManager.getFieldOfView();
		float delta = bearing - ArPoiManager.getAzimuth();
		while (delta > 180) delta -= 360;
		while (delta < -180) delta += 360;
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		screenX = width / 2f + delta * width / fov;
		float verticalFov = fov * height / Math.max(width, 1);
		float rise = distance <= 0 ? 0 : (float) (Math.min(distance, 5000) / 5000d) * height / 4f;
		screenY = height / 2f + ArPoiManager.getPitch() * height / verticalFov - rise;
		visible = distance >= 0 && Math.abs(delta) <= fov / 2;
		return visible;
	}

	public abstract boolean contains(float x, float y);

	public abstract void drawMarker(Canvas canvas);

	public abstract void drawLabel(Canvas canvas);
}
