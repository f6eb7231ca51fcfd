/*
 * Adds no behaviour to SwitchButton; both constructors pass straight through.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

/** The small form of SwitchButton. */
public class SwitchButtonSmall extends SwitchButton
{
	public SwitchButtonSmall(final Context context)
	{
		super(context);
	}

	public SwitchButtonSmall(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}
}
