/*
 * Draws a light grey full ring and over it an arc from twelve o'clock that grows clockwise with
 * progress. setProgressValue clears the error state. showError keeps the stored progress but draws
 * the whole ring red until the next progress value.
 */
package com.velbevik.view.component.waiting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring that fills with the download progress (0 to 100); red when the download failed. */
public class CircularDownloadProgressView extends View
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int progress;
	private boolean error;

	public CircularDownloadProgressView(final Context context)
	{
		super(context);
	}

	public CircularDownloadProgressView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** Values are kept within 0 and 100. */
	public final void setProgressValue(final int value)
	{
		progress = Math.max(0, Math.min(100, value));
		error = false;
		invalidate();
	}

	/** No download: an empty ring. */
	public final void showIdle()
	{
		setProgressValue(0);
	}

	public final void showError()
	{
		error = true;
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		// The stroke is a tenth of the smaller side, at least 2 pixels, and the oval is inset by
		// it so the line stays inside the view. A 100-pixel view uses a 10-pixel stroke.
		final float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 10f);
		bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.LTGRAY);
		canvas.drawOval(bounds, paint);
		paint.setColor(error ? Color.RED : Color.rgb(0, 150, 136));
		// Each percent is 3.6 degrees, so 25 sweeps 90 degrees; an error fills all 360.
		canvas.drawArc(bounds, -90f, error ? 360f : progress * 3.6f, false, paint);
	}
}
