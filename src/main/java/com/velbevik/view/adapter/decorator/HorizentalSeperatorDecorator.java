/*
 * Leaves a one-pixel gap below each item and draws a line of the paint's colour in it. The line
 * runs from left plus iconSize to the list's right padding edge.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A one-pixel line under each item but the last, starting after the left margin and the icon column. */
public final class HorizentalSeperatorDecorator extends RecyclerView.ItemDecoration
{
	private final Paint paint = new Paint();
	private final int start;

	public HorizentalSeperatorDecorator(final int color, final int iconSize, final int left)
	{
		paint.setColor(color);
		// For example, left 16 and iconSize 40 make each line start at x = 56.
		start = left + iconSize;
	}

	@Override
	public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state)
	{
		// Every item, the last included, gets one pixel of space below it.
		outRect.bottom = 1;
	}

	@Override
	public void onDraw(final Canvas canvas, final RecyclerView parent, final RecyclerView.State state)
	{
		// Stops before the last child now laid out, so the bottom visible item gets no line. Each
		// line fills the gap from child.getBottom() to one pixel lower.
		for (int i = 0; i < parent.getChildCount() - 1; i++)
		{
			final View child = parent.getChildAt(i);
			canvas.drawRect(start, child.getBottom(), parent.getWidth() - parent.getPaddingRight(), child.getBottom() + 1, paint);
		}
	}
}
