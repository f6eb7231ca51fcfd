/*
 * Installs an outline provider whose rounded rectangle covers the view's current size, and turns
 * on clipping to that outline.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

/** A linear layout whose background and children are clipped to rounded corners. */
public class RoundedBkgLinearLayout extends LinearLayout
{
	public RoundedBkgLinearLayout(final Context context)
	{
		this(context, null);
	}

	public RoundedBkgLinearLayout(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		// This is 8 dp in pixels, so the radius is 16 px at density 2. It is computed once, while
		// the rectangle follows the current width and height.
		final float radius = 8f * context.getResources().getDisplayMetrics().density;
		setOutlineProvider(new ViewOutlineProvider()
		{
			@Override
			public void getOutline(final View view, final Outline outline)
			{
				outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
			}
		});
		setClipToOutline(true);
	}
}
