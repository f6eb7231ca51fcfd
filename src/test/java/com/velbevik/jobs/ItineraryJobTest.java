package com.velbevik.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.TripDao;
import com.velbevik.metro.ItineraryPlanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: the automatic itinerary plans the guide's POIs over the chosen days and stores them as visits of the main trip. */
@RunWith(RobolectricTestRunner.class)
public class ItineraryJobTest {

	@After
	public void closeDatabase() throws Exception {
		PoiDb.reset();
	}

	@Test
	public void plannerStoresVisitsOfTheMainTripWithinTheDays() throws Exception {
		final Context app = PoiDb.install();
		final TripDao dao = TripDao.getInstance(app);
		final long start = 1798675200000L;
		new ItineraryPlanner(app, dao, start, start + 2 * 86400000L, 1);
		final Cursor c = dao.rawQuery("SELECT zpoi, zdaynumber FROM zvisit WHERE ztrip=1 ORDER BY zpoi", null);
		// The genius categories' five POIs, each once, over the three days; the market's category is not in the genius set.
		assertEquals(5, c.getCount());
		for (int poi = 1000; c.moveToNext(); poi++) {
			assertEquals(poi, c.getInt(0));
			assertTrue(c.getInt(1) >= 1 && c.getInt(1) <= 3);
		}
		c.close();
	}
}
