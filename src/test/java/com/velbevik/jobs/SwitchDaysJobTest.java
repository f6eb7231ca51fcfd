/*
 * Plans a three-day itinerary for trip 1, swaps days 1 and 3 with Trip.swapVisitDays, and compares
 * the POIs of each day before and after. Each comparison uses a single string.
 */
package com.velbevik.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.TripDao;
import com.velbevik.metro.ItineraryPlanner;
import com.velbevik.model.Trip;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: switching two days of the plan (what the switch-day dialog's task runs) swaps their visits and leaves the others. */
@RunWith(RobolectricTestRunner.class)
public class SwitchDaysJobTest {

	@After
	public void closeDatabase() throws Exception {
		PoiDb.reset();
	}

	@Test
	public void switchedDaysTradeTheirVisits() throws Exception {
		final Context app = PoiDb.install();
		final TripDao dao = TripDao.getInstance(app);
		final long start = 1798675200000L;
		new ItineraryPlanner(app, dao, start, start + 2 * 86400000L, 1);
		// Days are joined by "|", and each day lists its POIs by id. Day 1 has 1001 and 1002, day
		// 2 has 1003, and day 3 has 1000 and 1004.
		assertEquals("1001,1002|1003|1000,1004", days(dao));
		Trip.swapVisitDays(1, 3, dao);
		// Days 1 and 3 trade their visits, while day 2 keeps 1003.
		assertEquals("1000,1004|1003|1001,1002", days(dao));
	}

	private static String days(final TripDao dao) {
		final StringBuilder s = new StringBuilder();
		// Rows are ordered by POI before grouping so each day's list comes out sorted.
		try (Cursor c = dao.rawQuery("SELECT zdaynumber, group_concat(zpoi) FROM (SELECT * FROM zvisit WHERE ztrip=1 ORDER BY zpoi) GROUP BY zdaynumber ORDER BY zdaynumber", null)) {
			while (c.moveToNext()) {
				// A "|" goes before every day except the first.
				s.append(s.length() > 0 ? "|" : "").append(c.getString(1));
			}
		}
		return s.toString();
	}
}
