package com.velbevik.view.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** A strip of pages (banners) swiped sideways. */
public class BannerGallery extends ViewPager
{
	public BannerGallery(final Context context)
	{
		super(context);
	}

	public BannerGallery(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** The number of pages; 0 without an adapter. */
	public final int getCount()
	{
		return getAdapter() == null ? 0 : getAdapter().getCount();
	}
}
