package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

/** An icon text view used for round icons. */
public class CircleIconTextView extends IconTextView
{
	public CircleIconTextView(final Context context)
	{
		super(context);
	}

	public CircleIconTextView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}
}
