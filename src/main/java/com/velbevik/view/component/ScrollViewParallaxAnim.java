/*
 * On each scroll change it finds the parallax child by id the first time it is needed. It shifts
 * that child down in proportion to the scroll and passes the new vertical offset to an optional
 * listener.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/** A scroll view that moves its parallax child at a slower pace and reports each scroll. */
public class ScrollViewParallaxAnim extends ScrollView
{
	public interface OnScrollChangedListener
	{
		void onScrolled(int scrollY);
	}

	private View parallaxView;
	private int parallaxViewId = -1;
	private OnScrollChangedListener scrollListener;

	public ScrollViewParallaxAnim(final Context context)
	{
		super(context);
		setFadingEdgeLength(0);
	}

	public ScrollViewParallaxAnim(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		setFadingEdgeLength(0);
	}

	public void setParallaxView(final int viewId)
	{
		parallaxViewId = viewId;
		// Dropping the cached view makes the next scroll look up the new id.
		parallaxView = null;
	}

	public void setOnScrollChangedListener(final OnScrollChangedListener listener)
	{
		scrollListener = listener;
	}

	@Override
	protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (parallaxView == null && parallaxViewId != -1)
		{
			parallaxView = findViewById(parallaxViewId);
		}
		// The translation goes from 0 toward 200 px as t nears the maximum: with a maximum of 400,
		// t = 100 gives 50. At or past the maximum the last translation stays.
		if (parallaxView != null && t < getMaxScrollAmount())
		{
			parallaxView.setTranslationY(t * 200f / getMaxScrollAmount());
		}
		if (scrollListener != null)
		{
			scrollListener.onScrolled(t);
		}
	}
}
