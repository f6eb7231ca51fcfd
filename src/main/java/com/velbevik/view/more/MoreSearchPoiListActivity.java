/*
 * Plugs the search fragment into the browse list screen and answers its callbacks. Each selection
 * stores the query typed, so getSearchQuery can hand it back later.
 */
package com.velbevik.view.more;

import android.support.v4.app.Fragment;

import com.skobbler.ngx.search.SKSearchResult;
import com.velbevik.Navigator;
import com.velbevik.types.LocationSource;
import com.velbevik.view.browse.BaseGuideBrowserListActivity;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;
import com.velbevik.view.fragment.search.SearchFragment;

/**
 * The search screen: POI and street search pages. A POI opens in the POI pager of the search
 * (mode 9100), a street on the map.
 */
public class MoreSearchPoiListActivity extends BaseGuideBrowserListActivity implements SearchFragment.SearchCallbacks {

	private String query;

	@Override
	protected Fragment createListFragment() {
		return new SearchFragment();
	}

	@Override
	public void onPoiSelected(final int poiId, final int position, final int subjectId, final String query) {
		this.query = query;
		// The stored query is also passed to the POI dialog, along with the POI, its subject and
		// its position.
		ActivityDialogFragment.show(getSupportFragmentManager(), 9100, poiId, subjectId, position, query, null, null);
	}

	@Override
	public void onSearchResultSelected(final SKSearchResult result, final String query) {
		this.query = query;
		// A street result opens the locate map at the result's coordinates, with
		// LocationSource.FOR_ROUTAGE_POI_DETAIL as the source.
		Navigator.locateOnMap(LocationSource.FOR_ROUTAGE_POI_DETAIL, result.getLocation().getLatitude(), result.getLocation().getLongitude(), 17, this, -1);
	}

	@Override
	public String getSearchQuery() {
		return query;
	}
}
