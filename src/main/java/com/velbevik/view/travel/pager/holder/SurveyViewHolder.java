package com.velbevik.view.travel.pager.holder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.entity.AncillaryModel;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.travel.pager.TripRecordLoader;

/**
 * ViewHolder for showing survey
 */
public final class SurveyViewHolder extends RecyclerView.ViewHolder {
	/**
	 * Survey label
	 */
	private final TextView surveyText;
	
	/**
	 * Create new instance
	 * @param itemView View
	 * @param listener Listener
	 */
	public SurveyViewHolder(final View itemView, final SurveyListener listener) {
		super(itemView);
		surveyText = (TextView)itemView.findViewById(R.id.surveyBtnTv);
		// Without a listener the survey button gets no click handler, so tapping it does nothing.
		if (listener != null) {
			final View btn = itemView.findViewById(R.id.satisfactionSurveyBtn);
			btn.setOnClickListener(new SurveyButtonClickListener(this, listener));
		}
	}

	/**
	 * Bind survey cursor
	 * @param context Context
	 * @param cur Survey cursor
	 */
	public final void bindSurvey(final Context context, final Cursor cur) {		
		// Any failure while reading the model clears the label and is reported without rethrowing.
		// A null model leaves the current text unchanged.
		try {
			final AncillaryModel model = TripRecordLoader.readModel(context, cur);
			if (model != null && surveyText != null) {
				surveyText.setText(model.name);
			}
		} catch (final Exception e) {
			if (surveyText != null) {
				surveyText.setText("");
			}
			AndroidUtils.reportException(e, false);
		}
	}
	
	/**
	 * Forward the survey button click to the listener
	 * @param listener Listener
	 */
	static void notifySurveyClicked(final SurveyListener listener) {
		// The listener must be non-null; it is dereferenced directly.
		listener.onSurveyClicked();
	}
	
	/**
	 * Survey listener 
	 */
	public interface SurveyListener {
		/**
		 * Survey clicked
		 */
		void onSurveyClicked();
	}
		
}
