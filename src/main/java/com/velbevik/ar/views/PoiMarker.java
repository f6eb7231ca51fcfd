/*
 * POI view drawn as a bitmap whose bottom centre sits on the placed screen point, with its name on
 * a translucent box below; hit tests use the same bitmap box.
 */
package com.velbevik.ar.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A POI drawn as its subject marker with its name under it.
 */
public final class PoiMarker extends PoiView {

	private final Bitmap image;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PoiMarker(String name, double latitude, double longitude, Bitmap image, Typeface font, int poiId) {
		super(name, latitude, longitude, poiId);
		this.image = image;
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(28);
		textPaint.setTextAlign(Paint.Align.CENTER);
		if (font != null) textPaint.setTypeface(font);
		backgroundPaint.setColor(Color.argb(160, 0, 0, 0));
	}

	@Override
	public boolean contains(float x, float y) {
		if (!isVisible() || image == null) return false;
		float half = image.getWidth() / 2f;
		// Example: a 40×60 image placed at (100, 200) accepts x from 80 to 120 and y from 140 to
		// 200.
		return x >= getScreenX() - half && x <= getScreenX() + half && y >= getScreenY() - image.getHeight() && y <= getScreenY();
	}

	@Override
	public void drawMarker(Canvas canvas) {
		// Draws only when place finds the POI inside the field of view.
		if (place(canvas) && image != null) {
			canvas.drawBitmap(image, getScreenX() - image.getWidth() / 2f, getScreenY() - image.getHeight(), null);
		}
	}

	@Override
	public void drawLabel(Canvas canvas) {
		if (name == null) return;
		float width = textPaint.measureText(name);
		float top = getScreenY() + 4;
		// The box pads the text by 6 px on each side and spans the text size plus 8 px, starting 4
		// px below the point.
		canvas.drawRect(getScreenX() - width / 2 - 6, top, getScreenX() + width / 2 + 6, top + textPaint.getTextSize() + 8, backgroundPaint);
		canvas.drawText(name, getScreenX(), top + textPaint.getTextSize(), textPaint);
	}
}
