/*
 * Draws one drawable at a geographic coordinate. The coordinate is converted with
 * org.mapsforge.a.b.b, offset by the given upper-left point, and used to shift the drawable's own
 * bounds, which the static helpers set around the origin beforehand. The instance methods share
 * one lock, so the drawable or coordinate cannot be swapped while a draw is running.
 */
package org.mapsforge.android.maps.c;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class c implements f {
	private Drawable a;
	private org.mapsforge.geo.GeoCoordinate b_3;

	public c(Drawable drawable) {
		this.b_3 = null;
		this.a = drawable;
	}

	@Override
	public final synchronized boolean a(byte zoomLevel, Canvas canvas, org.mapsforge.a.a.c upperLeft) {
		if (this.b_3 == null || this.a == null) {
			return false;
		}
		double lat = this.b_3.getLatitude();

		int drawablePos = (int) (org.mapsforge.a.b.b.g(this.b_3.getLongitude(), zoomLevel) - upperLeft.a);
		int drawablePosY = (int) (org.mapsforge.a.b.b.a(lat, zoomLevel) - upperLeft.b);
		Rect copy = a.copyBounds();
		// shift the drawable's own bounds to its position on the canvas
		int left = copy.left + drawablePos;
		int top = copy.top + drawablePosY;
		int right = drawablePos + copy.right;
		int bottom = drawablePosY + copy.bottom;
		// The drawable is skipped only when the shifted rectangle lies wholly outside the canvas.
		// For example, bounds (-8,-8,8,8) at position (100,50) become (92,42,108,58), which are
		// drawn on any canvas at least 92 wide and 42 tall.
		boolean maybeDraw = right >= 0.0f && left <= (float) canvas.getWidth() &&
		                    bottom >= 0.0f && top <= (float) canvas.getHeight();
		if (!maybeDraw) {
			return maybeDraw;
		}
		a.setBounds(left, top, right, bottom);
		a.draw(canvas);
		// Restores the saved bounds, so the next draw again starts from the origin-relative bounds
		// and offsets do not pile up.
		a.setBounds(copy);
		return maybeDraw;
	}

	public static Drawable a(Drawable image) {
		int width = image.getIntrinsicWidth();
		int height = image.getIntrinsicHeight();
		// Centres the bounds on the origin. Integer division makes an odd size lose a pixel, so a
		// width of 15 gives -7..7.
		image.setBounds(width / -2, height / -2, width / 2, height / 2);
		return image;
	}

	public static BitmapDrawable a(BitmapDrawable bitmapDrawable) {
		int width = bitmapDrawable.getIntrinsicWidth();
		int height = bitmapDrawable.getIntrinsicHeight();
		bitmapDrawable.setBounds(width / -2, height / -2, width / 2, height / 2);
		return bitmapDrawable;
	}

	public static BitmapDrawable b(BitmapDrawable bitmapDrawable) {
		int width = bitmapDrawable.getIntrinsicWidth();
		int height = bitmapDrawable.getIntrinsicHeight();
		// Puts the bottom centre on the origin, so the coordinate lands on the middle of the
		// image's bottom edge.
		bitmapDrawable.setBounds(width / -2, -height, width / 2, 0);
		return bitmapDrawable;
	}

	public final synchronized Drawable a() {
		return this.a;
	}

	public final synchronized void b(Drawable drawable) {
		this.a = drawable;
	}

	public final synchronized org.mapsforge.geo.GeoCoordinate b() {
		return this.b_3;
	}

	public final synchronized void a(org.mapsforge.geo.GeoCoordinate geoPoint) {
		this.b_3 = geoPoint;
	}
}
