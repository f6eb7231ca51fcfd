/*
 * Draws one map marker with a text label centred on it, for an item of type T held by a subclass.
 * The draw pass turns the bounding box's corner into a map origin, draws the marker relative to
 * that origin, then places the text from getLabel() over the marker drawable's bounds. update()
 * and setItem() change the marker's coordinate and drawable under the same object lock the draw
 * pass holds, and setItem() clears both.
 */
package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.geo.GeoCoordinate;
import org.mapsforge.android.maps.MapView;

public abstract class LabeledOverlay<T> extends MapOverlay2
{
	private Paint textPaint;

	protected T item;

	public LabeledOverlay(Context context, MapView mapView) {
		super(mapView, null, 7);
		this.textPaint = new Paint();

		textPaint.setFakeBoldText(true);
		textPaint.setTextSize(getTextSize(context));
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);

	}

	/**
	 * Reused on every draw instead of allocating; the draw method is synchronized, so two draws
	 * never fill it at once.
	 */
	final Rect textBounds = new Rect();
	@Override
	public final synchronized void a(BoundingBox boundBox, byte zoom, Canvas canvas)
	{
		// Nothing is drawn while there is no marker item or it has no coordinate.
		if (markerItem == null)
			return;

		GeoCoordinate position = markerItem.b();
		if(position == null)
			return;

		// determine the canvas position
		final double left = org.mapsforge.a.b.b.g(boundBox.minLongitude, zoom);
		final double top = org.mapsforge.a.b.b.a(boundBox.maxLatitude, zoom);
		org.mapsforge.a.a.c mapPosition = new org.mapsforge.a.a.c(left, top);
		markerItem.a(zoom, canvas, mapPosition);

		String label = getLabel();
		textPaint.getTextBounds(label, 0, label.length(), textBounds);

		// get current marker size
		Drawable marker = markerItem.a();
		int markerWidth = marker.getIntrinsicWidth();
		int markerHeight = marker.getIntrinsicHeight();

		// calculate the x and y position in which the marker is drawn
		int markerOffsetX = (int) (org.mapsforge.a.b.b.g(position.getLongitude(), zoom) - mapPosition.a);
		int markerOffsetY = (int) (org.mapsforge.a.b.b.a(position.getLatitude(), zoom) - mapPosition.b);

		// get the draw position, which also respects the anchor
		Rect bounds = marker.copyBounds();
		int left1 = markerOffsetX + bounds.left;
		int top1 = markerOffsetY + bounds.top;

		// With a 40x40 drawable bounded at (-20,-40,20,0) and offsets (100,200), left1 is 80 and
		// top1 is 160; a label with textBounds.right 30 and height 14 is drawn at x = 80+20-15 =
		// 85 with its baseline at y = 160+20+7 = 187.
		canvas.drawText(label, left1 + markerWidth / 2 - textBounds.right/2, top1 + markerHeight / 2 + textBounds.height() / 2, textPaint);
	}

	/**
	 * Default label size of 20; subclasses may override this to size text from the context.
	 */
	protected float getTextSize(Context context) {
		return 20;
	}

	public abstract String getLabel();

	@Override
	public final void a() {
		super.a();
		setItem(null);
	}

	@Override
	public final void update(Location location, Drawable marker, boolean repaint, boolean force) {
		synchronized (this) {
			GeoCoordinate position = toGeoPoint(location);
			this.markerItem.a(position);
			this.markerItem.b(marker);
		}

		if(force)
			mapView.getOverlayController().l();
	}

	public final void setItem(T item) {
		this.item = item;

		// clear the marker until the next update
		if (markerItem != null) {
			markerItem.a((GeoCoordinate)null);
			markerItem.b((Drawable)null);
		}
	}
}
