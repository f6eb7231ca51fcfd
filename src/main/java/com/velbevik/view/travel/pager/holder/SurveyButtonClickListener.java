/*
 * Forwards a survey button click to SurveyViewHolder.notifySurveyClicked with the listener given
 * at construction; the clicked view is not passed on.
 */
package com.velbevik.view.travel.pager.holder;

import android.view.View;

final class SurveyButtonClickListener implements View.OnClickListener {

	private final SurveyViewHolder holder;
	private final SurveyViewHolder.SurveyListener listener;

	SurveyButtonClickListener(SurveyViewHolder holder, SurveyViewHolder.SurveyListener listener) {
		this.holder = holder;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		SurveyViewHolder.notifySurveyClicked(listener);
	}
}
