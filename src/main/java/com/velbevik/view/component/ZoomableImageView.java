/*
 * Feeds every touch to a scale gesture detector. Each pinch step keeps the zoom between 1 and 4
 * and scales a matrix about the gesture focus. Back at 1, the matrix resets and the image returns
 * to fit-centre.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** An image view zoomed with two fingers, between 1x and 4x, about the fingers' focus. */
public class ZoomableImageView extends ImageView
{
	private final Matrix matrix = new Matrix();
	private float scale = 1f;
	private final ScaleGestureDetector detector;

	public ZoomableImageView(final Context context)
	{
		this(context, null);
	}

	public ZoomableImageView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(final ScaleGestureDetector d)
			{
				// The step factor is the clamped target over the current scale. At 3.5, a gesture
				// factor of 1.5 is clamped to 4, so the matrix scales by about 1.14.
				final float next = Math.max(1f, Math.min(4f, scale * d.getScaleFactor()));
				final float factor = next / scale;
				scale = next;
				if (scale == 1f)
				{
					matrix.reset();
				}
				else
				{
					// postScale adds onto the existing matrix, so the steps build on each other.
					matrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
				}
				setScaleType(scale == 1f ? ScaleType.FIT_CENTER : ScaleType.MATRIX);
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		detector.onTouchEvent(event);
		// A pinch in progress uses up the event; otherwise the normal touch handling runs.
		return detector.isInProgress() || super.onTouchEvent(event);
	}
}
