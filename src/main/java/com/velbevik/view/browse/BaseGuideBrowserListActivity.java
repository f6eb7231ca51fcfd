package com.velbevik.view.browse;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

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

	/** The list handles back first (closing its search, leaving a mode); otherwise the guide home. */
	@Override
	public void handleBackPressed() {
		final Fragment list = getSupportFragmentManager().findFragmentByTag(getClass().getName());
		if (list instanceof BaseMtripFragment.Callback2 && ((BaseMtripFragment.Callback2) list).canProceed()) {
			return;
		}
		Navigator.startGuideActivity((Context) this);
	}
}
