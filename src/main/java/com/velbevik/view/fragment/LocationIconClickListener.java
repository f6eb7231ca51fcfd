/*
 * Forwards each click to WaitingGPSFragment's static location-icon handler, passing the fragment
 * given at construction.
 */
package com.velbevik.view.fragment;

import android.view.View;

final class LocationIconClickListener implements View.OnClickListener {
	private final WaitingGPSFragment fragment;

	public LocationIconClickListener(WaitingGPSFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View v) {
		WaitingGPSFragment.onLocationIconClick(fragment);
	}
}
