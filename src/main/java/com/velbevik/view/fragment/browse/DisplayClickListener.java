/*
 * Click handler that forwards any click on its view to showCityFilterDialog of the
 * CheckInListFragment given at construction.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

/** The check-in list's display button */
final class DisplayClickListener implements View.OnClickListener {

	private final CheckInListFragment fragment;

	DisplayClickListener(final CheckInListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		fragment.showCityFilterDialog();
	}
}
