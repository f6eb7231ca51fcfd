/*
 * Opens the same browse list as the browse test, then fires a row action for POI 1000 and inspects
 * what the list shows. The detail pager lives in a dialog fragment that is a child of the list
 * fragment. The test checks that the pager starts on page 0 and that the first page carries the
 * POI's title, category and description. PoiDb.settle follows each action so loaders can fill the
 * views.
 */
package com.velbevik.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;

import com.velbevik.Navigator;
import com.velbevik.constants.ActionType;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.fragment.browse.BaseBrowserListFragment;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Job 8: a row of the browse list opens the POI detail pager on that POI. */
@RunWith(RobolectricTestRunner.class)
public class PoiDetailJobTest {

	@After
	public void closeDatabase() throws Exception {
		PoiDb.reset();
	}

	@Test
	public void rowOpensDetailPagerOfItsPoi() throws Exception {
		PoiDb.install();
		final Activity host = Robolectric.buildActivity(Activity.class).get();
		Navigator.openBrowserList(host, false, ActionType.GUIDE, 100, 0);
		final GuideBrowserListActivity activity = Robolectric.buildActivity(GuideBrowserListActivity.class,
				Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
		PoiDb.settle();
		final BaseBrowserListFragment list = (BaseBrowserListFragment) activity.getSupportFragmentManager().findFragmentByTag(GuideBrowserListActivity.class.getName());
		// The third argument is POI id 1000, the row whose page the checks below expect. The other
		// two arguments are passed as they stand.
		list.onItemAction(1, 0, 1000);
		PoiDb.settle();
		// The dialog is found under its own class name in the list fragment's child manager, and
		// its pager fragment is the dialog's first child.
		final ActivityDialogFragment dialog = (ActivityDialogFragment) list.getChildFragmentManager().findFragmentByTag(ActivityDialogFragment.class.getName());
		final Fragment pager = dialog.getChildFragmentManager().getFragments().get(0);
		final ViewPager pages = (ViewPager) pager.getView().findViewById(R.id.pager);
		assertEquals(0, pages.getCurrentItem());
		// Child 0 of the ViewPager is the page laid out for position 0, the current item.
		final View shown = pages.getChildAt(0);
		assertEquals("Pelican Pier Grill", ((TextView) shown.findViewById(R.id.titlePoiTV)).getText().toString());
		assertEquals("Seafood", ((TextView) shown.findViewById(R.id.categoryTV)).getText().toString());
		// Only the opening words of the description are compared, so longer text in the asset
		// still passes.
		assertTrue(((TextView) shown.findViewById(R.id.descriptionTV)).getText().toString().startsWith("Fresh catch of the day"));
	}
}
