package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text button that is either on (added) or off; the state shows through its selected drawables. */
public class AddRemoveButtonTextView extends TextView
{
	public AddRemoveButtonTextView(final Context context)
	{
		super(context);
	}

	public AddRemoveButtonTextView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public final void setChecked(final boolean checked)
	{
		setSelected(checked);
	}

	public final boolean isButtonChecked()
	{
		return isSelected();
	}
}
