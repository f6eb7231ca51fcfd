/*
 * Holds a copy of a line's points in a synchronized list and a stroke paint with an 8 px width and
 * round caps and joins. When the map draws the item, the work goes to drawPath, and the item
 * always reports that it drew something. Subclasses choose the colour and how the points become a
 * path.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.mapsforge.a.a.c;
import org.mapsforge.android.maps.c.f;
import org.mapsforge.geo.GeoCoordinate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A line through points; subclasses draw it with the stroke paint.
 */
public abstract class PathOverlay implements f {

	protected final List<GeoCoordinate> points;
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PathOverlay(Collection<GeoCoordinate> points) {
		// The points are copied into a new list, so later changes to the caller's collection do
		// not show; null gives an empty line. Iteration over the synchronized list still needs a
		// lock on the list.
		this.points = Collections.synchronizedList(points == null ? new ArrayList<GeoCoordinate>() : new ArrayList<GeoCoordinate>(points));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	protected abstract void drawPath(Canvas canvas, byte zoomLevel, c mapViewPosition);

	@Override
	public final boolean a(byte zoomLevel, Canvas canvas, c upperLeft) {
		drawPath(canvas, zoomLevel, upperLeft);
		// Returns true whatever drawPath did, even when there are no points.
		return true;
	}
}
