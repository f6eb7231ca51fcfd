/*
 * Subclasses the platform Switch and adds no behaviour. CheckedListener is an empty sub-interface
 * of the checked-change listener, so callers can use it under that name.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/** The app's on/off switch. */
public class SwitchButton extends Switch
{
	public interface CheckedListener extends CompoundButton.OnCheckedChangeListener
	{
	}

	public SwitchButton(final Context context)
	{
		super(context);
	}

	public SwitchButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}
}
