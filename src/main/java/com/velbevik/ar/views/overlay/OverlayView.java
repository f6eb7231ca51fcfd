/*
 * Draws a white, 6-px stroked ring at a screen position that can be moved.
 */
package com.velbevik.ar.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The ring drawn around the selected POI.
 */
public final class OverlayView {

	private float x;
	private float y;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public OverlayView(float x, float y) {
		this.x = x;
		this.y = y;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		paint.setColor(Color.WHITE);
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void render(Canvas canvas) {
		// Circle of radius 56 centred 40 px above the given point.
		canvas.drawCircle(x, y - 40, 56, paint);
	}
}
