/*
 * Click handler that forwards any click on its view to openSearchIfClosed of the
 * CheckInListFragment given at construction.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

/** The check-in list's search icon */
final class SearchClickListener implements View.OnClickListener {

	private final CheckInListFragment fragment;

	SearchClickListener(final CheckInListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		fragment.openSearchIfClosed();
	}
}
