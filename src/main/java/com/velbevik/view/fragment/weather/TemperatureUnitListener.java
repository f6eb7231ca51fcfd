/*
 * Forwards each checked-state change of the unit switch, with the new state, to
 * WeatherFragment.onTemperatureUnitChanged for the fragment given at construction.
 */
package com.velbevik.view.fragment.weather;

import android.widget.CompoundButton;

/** Checked means Celsius. */
final class TemperatureUnitListener implements CompoundButton.OnCheckedChangeListener {

	private final WeatherFragment fragment;

	TemperatureUnitListener(WeatherFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		WeatherFragment.onTemperatureUnitChanged(fragment, isChecked);
	}
}
