/*
 * Browse screen whose list fragment is GuideBrowserListFragment, added by the base class on first
 * creation.
 */
package com.velbevik.view.browse;

import android.support.v4.app.Fragment;

import com.velbevik.view.fragment.browse.GuideBrowserListFragment;

public class GuideBrowserListActivity extends BaseGuideBrowserListActivity {

	@Override
	protected Fragment createListFragment() {
		return new GuideBrowserListFragment();
	}
}
