/*
 * Clips the inherited image drawing to the largest circle centred in the view. When no drawable is
 * set and a fallback string was given, it then draws that string in grey over the centre,
 * unclipped. The path and paint are reused on every draw.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

/** A round image; without a picture it shows its icon text in the middle. */
public class CircleImageView extends ImageViewWithCallBack
{
	private final Path clip = new Path();
	private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String noImageIcon;

	public CircleImageView(final Context context)
	{
		super(context);
	}

	public CircleImageView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public final void setNoImageIcon(final String noImageIcon)
	{
		this.noImageIcon = noImageIcon;
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		// The radius is half the shorter side, so a 100×60 view gets a circle of radius 30 centred
		// at (50, 30).
		final float radius = Math.min(getWidth(), getHeight()) / 2f;
		clip.reset();
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
		// Save and restore limit the clip to the image drawing, so the fallback text below is not
		// cut by it.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
		if (getDrawable() == null && noImageIcon != null)
		{
			iconPaint.setTextAlign(Paint.Align.CENTER);
			iconPaint.setTextSize(radius);
			iconPaint.setColor(0xFF888888);
			// Moving the baseline by half of ascent plus descent centres the glyphs vertically;
			// ascent is negative, so the baseline moves down.
			canvas.drawText(noImageIcon, getWidth() / 2f, getHeight() / 2f - (iconPaint.ascent() + iconPaint.descent()) / 2f, iconPaint);
		}
	}
}
