/*
 * Calls onClearButtonClicked on the form fragment given at construction for each click on the view
 * it is attached to.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;

final class ClearButtonListener implements View.OnClickListener {

	private final AccommodationFormFragment fragment;

	ClearButtonListener(AccommodationFormFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.onClearButtonClicked();
	}
}
