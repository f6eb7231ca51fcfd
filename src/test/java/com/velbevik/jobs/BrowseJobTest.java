/*
 * Drives the guide browse list end to end on the bundled POI database. Navigator builds the start
 * intent on a bare host activity, the list activity is launched with that intent, and once
 * background loading settles the fragment adapter's cursor is read. PoiDb.reset after the test
 * drops the cached dao and preferences so the next test opens its own copy.
 */
package com.velbevik.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;

import com.velbevik.Navigator;
import com.velbevik.constants.ActionType;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.fragment.browse.BaseBrowserListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Job 6: the browse list of a subject, opened as Navigator opens it, shows its POIs from the database. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobTest {

	@After
	public void closeDatabase() throws Exception {
		PoiDb.reset();
	}

	@Test
	public void restaurantListShowsItsPoisFeaturedFirst() throws Exception {
		PoiDb.install();
		final Activity host = Robolectric.buildActivity(Activity.class).get();
		// ActionType.GUIDE with id 100 picks the subject. In the asset, two POIs belong to it.
		Navigator.openBrowserList(host, false, ActionType.GUIDE, 100, 0);
		final GuideBrowserListActivity activity = Robolectric.buildActivity(GuideBrowserListActivity.class,
				Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
		PoiDb.settle();
		// The list fragment is registered under the activity's class name as its tag.
		final BaseBrowserListFragment list = (BaseBrowserListFragment) activity.getSupportFragmentManager().findFragmentByTag(GuideBrowserListActivity.class.getName());
		final Cursor rows = list.adapter.getCursor();
		assertEquals(2, rows.getCount());
		// Row order carries the featured-first sort: Pelican Pier Grill comes before Sunset
		// Kitchen.
		rows.moveToFirst();
		assertEquals("Pelican Pier Grill", rows.getString(rows.getColumnIndex("ZA_ZNAME")));
		rows.moveToNext();
		assertEquals("Sunset Kitchen", rows.getString(rows.getColumnIndex("ZA_ZNAME")));
	}
}
