/*
 * Shows a screen whose only content is the text passed in the launching intent, and logs an
 * analytics view when it is set up. Back simply finishes it.
 */
package com.velbevik.view.travel;

import android.os.Bundle;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.view.BaseMtripActivity;

public class GuideAboutYourVoyageActivity extends BaseMtripActivity
{

	@Override
	public final void handleBackPressed ()
	{
		this.finish();
	}

	@Override
	protected final void initServices (final Bundle savedInstanceState)
	{
		super.initServices(savedInstanceState);
		this.setContentView(R.layout.guide_about_your_voyage);

		AnalyticsLogger.logActivityView("About travel");

		final TextView descriptionTextView = (TextView) findViewById(R.id.descriptionTV);
		// A missing KY_TEXT extra gives null, which leaves the text view empty.
		descriptionTextView.setText(this.getIntent().getStringExtra("KY_TEXT"));
	}
}
