/*
 * Browse screen whose list fragment is OnMyWayBrowserFragment, added by the base class on first
 * creation.
 */
package com.velbevik.view.browse;

import android.support.v4.app.Fragment;

import com.velbevik.view.fragment.browse.OnMyWayBrowserFragment;

public class GuideBrowserOnMyWayListActivity extends BaseGuideBrowserListActivity {

	@Override
	protected Fragment createListFragment() {
		return new OnMyWayBrowserFragment();
	}
}
