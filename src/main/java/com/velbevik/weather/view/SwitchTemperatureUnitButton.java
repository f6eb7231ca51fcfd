/*
 * ToggleButton subclass that has only the Context and AttributeSet constructor, which is the one
 * used when inflating from XML layouts.
 */
package com.velbevik.weather.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * Toggle between Celsius (checked) and Fahrenheit.
 */
public class SwitchTemperatureUnitButton extends ToggleButton {

	public SwitchTemperatureUnitButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
