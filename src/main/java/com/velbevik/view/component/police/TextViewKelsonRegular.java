/*
 * Applies the condensed regular typeface from FontCache in both constructors, after the superclass
 * has read the attributes. In the layout editor's preview the lookup is skipped and the default
 * face stays.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;
import com.velbevik.tools.FontCache;

/** A text view in the regular condensed face. */
public class TextViewKelsonRegular extends android.widget.TextView
{
	public TextViewKelsonRegular(final Context context)
	{
		super(context);
		if (!isInEditMode()) setTypeface(FontCache.getRobotoCondensedRegular(context));
	}

	public TextViewKelsonRegular(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		if (!isInEditMode()) setTypeface(FontCache.getRobotoCondensedRegular(context));
	}
}
