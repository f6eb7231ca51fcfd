/*
 * Gives the main trip three days of dates, plans an itinerary over them, then opens the trip
 * screen through Navigator. It reads the visit names from the first day's list. The dates are
 * saved before planning so the trip and its visits cover the same days. PoiDb.settle after each
 * screen step lets loaders finish and their cursors reach the adapters.
 */
package com.velbevik.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.aruba.guide.R;

import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.metro.ItineraryPlanner;
import com.velbevik.model.Trip;
import com.velbevik.view.trip.TripActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Job 15: my trip with planned visits opens the trip screen, which lists the day's visits. */
@RunWith(RobolectricTestRunner.class)
public class MyTripJobTest {

	@After
	public void closeDatabase() throws Exception {
		PoiDb.reset();
	}

	@Test
	public void tripWithVisitsOpensTripScreenWithTheDayPlan() throws Exception {
		final Context app = PoiDb.install();
		// 86400000 ms is one day, so the end lies two days after the start, giving days 1 to 3 of
		// the plan.
		final long start = 1798675200000L;
		final TripDao dao = TripDao.getInstance(app);
		final Trip main = Trip.loadMainTrip(dao);
		main.setStartDate(start);
		main.setEndDate(start + 2 * 86400000L);
		// The dates are written and cached before the planner and the trip screen read the trip.
		Trip.saveAndCache(main, false, dao);
		new ItineraryPlanner(app, dao, start, start + 2 * 86400000L, 1);
		final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Navigator.openMyTrip(host, TripDao.getInstance(app));
		PoiDb.settle();
		// openMyTrip starts the next screen from the host. The test checks that it is
		// TripActivity, then builds that activity with the same intent.
		final Intent intent = Shadows.shadowOf(host).getNextStartedActivity();
		assertEquals(TripActivity.class.getName(), intent.getComponent().getClassName());
		final TripActivity trip = Robolectric.buildActivity(TripActivity.class, intent).setup().get();
		PoiDb.settle();
		final ViewPager days = (ViewPager) trip.findViewById(R.id.viewpager);
		// The page at the ViewPager's current item holds day one, and its visits are in the
		// RecyclerView inside it.
		final RecyclerView day = (RecyclerView) days.getChildAt(days.getCurrentItem()).findViewById(R.id.recyclerViewList);
		final android.database.Cursor rows = ((com.velbevik.view.component.list.StickyCursorAdapter) day.getAdapter()).getCursor();
		final java.util.List<String> names = new java.util.ArrayList<>();
		for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
			// Rows flagged ZPOI_IS_SEPARATOR_VIEW are separator rows, not visits, so only rows
			// with 0 add a name.
			if (rows.getInt(rows.getColumnIndex("ZPOI_IS_SEPARATOR_VIEW")) == 0) {
				names.add(rows.getString(rows.getColumnIndex("ZA_ZNAME")));
			}
		}
		// Day 1 of the plan: the morning and afternoon visits the planner stored.
		assertEquals(java.util.Arrays.asList("Sunset Kitchen", "Palm Beach"), names);
	}
}
