/*
 * Browse screen whose list fragment is OfflineBrowserListFragment, added by the base class on
 * first creation.
 */
package com.velbevik.view.browse;

import android.support.v4.app.Fragment;

import com.velbevik.view.fragment.browse.OfflineBrowserListFragment;

public class GuideBrowserSkipLineListActivity extends BaseGuideBrowserListActivity {

	@Override
	protected Fragment createListFragment() {
		return new OfflineBrowserListFragment();
	}
}
