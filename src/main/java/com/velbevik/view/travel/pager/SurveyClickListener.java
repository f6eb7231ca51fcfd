package com.velbevik.view.travel.pager;

import android.view.View;

final class SurveyClickListener implements View.OnClickListener {
	/**
	 * Controller
	 */
	private final TripRecordLoader.SurveyController host;
	
	/**
	 * Survey content in the viewholder
	 */
	private final TripRecordLoader.SurveyTarget holder;
	
	/**
	 * Create new instance
	 * @param host Controller
	 * @param holder Content
	 */
	public SurveyClickListener(final TripRecordLoader.SurveyController host, final TripRecordLoader.SurveyTarget holder) {
		this.host = host;
		this.holder = holder;
	}

	@Override
	public final void onClick(final View v) {
		// Both host and holder go to the controller's static handler, so this listener holds no
		// state beyond the two references.
		TripRecordLoader.SurveyController.handleTargetClick(host, holder);
	}
}
