// Stand-in for the map SDK (com.skobbler.ngx): the settings of a map surface; the zoom limits bound its camera.
package com.skobbler.ngx.map;

public class SKMapSettings {
	SKMapViewStyle mapStyle;
	boolean followPositions, rotationEnabled, zoomingEnabled = true, panningEnabled = true, zoomWithAnchor;
	boolean inertiaRotating, inertiaZooming, inertiaPanning, compassShown, bicycleLanes;
	boolean currentPositionShown, importantPoisShown, houseNumbersShown;
	float minZoom = 1, maxZoom = 19;
	int minimumZoomForTapping;
	SKMapInternationalizationSettings internationalization;

	public void setMapStyle(SKMapViewStyle style) { mapStyle = style; }
	public void setFollowPositions(boolean v) { followPositions = v; }
	public void setMapRotationEnabled(boolean v) { rotationEnabled = v; }
	public void setMapZoomingEnabled(boolean v) { zoomingEnabled = v; }
	public void setMapPanningEnabled(boolean v) { panningEnabled = v; }
	public void setZoomWithAnchorEnabled(boolean v) { zoomWithAnchor = v; }
	public void setInertiaRotatingEnabled(boolean v) { inertiaRotating = v; }
	public void setInertiaZoomingEnabled(boolean v) { inertiaZooming = v; }
	public void setInertiaPanningEnabled(boolean v) { inertiaPanning = v; }
	public void setCompassShown(boolean v) { compassShown = v; }
	public void setShowBicycleLanes(boolean v) { bicycleLanes = v; }
	public void setCurrentPositionShown(boolean v) { currentPositionShown = v; }
	public void setImportantPoisShown(boolean v) { importantPoisShown = v; }
	public void setHouseNumbersShown(boolean v) { houseNumbersShown = v; }
	public void setZoomLimits(float min, float max) { minZoom = min; maxZoom = max; }
	public void setMinimumZoomForTapping(int zoom) { minimumZoomForTapping = zoom; }
	public void setMapInternationalizationSettings(SKMapInternationalizationSettings s) { internationalization = s; }
}
