/*
 * Sets the app icon typeface from FontCache in both constructors, except in the layout editor
 * preview, where isInEditMode is true.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import com.velbevik.tools.FontCache;

/** A text view drawn with the app icon font. */
public class IconTextView extends android.widget.TextView
{
	public IconTextView(final Context context)
	{
		super(context);
		if (!isInEditMode()) setTypeface(FontCache.getMtripFont(context));
	}

	public IconTextView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		if (!isInEditMode()) setTypeface(FontCache.getMtripFont(context));
	}
}
