/*
 * Runs WeatherLoader against the StubServer from AppRun and counts the weather requests in the
 * server's log. The first load for a fixed location must issue two requests, one for current
 * weather and one for the forecast. A second load for the same place must issue none and still
 * return the same temperature and five forecast entries.
 */
package com.velbevik.view.fragment.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppRun;
import stubserver.StubServer;

/** Job 29: the weather loader fetches the current weather and a 5-day forecast for the place, then serves them from its cache. */
@RunWith(RobolectricTestRunner.class)
public class WeatherLoaderTest {
	static StubServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = AppRun.server();
	}

	private static long weatherCalls() {
		// Streams the log under its own lock, so no entry can be added in the middle of the count.
		synchronized (server.log) {
			return server.log.stream().filter(l -> l.startsWith("GET api.openweathermap.org/data/2.5/")).count();
		}
	}

	@Test
	public void weatherOfThePlaceIsFetchedOnceThenCached() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Location here = new Location("gps");
		here.setLatitude(12.52);
		here.setLongitude(-70.03);
		// Counts are taken against this baseline because the shared log may already hold earlier
		// requests.
		long before = weatherCalls();
		WeatherFragment.WeatherResult first = WeatherLoader.loadWeatherData(here, null, "aruba", ctx);
		assertTrue(first.current.isNow);
		assertEquals(5, first.forecast.size());
		assertEquals(before + 2, weatherCalls());
		// The coordinates appear with four decimals in the request, so 12.52 is sent as 12.5200.
		assertTrue(server.log.contains("GET api.openweathermap.org/data/2.5/weather?lat=12.5200&lon=-70.0300&fbMode=json&units=imperial&appid=YOUR_OPENWEATHERMAP_APP_ID&lang=en"));

		// Same location, null second argument and key as before, so the cache must answer and the
		// request count must not move.
		WeatherFragment.WeatherResult again = WeatherLoader.loadWeatherData(here, null, "aruba", ctx);
		assertEquals(before + 2, weatherCalls());
		assertEquals(first.current.temperature.fahrenheit(), again.current.temperature.fahrenheit());
		assertEquals(5, again.forecast.size());
	}
}
