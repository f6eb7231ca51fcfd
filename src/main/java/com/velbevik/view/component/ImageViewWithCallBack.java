/*
 * Holds the single ImageCallback that ImageLoader looks up when it shows a picture in this view.
 * ImageLoader calls onImageLoaded when a picture arrives and onImageFailed when there is nothing
 * to load or the load fails.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image view that tells its {@link ImageCallback} how the {@link ImageLoader} fared. */
public class ImageViewWithCallBack extends ImageView
{
	private ImageCallback imageCallBack;

	public ImageViewWithCallBack(final Context context)
	{
		super(context);
	}

	public ImageViewWithCallBack(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ImageViewWithCallBack(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public final void setImageCallBack(final ImageCallback imageCallBack)
	{
		this.imageCallBack = imageCallBack;
	}

	public final ImageCallback getImageCallBack()
	{
		return imageCallBack;
	}
}
