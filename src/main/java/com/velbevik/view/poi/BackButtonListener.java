package com.velbevik.view.poi;

import android.view.View;

/** The POI pager's back button: the activity's own back handling. */
final class BackButtonListener implements View.OnClickListener {

	private final BaseBrowsePoiActivity activity;

	BackButtonListener(final BaseBrowsePoiActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View view) {
		activity.handleBackPressed();
	}
}
