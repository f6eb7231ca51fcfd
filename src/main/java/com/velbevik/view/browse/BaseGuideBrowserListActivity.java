package com.velbevik.view.browse;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.view.BaseFacebookActivity;

/**
 * A browse list screen: hosts its list fragment above the tool bar. The fragment reads what to
 * list from the preference keys named after the activity class, which Navigator writes.
 */
public abstract class BaseGuideBrowserListActivity extends BaseFacebookActivity {

	protected abstract Fragment createListFragment();

	@Override
	protected void initServices(final Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		setContentView(R.layout.guide_browser_list_activity);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, createListFragment(), getClass().getName()).commit();
		}
	}

	@Override
	public void handleBackPressed() {
		Navigator.startGuideActivity((Context) this);
	}
}
