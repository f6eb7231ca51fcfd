/*
 * Click handler that forwards any click on its view to notifyActivityDone of the
 * CheckInListFragment given at construction.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

/** The check-in list's done button */
final class DialogShowListener implements View.OnClickListener {

	private final CheckInListFragment fragment;

	DialogShowListener(final CheckInListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		fragment.notifyActivityDone();
	}
}
