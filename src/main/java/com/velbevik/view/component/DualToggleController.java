/*
 * Wires two toggle buttons so that each click forces the clicked one on and the other off. It then
 * passes the click to an optional listener kept for that button. The outside listeners live in
 * fields, so they can be set or replaced at any time while the buttons keep their own click
 * listeners. The text setters give each button one label for every state.
 */
package com.velbevik.view.component;

import android.view.View;
import android.widget.ToggleButton;

/** Two toggle buttons of which one at most is checked: a click checks the one clicked. */
public class DualToggleController
{
	private final ToggleButton first;
	private final ToggleButton second;
	private View.OnClickListener firstListener;
	private View.OnClickListener secondListener;

	public DualToggleController(final ToggleButton first, final ToggleButton second)
	{
		this.first = first;
		this.second = second;
		// This takes over the buttons' click listeners; setting a click listener on a button
		// directly would break the pairing.
		first.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The states are set before the outside listener runs, so it already sees the new
				// ones.
				setFirstChecked(true);
				if (firstListener != null)
				{
					firstListener.onClick(v);
				}
			}
		});
		second.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				setFirstChecked(false);
				if (secondListener != null)
				{
					secondListener.onClick(v);
				}
			}
		});
	}

	/** Checks the first button and unchecks the second, or the other way round. */
	public final void setFirstChecked(final boolean checked)
	{
		// This leaves exactly one of the two checked, so hasSelection is false only while both are
		// still unchecked.
		first.setChecked(checked);
		second.setChecked(!checked);
	}

	public final boolean isFirstChecked()
	{
		return first.isChecked();
	}

	public final boolean isSecondChecked()
	{
		return second.isChecked();
	}

	public final boolean hasSelection()
	{
		return first.isChecked() || second.isChecked();
	}

	/**
	 * The argument is unboxed, so it must not be null.
	 */
	public final void setFirstEnabled(final Boolean enabled)
	{
		first.setEnabled(enabled);
	}

	public final void setFirstText(final String text)
	{
		// Giving the on and off texts the same value keeps the label from changing with the
		// checked state.
		first.setText(text);
		first.setTextOn(text);
		first.setTextOff(text);
	}

	public final void setSecondText(final String text)
	{
		second.setText(text);
		second.setTextOn(text);
		second.setTextOff(text);
	}

	public final void setOnFirstClickListener(final View.OnClickListener listener)
	{
		firstListener = listener;
	}

	public final void setOnSecondClickListener(final View.OnClickListener listener)
	{
		secondListener = listener;
	}

	public final void setFirstTouchListener(final View.OnTouchListener listener)
	{
		first.setOnTouchListener(listener);
	}

	public final void setSecondTouchListener(final View.OnTouchListener listener)
	{
		second.setOnTouchListener(listener);
	}
}
