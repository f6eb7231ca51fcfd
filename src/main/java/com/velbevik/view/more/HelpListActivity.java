/*
 * Logs a Help view and shows the help fragment inside the shared more-panel layout.
 */
package com.velbevik.view.more;

import android.os.Bundle;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.setting.MorePanelHelpFragment;

/**
 * The help articles; back returns to the more panel.
 */
public class HelpListActivity extends BaseMtripActivity {

	@Override
	protected void initServices(final Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		AnalyticsLogger.logActivityView("Help");
		setContentView(R.layout.more_panel_list_activity);
		// The fragment is added only on a fresh start, because after recreation the fragment
		// manager restores the one already added and adding again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new MorePanelHelpFragment(), MorePanelHelpFragment.class.toString()).commit();
		}
	}

	@Override
	public void handleBackPressed() {
		Navigator.openMorePanel(this);
	}
}
