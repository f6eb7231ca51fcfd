package com.velbevik.view.fragment.browse;

import android.view.View;

/** The check-in list header: the check-ins on the map. */
final class CheckInHeaderClickListener implements View.OnClickListener {

	private final CheckInListFragment2 fragment;

	CheckInHeaderClickListener(final CheckInListFragment2 fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		CheckInListFragment2.openCheckIn(fragment);
	}
}
