/*
 * Fills FlightSearchFragment's airline, flight number and date, then calls
 * FlightScheduleCallback.doInBackground directly and checks the JSON that comes back. AppRun
 * starts the server once for the class and resets it after each test, and mainDatabase is called
 * before the activity is built.
 */
package com.velbevik.view.fragment.flight;

import static org.junit.Assert.assertEquals;

import com.aruba.guide.R;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.view.travel.GuideVoyageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.AppRun;

/** Job 24: the flight search looks up the schedule of a flight number on a day at the flight stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FlightScheduleTest {

	@BeforeClass
	public static void start() throws Exception {
		AppRun.server();
	}

	@After
	public void reset() {
		AppRun.reset();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void scheduleOfTheFlightIsFound() throws Exception {
		AppRun.mainDatabase();
		GuideVoyageActivity activity = Robolectric.buildActivity(GuideVoyageActivity.class).setup().get();
		FlightSearchFragment search = new FlightSearchFragment();
		activity.getSupportFragmentManager().beginTransaction().add(search, "search").commitNow();
		// The airline code is supplied through the field's tag under R.id.IATA_KEY.
		search.airlineEditText.setTag(R.id.IATA_KEY, "KL");
		search.flightNumberEditText.setText("765");
		search.onDateSelected(1797379200000L, true);
		// doInBackground runs on the test thread, so the response code and body can be read at
		// once.
		ApiResponse<JSONObject> found = (ApiResponse<JSONObject>) new FlightScheduleCallback(search).doInBackground();
		assertEquals(200, found.code);
		// The first scheduled flight echoes the carrier code and flight number that were sent.
		JSONObject flight = found.body.getJSONArray("scheduledFlights").getJSONObject(0);
		assertEquals("KL", flight.getString("carrierFsCode"));
		assertEquals("765", flight.getString("flightNumber"));
	}
}
