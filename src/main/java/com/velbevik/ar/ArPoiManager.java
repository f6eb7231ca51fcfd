package com.velbevik.ar;

import com.velbevik.ar.views.PoiView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the augmented view shows: the POI views around the user, the selected one, and the
 * device heading (azimuth and pitch in degrees) and camera field of view they are placed with.
 */
public final class ArPoiManager {

	private static final List<PoiView> poiViews = new CopyOnWriteArrayList<PoiView>();
	private static int selectedPoiId = -1;
	private static volatile float azimuth;
	private static volatile float pitch;
	private static volatile float fieldOfView = 60f;

	private ArPoiManager() {
	}

	public static List<PoiView> getPoiViews() {
		return poiViews;
	}

	public static void setPoiViews(List<PoiView> views) {
		poiViews.clear();
		poiViews.addAll(views);
	}

	public static void clear() {
		poiViews.clear();
	}

	public static int getSelectedPoiId() {
		return selectedPoiId;
	}

	public static void setSelectedPoiId(int poiId) {
		selectedPoiId = poiId;
	}

	public static void setOrientation(float azimuthDegrees, float pitchDegrees) {
		azimuth = azimuthDegrees;
		pitch = pitchDegrees;
	}

	public static float getAzimuth() {
		return azimuth;
	}

	public static float getPitch() {
		return pitch;
	}

	public static void setFieldOfView(float degrees) {
		if (degrees > 0) fieldOfView = degrees;
	}

	public static float getFieldOfView() {
		return fieldOfView;
	}
}
