/*
 * Sends the main trip with one visit through UserDataSync.uploadItinerary, finds it again by its
 * shareId in fetchItineraries, parses it into TripData, and imports it into emptied trip and visit
 * tables. AppRun keeps the server, started once per class and reset after each test.
 */
package com.velbevik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velbevik.dao.TripDao;
import com.velbevik.model.Trip;
import com.velbevik.model.TripData;
import com.velbevik.model.TripVisit;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppRun;

/** Job 18: the main trip is sent by UserDataSync, listed back as LoadTripActivity reads it, and imported. */
@RunWith(RobolectricTestRunner.class)
public class UserDataSyncTest {

	@BeforeClass
	public static void start() throws Exception {
		AppRun.server();
	}

	@After
	public void reset() {
		AppRun.reset();
	}

	@Test
	public void savedTripComesBackWithItsVisitAndImports() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		TripDao dao = AppRun.mainDatabase();
		// POI 11 is inserted first so the visit added below refers to an existing place.
		dao.execSQL("INSERT INTO ZPOI (ZIDMTRIP, ZNAME, ZISACTIVE, ZLATITUDE, ZLONGITUDE) VALUES (11, 'Eagle Beach', 1, 12.55, -70.05)");
		Trip trip = Trip.loadMainTrip(dao);
		trip.name = "Aruba week";
		trip.setStartDate(1797379200000L);
		trip.setEndDate(1797897600000L);
		Trip.saveAndCache(trip, true, dao);
		assertTrue(TripVisit.addVisitRecord(11, 0, 2, 1, 1, Trip.loadMainTrip(dao).dbId, dao));
		assertEquals(1, new UserDataSync(dao).uploadItinerary(ctx));
		int shareId = Trip.loadMainTrip(dao).shareId;
		assertTrue(shareId > 0);

		JSONArray trips = UserDataSync.fetchItineraries(ctx, dao).getJSONArray("trips");
		TripData data = null;
		// Keeps the listed trip whose id equals the shareId; if none matches, data stays null and
		// the next line fails.
		for (int i = 0; i < trips.length(); i++) if (trips.getJSONObject(i).getInt("id") == shareId) data = new TripData(trips.getJSONObject(i), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"));
		assertEquals("Aruba week", data.name);
		JSONObject visit = data.visits.getJSONObject(0);
		assertEquals(11, visit.getInt("poi_id"));
		assertEquals(2, visit.getInt("day_number"));

		// Visits are deleted before trips, and both tables are emptied so that importTrip has to
		// create the trip again.
		dao.execSQL("DELETE FROM ZVISIT");
		dao.execSQL("DELETE FROM ZTRIP");
		assertTrue(UserDataSync.importTrip(data, dao));
		Trip back = Trip.loadByShareId(shareId, dao);
		assertEquals("Aruba week", back.name);
		// The start date must survive upload, listing, parsing with the pattern above and import.
		assertEquals(trip.getStartDate(), back.getStartDate());
		assertTrue(back.hasVisit);
	}
}
