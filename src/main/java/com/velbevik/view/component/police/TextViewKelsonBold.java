/*
 * Applies the condensed bold typeface from FontCache in both constructors, after the superclass
 * has read the attributes. In the layout editor's preview the lookup is skipped and the default
 * face stays.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;
import com.velbevik.tools.FontCache;

/** A text view in the bold condensed face. */
public class TextViewKelsonBold extends android.widget.TextView
{
	public TextViewKelsonBold(final Context context)
	{
		super(context);
		if (!isInEditMode()) setTypeface(FontCache.getRobotoCondensedBold(context));
	}

	public TextViewKelsonBold(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		if (!isInEditMode()) setTypeface(FontCache.getRobotoCondensedBold(context));
	}
}
