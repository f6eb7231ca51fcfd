/*
 * Animates by redrawing itself. Each onDraw paints the three dots with one brightened, advances to
 * the next dot and, while visible, schedules another draw 300 ms later, so hide() ends the loop.
 */
package com.velbevik.view.component.waiting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Three dots that light up in turn while something loads; hide() stops it. */
public class DotProgressView extends View
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int lit;

	public DotProgressView(final Context context)
	{
		super(context);
	}

	public DotProgressView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public final void hide()
	{
		setVisibility(GONE);
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		final float radius = Math.min(getWidth() / 6f, getHeight() / 2f) * 0.6f;
		for (int i = 0; i < 3; i++)
		{
			// The lit dot is fully opaque, the other two faint.
			paint.setAlpha(i == lit ? 255 : 80);
			// Dot centres sit at one sixth, one half and five sixths of the width.
			canvas.drawCircle(getWidth() * (2 * i + 1) / 6f, getHeight() / 2f, radius, paint);
		}
		lit = (lit + 1) % 3;
		if (getVisibility() == VISIBLE)
		{
			postInvalidateDelayed(300);
		}
	}
}
