/*
 * Sets the expense icon typeface from FontCache in both constructors. This is skipped in the
 * layout editor preview, where isInEditMode is true.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import com.velbevik.tools.FontCache;

/** A text view drawn with the expense icon font. */
public class IconExpenseTextView extends android.widget.TextView
{
	public IconExpenseTextView(final Context context)
	{
		super(context);
		if (!isInEditMode()) setTypeface(FontCache.getExpensesFont(context));
	}

	public IconExpenseTextView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		if (!isInEditMode()) setTypeface(FontCache.getExpensesFont(context));
	}
}
