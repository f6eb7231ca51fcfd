/*
 * Logs a More view and places the more-menu fragment in the shared more-panel layout; back goes to
 * the guide screen.
 */
package com.velbevik.view.more;

import android.os.Bundle;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.setting.MoreDialogFragment;

/**
 * The "more" tab: the more menu (settings, help, about, data) above the tool bar.
 */
public class MorePanelListActivity extends BaseMtripActivity {

	@Override
	protected void initServices(final Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		AnalyticsLogger.logActivityView("More");
		setContentView(R.layout.more_panel_list_activity);
		// This runs only on a fresh start, since a restored activity gets its fragment back from
		// the fragment manager with its saved arguments.
		if (savedInstanceState == null) {
			final MoreDialogFragment fragment = new MoreDialogFragment();
			final Bundle arguments = new Bundle();
			// Both flags are set explicitly to false for this entry point.
			arguments.putBoolean("show_best_app_new", false);
			arguments.putBoolean("onLanguageChange", false);
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, MoreDialogFragment.class.toString()).commit();
		}
	}

	@Override
	public void handleBackPressed() {
		Navigator.startGuideActivity(this);
	}
}
