/*
 * Browse screen whose list fragment is CheckInListFragment2, added by the base class on first
 * creation.
 */
package com.velbevik.view.browse;

import android.support.v4.app.Fragment;

import com.velbevik.view.fragment.browse.CheckInListFragment2;

public class GuideBrowserCheckInListActivity extends BaseGuideBrowserListActivity {

	@Override
	protected Fragment createListFragment() {
		return new CheckInListFragment2();
	}
}
