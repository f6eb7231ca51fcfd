/*
 * Feeds WeatherParser small hand-written JSON answers and checks the WeatherCondition fields it
 * fills. Temperatures come in as Fahrenheit and are shown in both units as rounded degree strings.
 * Icon codes map to WeatherIcon glyphs.
 */
package com.velbevik.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velbevik.weather.model.WeatherCondition;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WeatherParserTest {

	@Test
	public void parsesTheCurrentConditionInBothUnits() throws Exception {
		WeatherCondition now = WeatherParser.parseCondition(new JSONObject(
				"{\"dt\":1700000000,\"main\":{\"temp\":86.0},\"weather\":[{\"description\":\"clear sky\",\"icon\":\"01n\"}]}"));
		assertTrue(now.isNow);
		assertEquals(1700000000L, now.timestamp);
		assertEquals("86\u00b0", now.temperature.fahrenheit());
		// 86 °F converts to (86 − 32) × 5/9 = 30 °C exactly.
		assertEquals("30\u00b0", now.temperature.celsius());
		assertEquals("clear sky", now.description);
		// The night form of icon 01 is expected to give the moon glyph.
		assertEquals(WeatherIcon.CLIMAT_ICON_MOON.glyph, now.icon);
	}

	@Test
	public void parsesDailyForecastMinAndMax() throws Exception {
		ArrayList<WeatherCondition> days = WeatherParser.parseForecast(new JSONObject(
				"{\"list\":[{\"dt\":1,\"temp\":{\"day\":80,\"min\":77,\"max\":89},\"weather\":[{\"icon\":\"10d\"}]},{\"dt\":2}]}"),
				ForecastType.DAILY);
		// The second entry has no temp or weather and yields no condition, so only the first day
		// comes back.
		assertEquals(1, days.size());
		// 77 °F converts to (77 − 32) × 5/9 = 25 °C.
		assertEquals("25\u00b0", days.get(0).minTemperature.celsius());
		assertEquals("89\u00b0", days.get(0).maxTemperature.fahrenheit());
		assertEquals(WeatherIcon.CLIMAT_ICON_RAIN.glyph, days.get(0).icon);
	}

	@Test
	public void answerWithoutMainIsNoCondition() throws Exception {
		// An error body without main parses to null rather than throwing.
		assertNull(WeatherParser.parseCondition(new JSONObject("{\"cod\":\"404\",\"message\":\"city not found\"}")));
	}
}
