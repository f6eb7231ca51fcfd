/*
 * Click listener that forwards every click to WaitingGPSFragment.onFocusOnMapClick with the
 * fragment it was built with.
 */
package com.velbevik.view.fragment;

import android.view.View;

final class WaitingGpsClickListener implements View.OnClickListener {
	private final WaitingGPSFragment fragment;

	public WaitingGpsClickListener(WaitingGPSFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View v) {
		WaitingGPSFragment.onFocusOnMapClick(fragment);
	}
}
