// Stand-in for the map SDK (com.skobbler.ngx): a marker placed on the map surface.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

public class SKAnnotation {
	private int uniqueID;
	private SKCoordinate location;
	int minimumZoomLevel;
	private final SKScreenPoint offset = new SKScreenPoint(0, 0);
	SKAnnotationView annotationView;

	public SKAnnotation(int uniqueID) { this.uniqueID = uniqueID; }

	public int getUniqueID() { return uniqueID; }
	public void setUniqueID(int uniqueID) { this.uniqueID = uniqueID; }
	public SKCoordinate getLocation() { return location; }
	public void setLocation(SKCoordinate location) { this.location = location; }
	public void setMininumZoomLevel(int level) { this.minimumZoomLevel = level; }
	public SKScreenPoint getOffset() { return offset; }
	public void setAnnotationView(SKAnnotationView annotationView) { this.annotationView = annotationView; }
}
