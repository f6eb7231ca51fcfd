package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Shows a rating out of five as stars: full, half and empty. */
public class RatingTextView extends TextView
{
	public RatingTextView(final Context context)
	{
		super(context);
	}

	public RatingTextView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public final void setRating(final float rating)
	{
		setText(toStars(rating));
	}

	/** 3.5 gives three full stars, a half star and an empty one; values are kept within 0 to 5. */
	public static String toStars(final float rating)
	{
		final int halves = Math.round(Math.max(0f, Math.min(5f, rating)) * 2);
		final StringBuilder stars = new StringBuilder();
		for (int i = 0; i < 5; i++)
		{
			final int left = halves - i * 2;
			stars.append(left >= 2 ? '\u2605' : left == 1 ? '\u2BE8' : '\u2606');
		}
		return stars.toString();
	}
}
