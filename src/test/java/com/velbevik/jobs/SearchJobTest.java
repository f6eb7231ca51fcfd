package com.velbevik.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.app.Fragment;

import com.velbevik.core.LocationCursorQuery;
import com.velbevik.dao.TripDao;
import com.velbevik.view.fragment.search.SearchPoiFragment;
import com.velbevik.view.more.MoreSearchPoiListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the search screen opens on its POI page, and the page's query finds POIs by a typed word. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

	@After
	public void closeDatabase() throws Exception {
		PoiDb.reset();
	}

	@Test
	public void searchScreenShowsPoiPageAndItsQueryFindsBeaches() throws Exception {
		PoiDb.install();
		// Not resumed: BaseMtripActivity.isReady() flips on resume and SearchFragment's page count follows it.
		final MoreSearchPoiListActivity activity = Robolectric.buildActivity(MoreSearchPoiListActivity.class).create().start().visible().get();
		PoiDb.settle();
		final Fragment search = activity.getSupportFragmentManager().findFragmentByTag(MoreSearchPoiListActivity.class.getName());
		assertTrue(search.getChildFragmentManager().getFragments().get(0) instanceof SearchPoiFragment);
		// The arguments SearchPoiFragment's loader passes for a typed word.
		final Cursor c = new LocationCursorQuery(null).query(null, -1, null, null, null, TripDao.getInstance(activity), 0, "beach", 1, null, -1, null, null, -1, false);
		assertEquals(2, c.getCount());
		c.close();
	}
}
