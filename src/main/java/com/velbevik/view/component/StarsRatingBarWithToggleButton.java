package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

/** One star of a RatingBarWithView; the bar colours it. */
public class StarsRatingBarWithToggleButton extends android.widget.TextView
{
	public StarsRatingBarWithToggleButton(final Context context)
	{
		super(context);
	}

	public StarsRatingBarWithToggleButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}
}
