/*
 * Feeds WeatherFragment hand-built WeatherResult objects and checks what it draws. The host helper
 * attaches a fresh fragment to a set-up activity. Each test then calls showWeather directly, with
 * no loading involved, passing either parsed current conditions plus a two-day daily forecast or
 * an empty result.
 */
package com.velbevik.view.fragment.weather;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.weather.ForecastType;
import com.velbevik.weather.WeatherParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 29: a parsed forecast becomes one tile per day plus "now"; no data hides the block. */
@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentTest {

	private WeatherFragment host() {
		final GuideVoyageActivity activity = Robolectric.buildActivity(GuideVoyageActivity.class).setup().get();
		final WeatherFragment f = WeatherFragment.newInstance();
		// commitNow runs the add synchronously, so getView is non-null as soon as this returns.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		return f;
	}

	@Test
	public void showsNowAndForecastTiles() throws Exception {
		final WeatherFragment f = host();
		final WeatherFragment.WeatherResult r = new WeatherFragment.WeatherResult();
		// Current conditions parsed from a minimal JSON object: time, temperature, and one weather
		// entry with description and icon.
		r.current = WeatherParser.parseCondition(new JSONObject(
				"{\"dt\":1700000000,\"main\":{\"temp\":86.0},\"weather\":[{\"description\":\"clear sky\",\"icon\":\"01d\"}]}"));
		// Two daily entries, each with day, min and max temperatures and an icon, parsed as a
		// DAILY forecast.
		r.forecast = WeatherParser.parseForecast(new JSONObject(
				"{\"list\":[{\"dt\":1700086400,\"temp\":{\"day\":80,\"min\":77,\"max\":89},\"weather\":[{\"icon\":\"10d\"}]},"
						+ "{\"dt\":1700172800,\"temp\":{\"day\":80,\"min\":75,\"max\":88},\"weather\":[{\"icon\":\"01d\"}]}]}"), ForecastType.DAILY);
		f.showWeather(r);
		assertEquals(View.VISIBLE, f.getView().getVisibility());
		// Three children: one tile for the current conditions plus one for each of the two
		// forecast days.
		assertEquals(3, ((ViewGroup) f.getView().findViewById(R.id.weatherForcastLL)).getChildCount());
	}

	@Test
	public void noWeatherHidesTheBlock() {
		final WeatherFragment f = host();
		// A fresh WeatherResult carries no current or forecast data, which must hide the whole
		// fragment view.
		f.showWeather(new WeatherFragment.WeatherResult());
		assertEquals(View.GONE, f.getView().getVisibility());
	}
}
